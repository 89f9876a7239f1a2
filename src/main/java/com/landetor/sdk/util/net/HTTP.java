/*
 * Builds one HTTPAsyncTask with the command and listener, starts it with the server, command and
 * body, and returns it.
 */
package com.landetor.sdk.util.net;

import com.landetor.plugin.net.TaskParams;

import org.json.JSONObject;

public class HTTP {
    public HTTPAsyncTask Post(String server, String command, JSONObject body, HTTPListener listener) {
        HTTPAsyncTask task = new HTTPAsyncTask(command, listener);
        task.execute(new TaskParams(server, command, body));
        return task;
    }
}
