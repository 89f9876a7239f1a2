/*
 * Performs one HTTP POST of a JSON body on a background thread and logs the server's reply. The
 * TaskParams supplies the base URL, a command that is appended as a path segment, and the JSON
 * arguments serialised as UTF-8. The response body is read line by line and joined into one
 * string. Any encoding, URL or I/O failure is logged, and the task then yields null.
 */
package com.landetor.plugin.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class PostTask extends AsyncTask<TaskParams, Void, String> {
    private static final String TAG = "GOW.Unity.Client";

    @Override
    protected String doInBackground(TaskParams... params) {
        String encoding = "UTF-8";
        String ret = null;

        try {
            // Parsing args
            TaskParams args = params[0];
            JSONObject jsonArgs = args.getArgs();
            String command = args.getCommand();
            String serverURL = args.getServerURL();
            Log.d(TAG, "Post to: " + serverURL + "; Params: " + jsonArgs.toString());
            // The body is encoded once, up front, so that its exact byte length can be sent as
            // Content-Length.
            byte[] data = jsonArgs.toString().getBytes(encoding);

            // Create connection
            URL url = new URL(serverURL + "/" + command);
            URLConnection connection = url.openConnection();
            // Enabling output makes the connection send its body with POST, and the body must be
            // written before the response is read.
            connection.setDoOutput(true); // Triggers POST.
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            connection.setRequestProperty("Accept-Charset", encoding);
            connection.setRequestProperty("Content-Type", "application/json;charset=" + encoding);

            // Send data
            OutputStream output = connection.getOutputStream();
            output.write(data);
            output.close();

            // Handle response
            InputStream response = connection.getInputStream();
            StringBuilder total = new StringBuilder();
            // readLine strips line terminators, so a multi-line reply is joined without newlines.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(response))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    total.append(line);
                }
            }
            ret = total.toString();
            Log.d(TAG, "Server: " + ret);

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getClass() + ": " + e.getMessage(), e);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getClass() + ": " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getClass() + ": " + e.getMessage(), e);
        }
        // null here means the request failed somewhere between encoding and reading the reply.
        return ret;
    }

    /**
     * Runs on the main thread after completion, and only logs the result, which is null when the
     * request failed.
     */
    protected void onPostExecute(String result) {
        Log.d(TAG, "Server: " + result);
    }
}
