/*
 * Reads one special offer from the server's JSON into public fields. Optional fields fall back to
 * defaults, and "custom" entries are copied into customValues. LandeTor builds one per listed
 * offer and times its appear and disappear callbacks from activatedAt and finishedAt.
 */
package com.landetor.sdk;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpecialOffer {
    public String campaign;
    public String product;
    public double countFactor;
    public double priceFactor;
    public Date activatedAt;
    public Date finishedAt;
    public String payload;
    public boolean redeemable;
    /**
     * Filled from the "custom" object; load adds to it without clearing, so loading twice merges
     * both sets of keys.
     */
    public Map<String, Object> customValues = new HashMap<String, Object>();

    public SpecialOffer(JSONObject jo)
    {
        load(jo);
    }

    /**
     * camp, product and both dates are required. If one is missing, the exception is swallowed
     * and later fields stay unset.
     */
    public void load(JSONObject jo)
    {
        try {
            campaign = jo.getString("camp");
            product = jo.getString("product");
            // Both factors default to 1, payload defaults to an empty string and redeemable to
            // false when absent.
            countFactor = jo.optDouble("countFactor", 1);
            priceFactor = jo.optDouble("priceFactor", 1);
            activatedAt = new Date(jo.getLong("activatedAt"));
            finishedAt = new Date(jo.getLong("finishedAt"));
            payload = jo.optString("payload");
            redeemable = jo.optBoolean("redeemable");

            JSONObject custom = jo.optJSONObject("custom");
            if (custom != null) {
                Iterator<String> keys = custom.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are stored as the JSON types get returns, such as nested JSONObject
                    // or JSONArray values.
                    customValues.put(key, custom.get(key));
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
