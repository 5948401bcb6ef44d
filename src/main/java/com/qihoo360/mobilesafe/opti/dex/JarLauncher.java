/*
 * Builds a shell line that runs a Java class with app_process from the plug-in jar and hands it to
 * the root connection; nothing happens without a jar path or a ready connection.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.util.ArrayList;

/**
 * Starts a class of a jar asset as a root process through app_process, in the background.
 */
public class JarLauncher {
    public static void launch(ConnectionState connectionState, Context context, String jarAsset, String mainClass,
            ArrayList<String> args) {
        String jar = PluginJarLocator.getJarPath(context);
        if (jar == null || !connectionState.isReady()) {
            return;
        }
        StringBuilder command = new StringBuilder("CLASSPATH=").append(jar).append(" app_process /system/bin ")
                .append(mainClass);
        for (String arg : args) {
            command.append(' ').append(arg);
        }
        ArrayList<String> shellArgs = new ArrayList<String>();
        shellArgs.add("-c");
        // E.g. "CLASSPATH=/x.jar app_process /system/bin Main a &"; the trailing & lets sh return
        // at once.
        shellArgs.add(command.append(" &").toString());
        connectionState.execute(context, "sh", shellArgs, 5000L);
    }
}
