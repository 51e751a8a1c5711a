/*
 * Listener for upload progress values and a completion signal.
 */
package sapi;

public interface IProgressCallback {

    void onProgress(int progress);

    void onFinish();
}
