/*
 * Checks the plug-in entry points: Entry returns null for a bare IPluginManager, and getModule
 * returns null for a null or rejected third argument. After ClearPlugin.init, a query for
 * IClearModule returns the AppEnvironment singleton holding the given context and manager, while a
 * query for the base IModule returns null.
 */
package com.qihoo360.plugin.clear;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.qihoo360.i.IModule;
import com.qihoo360.i.IPluginManager;
import com.qihoo360.mobilesafe.opti.dex.AppEnvironment;
import com.qihoo360.mobilesafe.opti.dex.ClearPlugin;
import com.qihoo360.mobilesafe.opti.i.IClearModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Test
    public void refusesUnknownCallerThenHandsOutModuleBehindTheCheck() {
        Context context = RuntimeEnvironment.getApplication();
        IPluginManager manager = new IPluginManager() { };
        assertNull(Entry.create(context, manager));
        assertNull(Entry.getModule(context, null, null));
        // A non-null value is refused here as well.
        assertNull(Entry.getModule(context, null, "c2lnbmF0dXJl"));

        ClearPlugin plugin = ClearPlugin.getInstance();
        plugin.init(context, manager);
        IModule module = plugin.query(IClearModule.class);
        assertSame(AppEnvironment.getInstance(), module);
        assertSame(context, AppEnvironment.getInstance().context);
        assertSame(manager, AppEnvironment.getInstance().pluginManager);
        assertNull(plugin.query(IModule.class));
    }
}
