/*
 * Stand-in for the Weex host's JSCallback (the SDK isn't served): hands a result back to JS once.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Weex's JSCallback also has invokeAndKeepAlive for sending more than one result, which this
     * stub lacks.
     */
    void invoke(Object data);
}
