/*
 * Callback for one HTTPAsyncTask's result, with the task itself to show which command answered.
 */
package com.landetor.sdk.util.net;

public interface HTTPListener {
    /**
     * Called on the main thread; error is true when no answer came back.
     */
    void OnResponse(HTTPAsyncTask task, boolean error, String data);
}
