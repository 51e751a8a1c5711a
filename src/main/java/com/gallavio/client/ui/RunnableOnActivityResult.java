package com.gallavio.client.ui;

/**
 * A screen that runs a given action when the screen it started for a result returns.
 */
public interface RunnableOnActivityResult {

    void setRunnableForResult(Runnable runnable, int requestCode);
}
