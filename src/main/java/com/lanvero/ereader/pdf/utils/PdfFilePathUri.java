/*
 * Resolves a Uri to a file system path: file-scheme uris give their path directly, and any other
 * scheme is looked up through the content resolver's MediaStore DATA column.
 */
package com.lanvero.ereader.pdf.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PdfFilePathUri {
    public static String retrieve(ContentResolver mContentResolver, Uri uri) {
        String scheme = uri.getScheme();
        String mFileName = null;
        if (scheme.equals("file")) {
            mFileName = uri.getPath();
        } else {
            Cursor mCursor = mContentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null);
            // Only the first row is read; an empty result closes the cursor and throws instead of
            // returning a path.
            if (mCursor.moveToFirst()) {
                mFileName = mCursor.getString(0);
                mCursor.close();
            } else {
                mCursor.close();
                throw new RuntimeException("Can't retrieve path from uri: " + uri.toString());
            }
        }
        return mFileName;
    }
}
