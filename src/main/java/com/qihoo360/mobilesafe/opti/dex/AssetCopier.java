package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Static helpers for the plug-in's assets, data files, storage roots and digests. The data files
 * are plain: the helpers named for decoding hand them on as they are.
 */
public class AssetCopier {
    /**
     * The named service, or null when the lookup throws.
     */
    public static Object getSystemService(Context context, String name) {
        try {
            return context.getSystemService(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lowercase hex MD5 of the data.
     */
    public static String digest(byte[] data) {
        return toText(decodeBytes(data));
    }

    /**
     * The MD5 digest of the data, the 16-byte key of a path.
     */
    public static byte[] decodeBytes(byte[] data) {
        // Each call takes a fresh MessageDigest, so concurrent callers share no digest state.
        return md5().digest(data);
    }

    /**
     * The hex text of the key decodeBytes gives for the text.
     */
    public static String decodeText(String text) {
        // The text's bytes are taken in the platform default charset.
        return digest(text.getBytes());
    }

    public static String toText(byte[] data) {
        return HexUtils.toHex(data);
    }

    /**
     * Base64 text of the bytes, for a field of a line file.
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * A relative path as one file name.
     */
    public static String encodePath(String path) {
        // URL-safe and unpadded, so the result holds no '/' and fits in one file name: "a/b" gives
        // "YS9i".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes());
    }

    /**
     * Throws IllegalArgumentException on text that is not Base64.
     */
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * The lines of the plug-in's own files are plain: the line is handed on as it is.
     */
    public static String encode(String line, String key) {
        return line;
    }

    public static String decode(String line, String key) {
        return line;
    }

    /**
     * The data files are plain: the stream is handed on as it is.
     */
    public static InputStream getDecodedStream(InputStream in, String key) {
        return in;
    }

    /**
     * A failed copy is swallowed and may leave dst partly written.
     */
    public static void copyFile(File in, File dst, String key) {
        try {
            InputStream is = new FileInputStream(in);
            try {
                copyToFile(is, dst);
            } finally {
                is.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Overwrites dst; in is read to its end but left open for the caller to close.
     */
    public static void copyToFile(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    public static void extractToFile(Context context, String asset, File dst) throws IOException {
        InputStream in = context.getAssets().open(asset);
        try {
            copyToFile(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Copies an asset into the files folder, unless it is there and overwrite is false.
     */
    public static boolean extractAsset(Context context, String asset, boolean overwrite) {
        // The files folder entry of the same name, where openDataFile looks first.
        File file = context.getFileStreamPath(asset);
        try {
            if (overwrite || !file.exists()) {
                extractToFile(context, asset, file);
            }
            // True also when the file was there and left as it was.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static File getFile(String dir, String name) {
        return new File(dir, name);
    }

    /**
     * A data file from the files folder when it is there, else from the assets; null when neither
     * has it.
     */
    public static InputStream openDataFile(Context context, String name) {
        try {
            File file = new File(context.getFilesDir(), name);
            // A file in the files folder takes the packaged asset's place.
            return file.exists() ? new FileInputStream(file) : context.getAssets().open(name);
        } catch (IOException e) {
            // The caller closes the stream it gets.
            return null;
        }
    }

    /**
     * The lines the reader gives, or null when it fails.
     */
    public static List<String> readLines(Reader reader) {
        // The reader is closed whether or not reading fails.
        try {
            BufferedReader in = new BufferedReader(reader);
            try {
                List<String> lines = new ArrayList<String>();
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
                return lines;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The resources of an APK file that need not be installed; null when it can't be read.
     */
    public static Resources getApkResources(Context context, String apkPath) {
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageArchiveInfo gives null for an unreadable file; the NullPointerException
            // then lands in the catch and gives null.
            ApplicationInfo info = pm.getPackageArchiveInfo(apkPath, 0).applicationInfo;
            // The resources are opened from sourceDir and publicSourceDir, so both must name the
            // archive.
            info.sourceDir = apkPath;
            info.publicSourceDir = apkPath;
            return pm.getResourcesForApplication(info);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex MD5 of a stream's content, or null when it can't be read.
     */
    public static String getMd5(InputStream in) {
        // The stream is read to its end and left open.
        try {
            MessageDigest md = md5();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return toText(md.digest());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Hex MD5 of a file, or null when it can't be opened or read.
     */
    public static String getFileMd5(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return getMd5(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The extra names a cloud query asks about besides the packages and paths; there are none.
     */
    public static List<String> getExtraQueryItems(Context context) {
        return new ArrayList<String>();
    }

    /**
     * The mounted storage roots: the primary external storage, then each secondary volume.
     */
    public static ArrayList<String> getStorageRoots(Context context) {
        // The primary storage comes first and is left out unless mounted.
        ArrayList<String> roots = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        for (File dir : context.getExternalFilesDirs(null)) {
            // The root is the app's external files folder cut before "/Android/data/":
            // "/storage/sdcard1/Android/data/pkg/files" gives "/storage/sdcard1". A null entry
            // stands for a volume not available.
            int end = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/data/");
            if (end > 0 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))
                    && !roots.contains(dir.getAbsolutePath().substring(0, end))) {
                roots.add(dir.getAbsolutePath().substring(0, end));
            }
        }
        return roots;
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
