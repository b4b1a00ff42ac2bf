/*
 * Stand-in for the Weex host's JSMethod annotation (the SDK isn't served): marks a module method
 * that JS may call, and whether the host runs it on the UI thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Weex's JSMethod also has an alias() element, which this stub lacks.
     */
    boolean uiThread() default true;
}
