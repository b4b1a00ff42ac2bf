/*
 * Stand-in for the Weex host's WXSDKInstance (the SDK isn't served): only the Context that the
 * host gives its modules.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
