/*
 * Exchanges trash-clean database queries with a cloud endpoint, working through the native
 * TrashClearDatabaseNative library. queryPackages and queryPaths call ensureDatabaseFiles and then
 * open a native handle on a language-specific database file. They pass a request from buildRequest
 * to native calls, split the returned packet with parsePacket, and post only its body over HTTP.
 * The reply body is then put back, serialized, and handed to the native side. preloadCloudData
 * does the same against a separate preload file and broadcasts the result in an Intent. Outcomes
 * come back as integer status codes; exceptions are caught rather than thrown.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo360.mobilesafe.opti.jni.dex.TrashClearDatabaseNative;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashCloudQuery
{
    private static final String TAG         = TrashCloudQuery.class.getSimpleName();

    /**
     * Static cache for getClientId; an empty value means it has not been fetched yet.
     */
    private static String       clientId    = "";

    private Context             context     = null;

    private final File          dbFile;

    private final File          pkgListFile;

    /**
     * Set once in the constructor, so the database file name and the locale code are fixed for the
     * life of an instance.
     */
    private String              language    = "en";

    // ---------------------------------------------------------------------------------------------

    public TrashCloudQuery(Context context)
    {
        this.context = context;
        language = PrefsStore.getInstance().getString(context, "cloud_data_language", "en");
        // The name depends on language through getDbFileName, so different languages use different
        // files.
        dbFile = new File(this.context.getFilesDir(), getDbFileName());
        pkgListFile = new File(this.context.getFilesDir(), "o_c_p_l.dat");

        // Each query method checks isLoaded before anything else, and returns 3 (or -1 for
        // preloadCloudData) when the library did not load.
        TrashClearDatabaseNative.loadLibrary(context);
    }

    // ---------------------------------------------------------------------------------------------

    public synchronized int queryPackages(List<String> installed, List<String> uninstalled)
    {
        // Returns 1 on success, 3 without the native library, 4 when no handle opens, 5 or 6 when
        // the first or second HTTP exchange gets no reply, and 2 on any exception.
        if (!TrashClearDatabaseNative.isLoaded()) return 3;

        int handle = 0;
        int[] networkCode = new int[1];
        try
        {
            ensureDatabaseFiles();

            handle = TrashClearDatabaseNative.f1(this.context.getFilesDir().getAbsolutePath(), getDbFileName());
            if (handle == 0) return 4;

            // When f11 gives 0, installed is dropped. buildRequest then substitutes launcher
            // package names, and the second exchange below also runs.
            if (TrashClearDatabaseNative.f11(handle) == 0) installed = null;
            byte[] query1 = buildRequest(installed, uninstalled);

            // A null packet skips the first exchange without counting as a failure.
            byte[] packet = TrashClearDatabaseNative.f12(handle, query1);
            if (packet != null)
            {
                QueryPacket input = parsePacket(packet);
                // Only the body is posted; flag and header stay local and are recombined with the
                // reply before going back to f13.
                byte[] response = sendRequest("http://trash-query.example/CleanQuery", input.body, 0, 1610612735, networkCode);
                if (response != null)
                {
                    input.body = response;
                    packet = serializePacket(input);
                    if (packet != null) TrashClearDatabaseNative.f13(handle, packet);
                }
                else return 5;
            }

            // Runs when f11 gave 0 or the caller passed null. Its packet comes from f14 applied to
            // query1 and is sent with request type 1 instead of 0.
            if (installed == null)
            {
                byte[] query2 = TrashClearDatabaseNative.f14(handle, query1);
                QueryPacket input2 = parsePacket(query2);
                byte[] response = sendRequest("http://trash-query.example/CleanQuery", input2.body, 1, 1610612735, networkCode);
                if (response != null)
                {
                    input2.body = response;

                    query2 = serializePacket(input2);
                    if (query2 != null)
                    {
                        // The common-path digests are updated only after a reply has serialized,
                        // and before it is passed to f15.
                        refreshCommonPaths();
                        TrashClearDatabaseNative.f15(handle, query2);
                    }
                }
                else return 6;
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            // Logs under 18501 as class name and message, e.g. java.io.IOException:no msg when
            // there is no message.
            StatLogger.logToStats(18501, "pkgQuery", new StringBuilder(String.valueOf(e.getClass().getName())).append(":")
                    .append(msg != null ? msg : "no msg").toString());
            return 2;
        }
        finally
        {
            // Runs on every exit after the handle opened, including the early returns 5 and 6.
            if (handle != 0) TrashClearDatabaseNative.f2(handle);
        }

        return 1;
    }

    // ---------------------------------------------------------------------------------------------

    public synchronized int queryPaths(List<String> paths)
    {
        // Returns 3, 4, 6 or 2 like queryPackages, 1 after a completed exchange, or queryPackages'
        // result on the fallback. It returns -1 when the reply fails to serialize, because rv is
        // then never set.
        if (!TrashClearDatabaseNative.isLoaded()) return 3;

        int rv = -1;
        int handle = 0;
        int[] netCode = new int[1];
        try
        {
            ensureDatabaseFiles();

            handle = TrashClearDatabaseNative.f1(this.context.getFilesDir().getAbsolutePath(), getDbFileName());
            if (handle == 0) return 4;

            if (TrashClearDatabaseNative.f11(handle) == 0)
            {
                // Fall back to a full package query
                TrashClearDatabaseNative.f2(handle);
                // Zeroed so the finally block does not pass this handle to f2 again. queryPackages
                // opens its own handle, and Java's reentrant monitor lets this synchronized call
                // proceed on the same lock.
                handle = 0;

                // A null installed list makes queryPackages use launcher packages and run its
                // second exchange, with paths as the uninstalled list.
                rv = queryPackages(null, paths);
            }
            else
            {
                // Only the second kind of exchange is done here, with request type 1, as in the
                // second half of queryPackages.
                byte[] query2 = TrashClearDatabaseNative.f14(handle, buildRequest(null, paths));
                QueryPacket input = parsePacket(query2);
                byte[] response = sendRequest("http://trash-query.example/CleanQuery", input.body, 1, 1610612735, netCode);
                if (response != null)
                {
                    input.body = response;
                    query2 = serializePacket(input);
                    if (query2 != null)
                    {
                        refreshCommonPaths();

                        TrashClearDatabaseNative.f15(handle, query2);
                        rv = 1;
                    }
                }
                else return 6;
            }
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            StatLogger.logToStats(18501, "pathQuery", new StringBuilder(String.valueOf(e.getClass().getName())).append(":")
                    .append(msg != null ? msg : "no msg").toString());
            return 2;
        }
        finally
        {
            if (handle != 0) TrashClearDatabaseNative.f2(handle);
        }

        return rv;
    }

    // ---------------------------------------------------------------------------------------------

    public int preloadCloudData()
    {
        // Not synchronized, unlike the other queries. Returns 1 when data was broadcast and also
        // when f23 gives null (in which case nothing is broadcast). Returns -1 for every other
        // outcome.
        if (!TrashClearDatabaseNative.isLoaded()) return -1;

        int handle = 0;
        int[] netCode = new int[1];
        try
        {
            // Opens its handle with f21 on its own preload file, but the handle is still passed to
            // f2 in finally.
            handle = TrashClearDatabaseNative.f21(this.context.getFilesDir().getAbsolutePath(), "o_c_pre.dat");
            if (handle == 0) return -1;

            byte[] preloadData = TrashClearDatabaseNative.f22(handle);
            // Data already held by the native side is broadcast directly, with no network request.
            if (preloadData != null && preloadData.length > 0)
            {
                broadcastPreinstall(preloadData);
                return 1;
            }

            List<String> installed = new ArrayList<String>();
            List<String> uninstalled = new ArrayList<String>();
            collectPackages(installed, uninstalled);
            // An empty package list still sends the broadcast, with no data, and returns -1.
            if (installed == null || installed.size() == 0)
            {
                broadcastPreinstall(null);
                return -1;
            }

            // Here the uninstalled list holds the 1 or 2 markers from collectPackages, one per
            // installed package, not package names.
            preloadData = TrashClearDatabaseNative.f23(handle, buildRequest(installed, uninstalled));
            if (preloadData == null) return 1;

            QueryPacket input = parsePacket(preloadData);
            byte[] response = sendRequest("http://trash-query.example/CleanQuery", input.body, 0, 1610612735, netCode);
            if (response != null)
            {
                input.body = response;
                response = serializePacket(input);

                // A reply that cannot be serialized is broadcast as null, yet the method still
                // returns 1.
                if (response != null) broadcastPreinstall(TrashClearDatabaseNative.f24(handle, response));
                else broadcastPreinstall((byte[]) null);
                return 1;
            }
            else broadcastPreinstall((byte[]) null);
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            if (handle != 0) TrashClearDatabaseNative.f2(handle);
        }

        return -1;
    }

    // ---------------------------------------------------------------------------------------------

    private void ensureDatabaseFiles()
    {
        // Temporary file next to dbFile, named with .cloud plus the current time in milliseconds.
        // The finally block deletes it whether or not extraction and f9 succeed.
        File dbFile2 = new File(
                new StringBuilder(String.valueOf(this.dbFile.getAbsolutePath())).append(".cloud").append(System.currentTimeMillis()).toString());

        if (!this.dbFile.exists())
        {
            try
            {
                AssetCopier.extractToFile(this.context, "o_c_m_db.dat", dbFile2);
                TrashClearDatabaseNative.f9(dbFile2.getAbsolutePath(), hasLocalizedDb());
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (dbFile2.exists()) dbFile2.delete();
            }
        }

        // The package list and its timestamp are extracted only when the list is missing. Failures
        // are ignored, so extraction is tried again on the next call.
        if (!this.pkgListFile.exists())
        {
            try
            {
                AssetCopier.extractToFile(this.context, "o_c_p_l.dat", this.pkgListFile);
                AssetCopier.extractToFile(this.context, "o_c_p_l.dat.timestamp", new File(this.context.getFilesDir(), "o_c_p_l.dat.timestamp"));
            }
            catch (Exception e)
            {
            }
        }

        // These three files are deleted on every call whenever they exist.
        File internal = new File(this.context.getFilesDir(), "t_c_c_d_l");
        if (internal.exists()) internal.delete();

        internal = new File(this.context.getFilesDir(), "t_c_c_d_l.gzip");
        if (internal.exists()) internal.delete();

        internal = new File(this.context.getFilesDir(), "t_c_c_d_l.gzip.timestamp");
        if (internal.exists()) internal.delete();
    }

    private byte[] sendRequest(String url, byte[] data, int requestType, int netType, int[] netCode)
    {
        byte[] reqDat = null;

        try
        {
            // netCode[0] stays -6 unless post returns data, which sets it to 0. An exception is
            // logged and yields null, which callers treat as no reply.
            netCode[0] = -6;
            reqDat = CloudHttpClient.post(this.context, url, data, 15000);
            if (reqDat != null) netCode[0] = 0;
        }
        catch (Exception e)
        {
            String msg = e.getMessage();
            StatLogger.logToStats(18501, "req:" + url, new StringBuilder(String.valueOf(e.getClass().getName())).append(":")
                    .append(msg != null ? msg : "no msg").toString());
        }

        return reqDat;
    }

    // ---------------------------------------------------------------------------------------------

    private String[] getCommonPaths()
    {
        // Both digests default to empty strings because buildRequest passes them to writeUTF,
        // which throws on null. With no common-path file configured, both stay empty.
        String[] ret = new String[] { "", "" };

        String cleanCommonPath1 = CloudQueryConfig.getInstance().getCommonPathFile();
        String cleanCommonPath2 = CloudQueryConfig.getInstance().getCommonPathDigestFile();
        if (!TextUtils.isEmpty(cleanCommonPath1))
        {
            FileDigestCalculator dsCalc = new FileDigestCalculator(new File(cleanCommonPath1), new File(cleanCommonPath2));

            ret[0] = dsCalc.getFirstDigest();
            if (TextUtils.isEmpty(ret[0])) ret[0] = "";

            ret[1] = dsCalc.getSecondDigest();
            if (TextUtils.isEmpty(ret[1])) ret[1] = "";
        }

        return ret;
    }

    /**
     * Recomputes both digests when a common-path file is configured; otherwise does nothing.
     */
    private void refreshCommonPaths()
    {
        String cleanCommonPath1 = CloudQueryConfig.getInstance().getCommonPathFile();
        String cleanCommonPath2 = CloudQueryConfig.getInstance().getCommonPathDigestFile();
        if (!TextUtils.isEmpty(cleanCommonPath1))
        {
            FileDigestCalculator dsCalc = new FileDigestCalculator(new File(cleanCommonPath1), new File(cleanCommonPath2));
            dsCalc.updateFirstDigest();
            dsCalc.updateSecondDigest();
        }
    }

    private int getCleanLevel()
    {
        return CleanSettings.getCleanLevel(this.context);
    }

    /**
     * Writes a fixed field sequence. It starts with count-prefixed lists of installed packages,
     * extra items and uninstalled entries. Then come the package list path, version code, device
     * id, four Build fields, locale, version name, group id, clean level, a zero int, a JSON
     * option, the first digest, the client id and the second digest. An exception stops writing
     * and returns whatever bytes were written before it.
     */
    private byte[] buildRequest(List<String> installed, List<String> uninstalled)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            // A null list is replaced by launcher package names; if that is also null, a count of
            // 0 is written.
            if (installed == null) installed = DexScanUtils.getLauncherPackageNames(this.context);

            if (installed != null)
            {
                dos.writeInt(installed.size());
                for (String pkg : installed)
                    dos.writeUTF(pkg);
            }
            else dos.writeInt(0);

            List<String> others = AssetCopier.getExtraQueryItems(this.context);
            dos.writeInt(others.size());
            for (String other : others)
                dos.writeUTF(other);

            // A null uninstalled list is written as a count of 0 with no items.
            if (uninstalled == null) dos.writeInt(0);
            else
            {
                dos.writeInt(uninstalled.size());
                for (String un : uninstalled)
                    dos.writeUTF(un);
            }

            dos.writeUTF(this.pkgListFile.getAbsolutePath());
            dos.writeInt(CloudQueryConfig.getInstance().getVersionCode());
            // Falls back to unknown when the lookup throws or returns null, so one failure does
            // not stop the whole request.
            String deviceId = "unknown";
            try
            {
                String id2 = getDeviceId2(this.context);
                if (id2 != null) deviceId = id2;
            }
            catch (Exception e)
            {
            }
            dos.writeUTF(deviceId);

            dos.writeUTF(Build.MANUFACTURER);
            dos.writeUTF(Build.MODEL);
            dos.writeUTF(Build.VERSION.SDK);
            dos.writeUTF(Build.VERSION.RELEASE);

            // Built from the stored language through getLocaleCode rather than the device locale.
            dos.writeUTF(getLocaleCode());

            String gId = CloudQueryConfig.getInstance().getGroupId();
            dos.writeUTF(CloudQueryConfig.getInstance().getVersionName());
            dos.writeUTF(gId);

            dos.writeInt(getCleanLevel());

            dos.writeInt(0);
            dos.writeUTF("{\"clean_get_commonpath\":1}");

            String[] comPaths = getCommonPaths();
            dos.writeUTF(comPaths[0]);

            dos.writeUTF(getClientId(this.context));
            dos.writeUTF(comPaths[1]);

            dos.flush();
        }
        catch (Exception e)
        {
        }

        return baos.toByteArray();
    }

    /**
     * Static and synchronized so all instances share one cached id. An empty result is not cached,
     * so the next call looks it up again.
     */
    private static synchronized String getClientId(Context context)
    {
        if (!TextUtils.isEmpty(clientId)) return clientId;
        clientId = ClientIdHelper.getClientId(context);
        return clientId;
    }

    private static String getDeviceId2(Context context)
    {
        TelephonyManager tm = (TelephonyManager) AssetCopier.getSystemService(context, "phone");
        return tm.getDeviceId();
    }

    /**
     * Reads a boolean flag, then an int length and that many header bytes, then an int length and
     * the body. For example, 01 00000002 AA BB 00000001 CC gives flag true, header AA BB and body
     * CC. The body is read only when the header length is positive. Any error leaves the remaining
     * fields at their defaults, so a short packet yields a null header or body.
     */
    private QueryPacket parsePacket(byte[] data)
    {
        QueryPacket input = new QueryPacket();
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            input.flag = dis.readBoolean();

            int len = dis.readInt();
            if (len > 0)
            {
                input.header = new byte[len];
                dis.read(input.header);

                len = dis.readInt();
                if (len > 0)
                {
                    input.body = new byte[len];
                    dis.read(input.body);
                }
            }
        }
        catch (Exception e)
        {
        }

        return input;
    }

    private byte[] serializePacket(QueryPacket input)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeBoolean(input.flag);

            // Same layout that parsePacket reads, so a parsed packet whose body was replaced keeps
            // its flag and header when written back.
            dos.writeInt(input.header.length);
            dos.write(input.header, 0, input.header.length);

            dos.writeInt(input.body.length);
            dos.write(input.body, 0, input.body.length);
        }
        catch (Exception e)
        {
            // A packet without its header or body is not sent on.
            return null;
        }

        return baos.toByteArray();
    }

    private void collectPackages(List<String> installed, List<String> uninstalled)
    {
        try
        {
            PackageManager pm = this.context.getPackageManager();
            List<ApplicationInfo> apps = PackageInfoUtils.getInstalledApplications(pm, 0);
            for (ApplicationInfo app : apps)
            {
                installed.add(app.packageName);
                // Adds one marker per package, in the same order as installed. A package with
                // neither the system nor the updated-system flag gets 1; for example, an app
                // installed by the user adds 1 and a preinstalled app adds 2.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                {
                    uninstalled.add("1");
                }
                else
                {
                    uninstalled.add("2");
                }
            }
        }
        catch (Exception e)
        {
            installed = new ArrayList<String>();
        }
    }

    private void broadcastPreinstall(byte[] data)
    {
        Intent intent = new Intent("com.qihoo360.mobilesafe.broadcast.CLEAR_CLOUD_QUERY");
        // A null array still sends the broadcast, with a null extra under preinstall.data.
        intent.putExtra("preinstall.data", data);
        this.context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------

    private String getLocaleCode()
    {
        // Maps the stored language to a lowercase language_region code, e.g. de gives de_de and fa
        // gives fa_ir. A value not listed passes through unchanged, e.g. a stored xx stays xx.
        String value = this.language;
        if (this.language.equals("zh-CN"))
        {
            value = "zh_cn";
        }
        else if (this.language.equals("en"))
        {
            value = "en_ww";
        }
        else if (this.language.equals("ar"))
        {
            value = "ar_ww";
        }
        else if (this.language.equals("bg"))
        {
            value = "bg_bg";
        }
        else if (this.language.equals("cs"))
        {
            value = "cs_cz";
        }
        else if (this.language.equals("de"))
        {
            value = "de_de";
        }
        else if (this.language.equals("da"))
        {
            value = "da_dk";
        }
        else if (this.language.equals("es"))
        {
            value = "es_es";
        }
        else if (this.language.equals("el"))
        {
            value = "el_gr";
        }
        else if (this.language.equals("fi"))
        {
            value = "fi_fi";
        }
        else if (this.language.equals("fa"))
        {
            value = "fa_ir";
        }
        else if (this.language.equals("ja"))
        {
            value = "ja_jp";
        }
        else if (this.language.equals("ko"))
        {
            value = "ko_kr";
        }
        else if (this.language.equals("fr"))
        {
            value = "fr_fr";
        }
        else if (this.language.equals("hi"))
        {
            value = "hi_in";
        }
        else if (this.language.equals("hu"))
        {
            value = "hu_hu";
        }
        else if (this.language.equals("it"))
        {
            value = "it_it";
        }
        else if (this.language.equals("in"))
        {
            // The Android language code in maps to id_id.
            value = "id_id";
        }
        else if (this.language.equals("lt"))
        {
            value = "lt_lt";
        }
        else if (this.language.equals("ms"))
        {
            value = "ms_my";
        }
        else if (this.language.equals("nl"))
        {
            value = "nl_nl";
        }
        else if (this.language.equals("no"))
        {
            value = "no_no";
        }
        else if (this.language.equals("pl"))
        {
            value = "pl_pl";
        }
        else if (this.language.equals("pt-BR") || this.language.equals("pt_BR"))
        {
            value = "pt_br";
        }
        else if (this.language.equals("pt-PT") || this.language.equals("pt_PT"))
        {
            value = "pt_pt";
        }
        else if (this.language.equals("ro"))
        {
            value = "ro_ro";
        }
        else if (this.language.equals("ru"))
        {
            value = "ru_ru";
        }
        else if (this.language.equals("sv"))
        {
            value = "sv_se";
        }
        else if (this.language.equals("tr"))
        {
            value = "tr_tr";
        }
        else if (this.language.equals("tl"))
        {
            value = "tl_ph";
        }
        else if (this.language.equals("th"))
        {
            value = "th_th";
        }
        else if (this.language.equals("uk"))
        {
            value = "uk_ua";
        }
        else if (this.language.equals("vi"))
        {
            value = "vi_vn";
        }
        else if (this.language.equals("zh-TW"))
        {
            value = "zh_tw";
        }
        return value;
    }

    private String getDbFileName()
    {
        // Inserts _language before the extension. The dot in o_c_m_db.dat is at index 8, so
        // language fr gives o_c_m_db_fr.dat and en gives o_c_m_db_en.dat.
        int extIndex = "o_c_m_db.dat".lastIndexOf(".");
        if (extIndex > 0 && extIndex < "o_c_m_db.dat".length())
        {
            return new StringBuilder(String.valueOf("o_c_m_db.dat".substring(0, extIndex))).append("_").append(this.language).append(".dat")
                    .toString();
        }
        return "o_c_m_db_en.dat";
    }

    private boolean hasLocalizedDb()
    {
        // False only when the language is en, since that language produces exactly this name. The
        // result is passed to f9 in ensureDatabaseFiles.
        final String DEF_DB_NAME = "o_c_m_db_en.dat";
        return !getDbFileName().equals(DEF_DB_NAME);
    }
}
