// Stand-in for AppUpdate's file provider: lets the system installer read a downloaded APK from the app's cache dir.
package com.azhon.appupdate.config;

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

public class AppDownloadFileProvider extends ContentProvider {
    public static final String APK_TYPE = "application/vnd.android.package-archive";

    public static Uri uriFor(Context context, File apk) {
        return Uri.parse("content://" + context.getPackageName() + ".appupdate.fileprovider/" + Uri.encode(apk.getName()));
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports the APK type here, whereas androidx FileProvider, which AppUpdate's
        // provider extends, derives the type from the file extension.
        return APK_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deleting is refused in this stub, whereas FileProvider deletes the file behind the uri.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
