/*
 * Stand-in for the Weex host's module base class (the SDK isn't served): the host sets
 * mWXSDKInstance before it calls a module's methods.
 */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
