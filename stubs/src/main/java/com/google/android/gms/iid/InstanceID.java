// Stand-in for GCM's InstanceID (play-services-gcm is not served): it issues a token for each
// sender and scope, and keeps it for the install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = authorizedEntity + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Tokens are minted locally as sender:UUID; the real InstanceID obtains them from GCM
            // servers.
            token = authorizedEntity + ":" + UUID.randomUUID();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
