package com.qihoo360.plugin.clear;

import android.content.Context;

import com.qihoo360.i.IPluginManager;
import com.qihoo360.mobilesafe.opti.dex.ClearPlugin;
import com.qihoo360.mobilesafe.opti.i.IClearModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the Android host: it loads the plug-in as the host does,
 * takes the clear module and runs the job named by -Djob on the input named by -Dinput.
 * Run: mvn -B test -Dtest=HostExample -Djob=module
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IPluginManager manager = new IPluginManager() { };
        System.out.println("Entry.create: " + Entry.create(context, manager));
        System.out.println("Entry.getModule: " + Entry.getModule(context, null, null));

        // Behind the signature check, started as Entry.create does once the check passes.
        ClearPlugin plugin = ClearPlugin.getInstance();
        plugin.init(context, manager);
        IClearModule module = (IClearModule) plugin.query(IClearModule.class);
        String job = System.getProperty("job", "module");
        String input = System.getProperty("input", "");
        switch (job) {
            default:
                System.out.println("module: " + module);
        }
    }
}
