package com.belrebex.framework;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the files the app shares (e-mail attachments, shared content) to other apps as content:// URIs, which
 * Android requires in place of file:// URIs; the URI's path is the file's path, readable only where granted, and its
 * "name" parameter the name the file is shown under.
 */
public class SharedFileProvider extends ContentProvider
{
    public static Uri uriFor(Context context, File file, String name)
    {
        // The authority is the package name plus ".files" and must match the provider's declared
        // authority, or the URI resolves to no provider. The absolute path becomes the URI path.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files").path(file.getAbsolutePath())
            .appendQueryParameter("name", name).build();
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // The requested mode is ignored, so every caller, including one asking to write, gets a
        // read-only descriptor.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // Returns one row with the display name from the "name" parameter and the file's size. The
        // projection and selection are ignored, and a missing file reports size 0.
        cursor.addRow(new Object[] {uri.getQueryParameter("name"), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported, so the receiving app has to work out the type itself.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Nothing can be inserted, deleted or updated through this provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
