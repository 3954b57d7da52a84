package com.velrotor.reader.thread;

/**
 * A runnable that can be asked to stop early.
 */
public interface RunnableWithTerminate extends Runnable {
    /**
     * A request to stop; when run actually returns is up to the implementation.
     */
    void terminate();
}
