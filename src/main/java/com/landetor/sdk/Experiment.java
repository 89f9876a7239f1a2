/*
 * Holds one experiment record and converts it to and from JSON with the same five keys; load fills
 * the fields and save builds a new object from them.
 */
package com.landetor.sdk;

import org.json.JSONObject;

public class Experiment {
    public String id;
    public String key;
    public String groupKey;
    public String payload;
    public String signature;

    public Experiment(JSONObject jo)
    {
        load(jo);
    }

    public void load(JSONObject jo )
    {
        try {
            // A missing required key throws and is caught, leaving that field and every later one
            // unchanged (null for a new object).
            id = jo.getString("id");
            key = jo.getString("key");
            groupKey = jo.getString("groupKey");

            payload = "";
                if (jo.has("payload")) payload = jo.getString("payload");

            signature = jo.getString("signature");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public JSONObject save()
    {
        JSONObject result = null;

        try
        {
            result = new JSONObject();
            result.put("id",id);
            result.put("key",key);
            result.put("groupKey",groupKey);
            // If payload is null this throws, and save returns null instead of a partial object.
            result.put("payload",payload.toString());
            result.put("signature",signature);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
