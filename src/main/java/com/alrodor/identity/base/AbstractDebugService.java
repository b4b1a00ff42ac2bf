/*
 * Abstract source of debug settings: subclasses supply a map of switch flags and a map of extra
 * string parameters.
 */
package com.alrodor.identity.base;

import java.util.Map;

public abstract class AbstractDebugService {

    public static final String DEBUG_OCC_SWITCH_KEY = "DEBUG_OCC_SWITCH_KEY";

    /**
     * 调试开关 key（如 DEBUG_OCC_SWITCH_KEY）与是否开启的映射
     */
    public abstract Map<String,Boolean> getDebugEnabledMap();

    public abstract Map<String,String> getExtParams();

}
