/*
 * Declares the JNI entry points of a native library and loads that library at most once per
 * process. loadLibrary copies the library file into the app's files directory, preferring the
 * entry inside the installed package archive and falling back to the bundled asset. It rewrites an
 * existing copy whenever its MD5 digest differs from its source, then calls System.load and sets
 * the shared loaded flag that isLoaded reports. A failed load deletes the copied file, so the next
 * call extracts it again.
 */
package com.qihoo360.mobilesafe.opti.jni.dex;

import android.content.Context;
import android.os.SystemProperties;

import com.qihoo360.mobilesafe.opti.dex.AssetCopier;
import com.qihoo360.mobilesafe.opti.dex.AppEnvironment;
import com.qihoo360.mobilesafe.opti.dex.SingleInstanceLock;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TrashClearDatabaseNative {
    private static final String TAG = TrashClearDatabaseNative.class.getSimpleName();
    /**
     * When set before loadLibrary runs, loadLibrary marks the library as loaded without copying or
     * loading any file.
     */
    public static boolean forceLoaded = false;

    /**
     * Written only inside the synchronized loadLibrary; once true, later calls return at once.
     */
    public static volatile boolean loaded = false;

    static {
        // the condition never holds at runtime; the calls only keep the native methods referenced
        if (runMathCheck()) {
            f1("", "");
            f2(0);
            f3(0, "");
            f4(0, 0);
            f5(0, null);
            f6(0);
            f7(0);
            f8("", false, "", 0);
            f9("", false);
            f10("", 1000);
            f12(0, null);
            f13(0, null);
            f14(0, null);
            f15(0, null);
            f11(0);
            f16("", 0);
            f17("");
            f18("");
            f19("");
            f20(0, "");
            f21("", "");
            f22(0);
            f23(0, null);
            f24(0, null);
            f25(0);
            f26(0L);
            f27(0L);
            f28("", 0);
            f29("", 0);
            f30("", "");
            f31("", false);
        }
    }

    /**
     * These natives are bound only after System.load in loadLibrary succeeds; calling one earlier
     * throws UnsatisfiedLinkError.
     */
    public static native int f1(String dir, String name);

    public static native void f2(int handle);

    public static native byte[] f3(int handle, String packageName);

    public static native byte[] f4(int handle, int id);

    public static native byte[] f5(int handle, byte[] keys);

    public static native byte[] f6(int handle);

    public static native byte[] f7(int handle);

    public static native int f8(String key, boolean img, String color, int flag);

    public static native int f9(String tempPath, boolean localized);

    public static native byte[] f10(String parentKey, int payloadState);

    public static native byte[] f12(int handle, byte[] request);

    public static native byte[] f13(int handle, byte[] answer);

    public static native byte[] f14(int handle, byte[] request);

    public static native byte[] f15(int handle, byte[] answer);

    public static native long f11(int handle);

    public static native byte[] f16(String dir, int max);

    public static native byte[] f17(String dir);

    public static native boolean f18(String pkg);

    public static native long f19(String pkg);

    public static native byte[] f20(int handle, String name);

    public static native int f21(String dir, String name);

    public static native byte[] f22(int handle);

    public static native byte[] f23(int handle, byte[] request);

    public static native byte[] f24(int handle, byte[] answer);

    public static native int f25(int year);

    public static native String f26(long time);

    public static native String f27(long time);

    public static native int f28(String month, int ver);

    public static native int f29(String placementHint, int isfilter);

    public static native int f30(String from, String to);

    public static native int f31(String videoPath, boolean bottomText);

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    public static synchronized boolean loadLibrary(Context context) {
        if (loaded)
            return loaded;
        File library = null;
        try {
            InputStream inputStream = null;
            ZipFile zipFile = null;

            // A null context throws here, the outer catch handles it, and the method returns
            // false.
            context = context.getApplicationContext();

            if(forceLoaded) {
                loaded = true;
                return loaded;
            }

            // If either the primary or the secondary ABI property contains "mips", the method
            // returns false without extracting anything.
            boolean is_mips = SystemProperties.get("ro.product.cpu.abi", "unknown").contains("mips")
                    || SystemProperties.get("ro.product.cpu.abi2", "unknown").contains("mips");
            if (is_mips) {
                return loaded;
            }

            String fileName = context.getFilesDir().getAbsolutePath() + "/" + "libmobilesafe360_clear-jni-3.4.so";
            library = new File(fileName);
            SingleInstanceLock lock = null;
            try {
                // The lock is named after the library file and is held across the copy and load
                // steps; the finally block releases it.
                lock = new SingleInstanceLock("libmobilesafe360_clear-jni-3.4.so.lock");
                lock.tryLock(20 * 1000);
                // With no package path or no matching archive entry, inputStream stays null and
                // the bundled asset becomes the source.
                String pkgFileName = AppEnvironment.getInstance().getPackageFilePath();
                String md5 = null;
                if (null != pkgFileName) {
                    ZipFile file = new ZipFile(pkgFileName);
                    zipFile = file;
                    String filePath = "libmobilesafe360_clear-jni-3.4.so";
                    ZipEntry entry = file.getEntry(filePath);
                    if (null != entry) {
                        // Reading the digest uses up this stream, so a second stream is opened on
                        // the same entry for the copy.
                        InputStream tmp = file.getInputStream(entry);
                        md5 = AssetCopier.getMd5(tmp);
                        tmp.close();
                        inputStream = file.getInputStream(entry);
                    }
                }

                // An existing copy is kept only when both digests are non-null and equal, ignoring
                // case; any null digest or mismatch deletes and rewrites it.
                if (library.exists()) {
                    String md5Local = AssetCopier.getFileMd5(fileName);
                    if (null != inputStream) {
                        // check md5
                        if (md5Local == null || md5 == null || !md5Local.equalsIgnoreCase(md5)) {
                            library.delete();
                            AssetCopier.copyToFile(inputStream, library);
                            library = new File(fileName);
                        }
                    } else {
                        InputStream is = context.getAssets().open("libmobilesafe360_clear-jni-3.4.so");
                        String md52 = AssetCopier.getMd5(is);
                        is.close();
                        if (md5Local == null || md52 == null || !md5Local.equalsIgnoreCase(md52)) {
                            library.delete();
                            AssetCopier.extractToFile(context, "libmobilesafe360_clear-jni-3.4.so", library);
                            library = new File(fileName);
                        }
                    }
                }
                else {
                    if (null != inputStream) {
                        AssetCopier.copyToFile(inputStream, library);
                    } else {
                        AssetCopier.extractToFile(context, "libmobilesafe360_clear-jni-3.4.so", library);
                    }
                }

                // The library is loaded only if the file exists after the copy; otherwise loaded
                // stays false and the method still returns normally.
                if (library.exists()) {
                    System.load(fileName);
                    loaded = true;
                }
                // Runs on every path that reaches this line, whether or not the load happened.
                deleteOldLibraries(context);
            } catch (Throwable e) {
                // This catches any Throwable, including an UnsatisfiedLinkError from System.load,
                // and deletes the copied file so a corrupt copy is not reused.
                loaded = false;
                if (null != library && library.exists()) {
                    library.delete();
                }
            } finally {
                if(lock != null) {
                    lock.unlock();
                }
                // Closing the package archive also closes the entry stream taken from it.
                if(zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable e) {
            // Handles failures that occur before the inner try starts, such as a null context.
            loaded = false;
            if (null != library && library.exists()) {
                library.delete();
            }
        }
        return loaded;
    }

    /**
     * Deletes each of the thirteen listed library files that exists in the files directory. The
     * name of the library just loaded is not on the list, so that file is left in place.
     */
    private static void deleteOldLibraries(Context context) {
        String dataDir = context.getFilesDir().getAbsolutePath();
        String[] oldLibNames = {
            "libmobilesafe360_clear-jni-1.1.so", "libmobilesafe360_clear-jni-1.2.so",
            "libmobilesafe360_clear-jni-1.3.so", "libmobilesafe360_clear-jni-1.4.so",
            "libmobilesafe360_clear-jni-1.5.so", "libmobilesafe360_clear-jni-1.6.so",
            "libmobilesafe360_clear-jni-2.0.so", "libmobilesafe360_clear-jni-2.1.so",
            "libmobilesafe360_clear-jni-2.2.so", "libmobilesafe360_clear-jni-3.0.so",
            "libmobilesafe360_clear-jni-3.1.so", "libmobilesafe360_clear-jni-3.2.so",
            "libmobilesafe360_clear-jni-3.3.so"
        };
        for (String name : oldLibNames) {
            File f = new File(dataDir + File.separator + name);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * x is 1 to 31, and y is 1 or 2 because Math.round(Math.random()) gives 0 or 1. z is
     * (x+y)/2+1, and n is 3 or 4. For example, x=5 and y=1 give z=4 and n=4, and 625+1=626 is not
     * 256. No positive integers satisfy the equality for n of 3 or more. The powers stay below
     * 2^53, so Math.pow computes them exactly and the check cannot pass by rounding.
     */
    private static boolean runMathCheck() {
        long x = Math.abs(System.currentTimeMillis()) % 31 + 1;
        long y = Math.abs(Math.round(Math.random())) % 37 + 1;
        long z = (x + y) / 2 + 1;
        long n = x % 2 + 3;
        return Math.pow(x, n) + Math.pow(y, n) == Math.pow(z, n);
    }
}
