/*
 * Adds a command name and a listener to PostTask; after PostTask's own handling, it passes itself
 * to the listener so one listener can tell commands apart by getCommand.
 */
package com.landetor.sdk.util.net;

import com.landetor.plugin.net.PostTask;

/**
 * One POST of a JSON body to {server}/{command}; the answer goes to the listener.
 */
public class HTTPAsyncTask extends PostTask {
    private final String command;
    private final HTTPListener listener;

    /**
     * Package-private, so tasks are made through HTTP.Post.
     */
    HTTPAsyncTask(String command, HTTPListener listener) {
        this.command = command;
        this.listener = listener;
    }

    public String getCommand() {
        return command;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null listener, as for most sdk.event posts, means the result is dropped.
        if (listener != null) {
            // A null result is reported as an error with null data.
            listener.OnResponse(this, result == null, result);
        }
    }
}
