/*
 * Keeps top-level DataNodes as JSON strings in one private SharedPreferences file, one entry per
 * node key. init must run first; all other public methods throw DataStorageNotInitializedException
 * until it has. getDataNode loads a node from preferences on its first required access and caches
 * it. save flushes every cached node, children first, and then calls an optional listener.
 */
package com.landetor.plugin.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.landetor.plugin.events.listeners.EventListener;
import com.landetor.plugin.utils.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;

public class DataStorage {

    public static final String TAG = "GOW.DataStorage";
    public static final String GOW_DATA_KEY = "gow_key";

    private static SharedPreferences _sharedPref = null;
    private static HashMap<String, DataNode> _children;

    public static void init(Context context) {
        // Repeated init calls keep the first context's preferences and the existing cache.
        if (_sharedPref == null) {
            _sharedPref = context.getSharedPreferences(GOW_DATA_KEY, Context.MODE_PRIVATE);
        }
        if (_children == null) {
            _children = new HashMap<String, DataNode>();
        }
    }

    public static DataNode getDataNode(String key, boolean required) throws DataStorageNotInitializedException {
        if (_children == null || _sharedPref == null) {
            throw new DataStorageNotInitializedException();
        }
        DataNode result = null;
        // An uncached key with required false returns null even if preferences hold it, since only
        // createNode reads them.
        if (_children.containsKey(key)) {
            result = _children.get(key);
        } else if (required) {
            result = createNode(key);
        }
        return result;
    }

    private static DataNode createNode(String key) {
        String jsonStr = null;
        // An absent key leaves jsonStr null, which gives an empty node.
        if (_sharedPref.contains(key)) {
            jsonStr = _sharedPref.getString(key, null);
        }
        DataNode node = new DataNode(key, jsonStr);
        // A stored string that does not parse yields a node that is not cached, so save never
        // overwrites that entry.
        if (node.isValid()) {
            _children.put(key, node);
        }
        return node;
    }

    public static void removeNode(String keyToRemove) throws DataStorageNotInitializedException {
        if (_children == null || _sharedPref == null) {
            throw new DataStorageNotInitializedException();
        }
        // Drops only the cached node; the preferences entry stays, and a later required get
        // reloads it.
        if (_children.containsKey(keyToRemove)) {
            _children.remove(keyToRemove);
        }
    }

    public static void save() throws DataStorageNotInitializedException {
        save(null);
    }

    public static void save(EventListener finishListener) throws DataStorageNotInitializedException {
        if (_children == null || _sharedPref == null) {
            throw new DataStorageNotInitializedException();
        }
        SharedPreferences.Editor editor = _sharedPref.edit();
        Iterator<DataNode> it = _children.values().iterator();
        while (it.hasNext()) {
            DataNode node = it.next();
            node.save();
            // Only cached nodes are written; other preference keys are left untouched.
            editor.putString(node.getKey(), node.toJSON().toString());
        }
        // commit writes synchronously and its result is ignored; the listener runs either way.
        editor.commit();
        Log.d(TAG, JsonUtils.toJSON(_sharedPref.getAll()).toString());

        if (finishListener != null) {
            finishListener.doAction();
        }
    }
}
