package com.qihoo360.mobilesafe.opti.dex;

import java.io.File;
import java.util.Locale;

/**
 * The media class of a file by its extension: 0 image, 1 audio, 2 video, -1 other.
 */
public class ExtensionType {
    private static final String[][] EXTENSIONS = {
            {"jpg", "jpeg", "png", "gif", "bmp", "webp"},
            {"mp3", "wav", "amr", "aac", "ogg", "flac", "m4a", "wma"},
            {"mp4", "3gp", "avi", "mkv", "rmvb", "flv", "wmv", "mov"}
    };

    public static int classify(String fileName) {
        // A name without a dot gives lastIndexOf -1, so the whole name is taken as the extension.
        // For example, "Photo.JPG" gives "jpg", which is class 0.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        for (int i = 0; i < EXTENSIONS.length; i++) {
            for (String known : EXTENSIONS[i]) {
                if (known.equals(ext)) {
                    // The row index of EXTENSIONS is the class returned.
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True for the user's media, which a clear keeps unless forced.
     */
    public static boolean isExcludedType(File file) {
        return classify(file.getName()) >= 0;
    }
}
