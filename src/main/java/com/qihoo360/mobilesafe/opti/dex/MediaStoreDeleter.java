/*
 * Removes a file or empty directory by deleting its row from the media provider's external files
 * table rather than through File.delete. A missing path counts as success, and a non-empty
 * directory counts as failure with nothing done. Otherwise success is judged only by whether the
 * path is gone afterwards.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class MediaStoreDeleter
{
    private ContentResolver resolver;
    private Uri externalUri;
    private Uri insertUri;

    public MediaStoreDeleter(ContentResolver resolver) {
        this.resolver = resolver;
        this.externalUri = MediaStore.Files.getContentUri("external");
        this.insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
    
    public boolean deleteFile(final File file) throws IOException {
        boolean deleted = false;
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            final String[] sffx = file.list();
            if (sffx != null && sffx.length > 0) {
                return deleted;
            }
        }
        final String filePath = file.getAbsolutePath();
        final String[] token = { filePath };
        this.resolver.delete(this.externalUri, "_data=?", token);
        // When the first delete leaves the file in place, a row for the path is inserted into the
        // images table so that the second delete through the files URI has a row to match.
        if (file.exists()) {
            final ContentValues values = new ContentValues();
            values.put("_data", filePath);
            this.resolver.insert(this.insertUri, values);
            this.resolver.delete(this.externalUri, "_data=?", token);
        }
        if (!file.exists()) {
            deleted = true;
        }
        return deleted;
    }
}
