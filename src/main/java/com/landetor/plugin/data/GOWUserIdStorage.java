/*
 * Keeps one identifier string in a file at the root of public external storage. On read, it
 * returns the file's first line, or first creates the file with a random UUID and then reads it
 * back. Both methods build the same file path, so an id written by setUserId is what getUserId
 * later returns. Results go through a callback, with null for every failure.
 */
package com.landetor.plugin.data;

import android.os.Environment;

import com.landetor.plugin.utils.LogUtils;
import com.landetor.plugin.utils.actions.ActionT1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class GOWUserIdStorage {

    /**
     * File name, resolved against the parent of the public Downloads directory in both methods.
     */
    private static String USER_UDID_NAME = "com.gow.common.udid";
    private final static String TAG = "GOWUserIdStorage";

    /**
     * Calls onResult once on each path, passing null if the file is unreadable, cannot be created,
     * or reading fails; an empty file also yields null from readLine.
     */
    public static void getUserId(ActionT1<String> onResult) {

        String storageFile  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent();
        File udidFile = new File(storageFile , USER_UDID_NAME);

        if (udidFile.exists() && udidFile.canRead()) {

            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(udidFile);
                reader = new BufferedReader(new InputStreamReader(fis));
                String userId = reader.readLine();
                LogUtils.d(TAG, "OTHER USER ID: " + userId);
                reader.close();
                fis.close();

                onResult.doAction(userId);

            } catch (IOException e) {
                LogUtils.e(TAG, e);
                onResult.doAction(null);
            } finally {
                try {
                    if (fis != null) fis.close();
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    LogUtils.e(TAG, e);
                }
            }

        } else if (!udidFile.exists()) {
            // No stored id yet: create one, then read it back
            if (setUserId(UUID.randomUUID().toString())) {
                // After a successful write the file exists, so this second call takes the read
                // branch or the unreadable branch; it never comes back here.
                getUserId(onResult);
            } else {
                LogUtils.e(TAG, "Cant create file");
                onResult.doAction(null);
            }
        } else {
            // The file exists but can't be read.
            onResult.doAction(null);
        }
    }


    /**
     * Replaces the file's whole content with udid, with no trailing newline; returns true only if
     * the write finished without an IOException.
     */
    public static boolean setUserId(String udid) {
        boolean resetOk = false;

        String storageFile  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent();

        File udidFile = new File(storageFile , USER_UDID_NAME);
        if (!udidFile.exists()) {
            try {
                // The boolean result is ignored; opening the FileOutputStream below would also
                // create the file.
                udidFile.createNewFile();
            } catch (IOException e) {
                LogUtils.e(TAG, e);
                return false;
            }
        }

        // Try-with-resources closes the writer, flushing the text to the file before the method
        // returns.
        try (OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(udidFile))) {
            fw.write(udid);
            resetOk = true;
        } catch (IOException e) {
            LogUtils.e(TAG, e);
        }
        return resetOk;
    }
}
