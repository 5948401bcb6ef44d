package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id of this install of the plug-in, made once and kept in its preferences.
 */
public class ClientIdHelper {
    public static String getClientId(Context context) {
        // The same preferences file AppEnvironment falls back to.
        SharedPreferences prefs = context.getSharedPreferences("clear_plugin", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned.
            prefs.edit().putString("client_id", id).commit();
        }
        return id;
    }
}
