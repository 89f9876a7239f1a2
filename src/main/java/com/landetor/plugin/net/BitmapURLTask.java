/*
 * Downloads an image from a URL on a background thread and hands the decoded Bitmap to a
 * one-argument listener on the main thread. doInBackground opens the connection, decodes the
 * response stream and always disconnects. onPostExecute then passes the result to the callback
 * given at construction. The result is null after any I/O failure or when the data cannot be
 * decoded.
 */
package com.landetor.plugin.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.landetor.plugin.events.listeners.EventListenerT1;
import com.landetor.plugin.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapURLTask extends AsyncTask<String, Void, Bitmap> {
    public BitmapURLTask(EventListenerT1<Bitmap> callback) {
        _callback = callback;
    }

    protected Bitmap doInBackground(String... urls) {
        if (urls.length == 0)
            throw new IllegalArgumentException("Incorrect urls");

        // Only the first URL is used, and any further arguments are ignored.
        String sUrl = urls[0];
        if (sUrl == null || sUrl.isEmpty())
            throw new IllegalArgumentException("Incorrect url string");

        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            Log.d("GOW.Unity", "Conntection prepared");

            connection.connect();
            Log.d("GOW.Unity", "Conntection connected");

            InputStream input = connection.getInputStream();
            Log.d("GOW.Unity", "Input stream: " + input);

            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            // I/O errors are logged and swallowed, so the callback receives null rather than an
            // exception.
            LogUtils.e("GOW.Unity", e);
        } finally {
            // Disconnecting in finally releases the connection on both the success and the failure
            // path.
            if (connection != null)
                connection.disconnect();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);

        // A null callback is allowed, and the result is then dropped.
        if (_callback != null) {
            _callback.doAction(result);
        }
    }

    private EventListenerT1<Bitmap> _callback;
}
