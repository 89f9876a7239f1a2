/*
 * Bundles the server base URL, command name and JSON arguments into the single argument that
 * PostTask reads. The values are stored as given, without checks, and have no setters.
 */
package com.landetor.plugin.net;

import org.json.JSONObject;

public class TaskParams {
    public TaskParams(String serverURL, String command, JSONObject params) {
        _serverURL = serverURL;
        _command = command;
        _args = params;
    }

    public String getServerURL() {
        return _serverURL;
    }

    public String getCommand() {
        return _command;
    }

    public JSONObject getArgs() {
        return _args;
    }

    private String _command;
    private JSONObject _args;
    private String _serverURL;
}
