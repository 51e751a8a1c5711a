/*
 * Wraps a plain Runnable as a BasicTask, running it directly and deriving the task id from its
 * toString.
 */
package com.gallavio.client.engine;

public class SimpleNetworkTask extends BasicTask {

    private final Runnable runnable;

    public SimpleNetworkTask(Runnable r) {
        this.runnable = r;
    }

    @Override
    public void run() {
        runnable.run();
    }

    @Override
    public String getId() {
        return SimpleNetworkTask.class.getSimpleName() + runnable.toString();
    }
}
