/*
 * Copies a Bundle or a Map into a new JSONObject, one key at a time through put. A key whose value
 * cannot be stored is logged and skipped, and the remaining keys are still copied.
 */
package com.landetor.plugin.utils;

import android.os.Bundle;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "GOW.JsonUtils";

    public static JSONObject toJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        // A null Bundle yields an empty object rather than null.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                put(json, key, bundle.get(key));
            }
        }
        return json;
    }

    public static JSONObject toJSON(Map<String, ?> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            put(json, entry.getKey(), entry.getValue());
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            // wrap turns collections, arrays and maps into JSON forms; a JSONException here, for
            // example from a NaN double, drops only this key.
            json.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
    }
}
