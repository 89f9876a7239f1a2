/*
 * Wraps a JSONObject under a name and caches child nodes, which are built lazily from nested
 * objects. getNode gives each child its own parsed copy, so edits to a child stay there until
 * save() writes the child's JSON back into its parent. If parsing fails, _json stays null, and
 * isValid reports that.
 */
package com.landetor.plugin.data;

import com.landetor.plugin.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DataNode {

    private JSONObject _json;
    /**
     * Cached children; getNode returns these ahead of whatever _json holds.
     */
    private HashMap<String, DataNode> _children;
    private String _key;

    public DataNode(String key, String str) {
        try {
            _key = key;
            _children = new HashMap<String, DataNode>();
            // Null or empty input gives an empty object instead of being parsed.
            if (str == null || str.length() == 0) {
                _json = new JSONObject();
            } else {
                _json = new JSONObject(str);
            }
        } catch (JSONException e) {
            LogUtils.e(DataStorage.TAG, e);
        }
    }

    public DataNode(String key) {
        this(key, null);
    }

    public DataNode getNode(String key, boolean required) {
        DataNode node = null;
        // A cached child is returned as is, even if the parent's JSON changed after it was cached.
        if (_children.containsKey(key)) {
            node = _children.get(key);
        } else {
            try {
                if (_json.has(key)) {
                    // Re-parses the nested object, so the child holds a copy; a value that is not
                    // an object throws, is logged, and node stays null.
                    node = new DataNode(key, _json.getJSONObject(key).toString());
                } else if (required) {
                    // Example: with _json {"a":{"x":1}}, getNode("b", false) returns null, but
                    // getNode("b", true) returns an empty node that reaches _json only on save.
                    node = new DataNode(key);
                }
            } catch (JSONException e) {
                LogUtils.e(DataStorage.TAG, e);
            }
            // Invalid nodes are still returned but are not cached.
            if (node != null && node.isValid()) {
                _children.put(key, node);
            }
        }
        return node;
    }

    public boolean isValid() {
        return _json != null;
    }

    public String getKey() {
        return _key;
    }

    public Iterator<String> getKeys() {
        return _json.keys();
    }

    public JSONObject toJSON() {
        return _json;
    }

    public String getString(String key) {
        String result = null;
        try {
            if (_json.has(key)) {
                result = _json.getString(key);
            }
        } catch (JSONException e) {
            LogUtils.e(DataStorage.TAG, e);
        }
        return result;
    }

    public JSONObject getJSONObject(String key) {
        JSONObject result = null;
        try {
            if (_json.has(key)) {
                result = _json.getJSONObject(key);
            }
        } catch (JSONException e) {
            LogUtils.e(DataStorage.TAG, e);
        }
        return result;
    }

    public void set(String key, Object value) {
        try {
            // In org.json, putting a null value removes the key; non-finite numbers throw and are
            // only logged.
            _json.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(DataStorage.TAG, e);
        }
    }

    public void remove(String key) {
        _json.remove(key);
    }

    /**
     * Writes each cached child's JSON back into this node, so DataStorage.save persists nested
     * edits.
     */
    public void save() {
        // Each child saves its own children before being copied in, so edits made several levels
        // down reach this node.
        Iterator<DataNode> it = _children.values().iterator();
        while (it.hasNext()) {
            DataNode entry = it.next();
            entry.save();
            set(entry.getKey(), entry.toJSON());
        }
    }
}
