package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Static helpers for the plug-in's assets, data files, storage roots and digests. The data files
 * are plain: the helpers named for decoding hand them on as they are.
 */
public class AssetCopier {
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
        return md5().digest(data);
    }

    /**
     * The hex text of the key decodeBytes gives for the text.
     */
    public static String decodeText(String text) {
        return digest(text.getBytes());
    }

    public static String toText(byte[] data) {
        return HexUtils.toHex(data);
    }

    /**
     * The data files are plain: the stream is handed on as it is.
     */
    public static InputStream getDecodedStream(InputStream in, String key) {
        return in;
    }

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
     * Hex MD5 of a stream's content, or null when it can't be read.
     */
    public static String getMd5(InputStream in) {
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
     * The mounted storage roots: the primary external storage, then each secondary volume.
     */
    public static ArrayList<String> getRunningProcessNames(Context context) {
        ArrayList<String> roots = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        for (File dir : context.getExternalFilesDirs(null)) {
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
            throw new IllegalStateException(e);
        }
    }
}
