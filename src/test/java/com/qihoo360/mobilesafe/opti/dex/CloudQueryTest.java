/*
 * Tests the module's cloud query against a local server serving a data file: package, path and
 * preinstall queries, and their failure codes. Each test installs a launchable package and routes
 * HTTP through the server, whose proxy settings tearDown removes.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.qihoo360.mobilesafe.opti.i.IClearModule;
import com.qihoo360.mobilesafe.opti.i.cloudquery.ICloudQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.cloud.CloudServer;

/**
 * The cloud query as the host takes it from the module, against the stand-in cloud server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudQueryTest {
    private Context context;
    private ICloudQuery cloud;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        TestHost.install(context, "com.example.reader", 0);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.applicationInfo = new ApplicationInfo();
        launcher.activityInfo.applicationInfo.packageName = "com.example.reader";
        // A launcher ResolveInfo makes the package show up in queries for launchable apps, not
        // just as installed.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        server = new CloudServer(new File("stubs/cloud/cloud_data.dat"));
        // Routes HTTP through the local server; tearDown clears the http proxy properties so later
        // tests connect directly.
        server.useAsProxy();
        cloud = ((IClearModule) AppEnvironment.getInstance()).getCloudQuery();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void packageQueryBringsTheEntriesTheServerKnows() throws Exception {
        TrashDatabase2 before = new TrashDatabase2(context);
        // Checking the empty database first shows that the entries asserted later come from the
        // query.
        assertTrue(before.getIdsByKey("com.example.reader").isEmpty());
        before.close();

        // Type 2 queries packages; 1 means the entries were stored.
        assertEquals(1, cloud.cloudQuery(2, List.of("com.example.reader"), null));
        TrashDatabase2 db = new TrashDatabase2(context);
        assertEquals(Set.of(101), db.getIdsByKey("com.example.reader"));
        // Besides the ids, the query stores key values, here the folder name BookReader mapped to
        // its label.
        assertEquals("Book reader", db.parseKeyValues().get("BookReader"));
        TestHost.write("BookReader/covers/c.jpg", 10);
        // A 10-byte file under the BookReader folder, scanned and matched, becomes a trash item
        // named with that label.
        List<TrashItem> items = db.buildTrashList(FileTreeScanner.scanFolders(context, null), 1);
        assertEquals("Book reader", items.get(0).name);
    }

    @Test
    public void pathQueryBringsTheEntriesOfThosePaths() throws Exception {
        assertEquals(1, cloud.cloudQuery(1, null, List.of("RadioRec")));
        TrashDatabase2 db = new TrashDatabase2(context);
        // Type 1 stores entries for paths; the lookup key is built from the lower-cased path.
        assertEquals(102, db.matchMd5s(new ArrayList<>(List.of(PathKey.fromPath("radiorec")))).get(0).entryId);
    }

    @Test
    public void preinstallQueryBroadcastsTheData() throws Exception {
        TestHost.install(context, "com.example.gallery", 0);
        assertEquals(1, cloud.cloudQuery(3, null, null));
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.qihoo360.mobilesafe.broadcast.CLEAR_CLOUD_QUERY", intent.getAction());
        // Type 3 answers by broadcast, and its preinstall.data extra carries the server's
        // preinstall text.
        assertTrue(new String(intent.getByteArrayExtra("preinstall.data")).contains("preinstalled by the maker"));
    }

    @Test
    public void failuresGiveTheCodesFailureCodes() throws Exception {
        server.stop();
        // With the server down a package query gives 5, while a preinstall query and an unknown
        // type both give -1.
        assertEquals(5, cloud.cloudQuery(2, List.of("com.example.reader"), null));
        assertEquals(-1, cloud.cloudQuery(3, null, null));
        assertEquals(-1, cloud.cloudQuery(9, null, null));
    }
}
