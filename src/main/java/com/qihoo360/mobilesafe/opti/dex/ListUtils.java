package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Line files and path lists.
 */
public class ListUtils {
    /**
     * The lines of a file, or null when it can't be read.
     */
    public static List<String> readLines(String file) {
        try {
            // A missing file raises FileNotFoundException, an IOException, so it also gives null.
            return AssetCopier.readLines(new FileReader(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeLines(String file, List<String> lines) {
        try {
            FileWriter writer = new FileWriter(file);
            try {
                // Every line, the last one included, ends with "\n".
                for (String line : lines) {
                    writer.write(line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
        }
    }

    public static void save(Context context, List<String> lines, String fileName) {
        writeLines(new File(context.getFilesDir(), fileName).getAbsolutePath(), lines);
    }

    /**
     * True when the path is one of the folders or lies under one.
     */
    public static boolean matchesAny(List<String> folders, String path) {
        for (String folder : folders) {
            // The added "/" keeps "/a/bc" from matching the folder "/a/b".
            if (path.equals(folder) || path.startsWith(folder + "/")) {
                return true;
            }
        }
        return false;
    }
}
