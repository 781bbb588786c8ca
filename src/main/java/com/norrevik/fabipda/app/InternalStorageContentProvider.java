/*
 * Serves a single private image file, tem_posmobile.jpg in the app's files directory, through a
 * content URI whose authority is the package name. onCreate sets that URI and creates the empty
 * file if it is absent. openFile opens the file for read-write no matter which URI is asked for,
 * and getType maps .jpg and .jpeg endings to image/jpeg. Query and insert return null, and update
 * and delete report zero rows.
 */
package com.norrevik.fabipda.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class InternalStorageContentProvider extends ContentProvider {

    /**
     * The authority is the package name, read from the App instance when this class is loaded,
     * or from the provider's context in onCreate when the App instance is not yet available.
     */
    public static Uri contentUri = App.getInstance() != null
            ? Uri.parse("content://" + App.getInstance().getPackageName() + "/") : null;
    private static final HashMap<String, String> mimeTypes = new HashMap<>();

    static {
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".jpeg", "image/jpeg");

    }

    /**
     * Deletes are not supported; it always reports zero rows.
     */
    @Override
    public int delete(Uri uri, String s, String[] as) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.toString();
        for (String extension : mimeTypes.keySet()) {
            if (path.endsWith(extension)) {
                return mimeTypes.get(extension);
            }
        }
        return null;
    }


    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        try {
            // Replaces the static value with one built from this provider's own context, which
            // covers the case where App had no instance when the class was loaded.
            contentUri = Uri.parse("content://" + getContext().getPackageName() + "/");
            File privateFile = new File(getContext().getFilesDir(), "tem_posmobile.jpg");
            // no need to do something about an existing file.
            if (!privateFile.exists()) {
                // Creating the empty file up front lets openFile succeed on its first call.
                // Observers of the root URI are notified only when the file was just created.
                privateFile.createNewFile();

                getContext().getContentResolver().
                        notifyChange(contentUri, null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String s)
            throws FileNotFoundException {

        // The URI only feeds the exception message; every request maps to the same file.
        File privateFile = new File(getContext().getFilesDir(), "tem_posmobile.jpg");
        if (privateFile.exists()) {
            return ParcelFileDescriptor.open(privateFile,
                    ParcelFileDescriptor.MODE_READ_WRITE);
        } else {
            throw new FileNotFoundException(uri.getPath());
        }
    }

    /**
     * No rows are exposed, so every query returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s,
                      String[] as) {

        return 0;
    }
}
