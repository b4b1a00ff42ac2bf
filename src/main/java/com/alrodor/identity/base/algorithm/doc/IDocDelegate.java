package com.alrodor.identity.base.algorithm.doc;

/**
 * How the document detector reports back to the service that feeds it.
 */
public interface IDocDelegate {

    void handleFinish(int orgn, Info info);

    void handleUpdate(State state, Attr attr);

    void handleEvent(int error, String message);
}
