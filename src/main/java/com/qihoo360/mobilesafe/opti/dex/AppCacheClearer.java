/*
 * Runs a single root-shell script that empties the cache folder of each given package under
 * /data/data, with a ten-second limit on the run.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Clears the caches of packages through the root shell.
 */
public class AppCacheClearer {
    public static void clearPackages(ConnectionState connectionState, Context context, List<String> packageNames) {
        StringBuilder command = new StringBuilder();
        for (String packageName : packageNames) {
            // Each package adds its own rm clause ending in ';', so sh goes on to the next clause
            // even if one fails. An empty list gives an empty script.
            command.append("rm -rf /data/data/").append(packageName).append("/cache/*;");
        }
        ArrayList<String> args = new ArrayList<String>();
        // With -c, sh reads the whole joined string as one script argument.
        args.add("-c");
        args.add(command.toString());
        connectionState.execute(context, "sh", args, 10000L);
    }
}
