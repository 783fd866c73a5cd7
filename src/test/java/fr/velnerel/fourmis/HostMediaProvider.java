package fr.velnerel.fourmis;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host device's media provider, kept to the file scan that Android runs when an app below
 * SDK 30 hands a file:// output to the camera: scan_file gives the file a content uri, through
 * which the camera app writes the picture.
 */
public class HostMediaProvider extends ContentProvider {

    /**
     * Scanned files in scan order. The file at index i answers the uri with id i + 1.
     */
    private final List<File> mFiles = new ArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method falls back to ContentProvider's default call.
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        mFiles.add(new File(arg));
        Bundle out = new Bundle();
        // Ids start at 1: the first scan gets id 1, so openFile subtracts one to index the list.
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mFiles.size()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id with no scan behind it makes the list throw IndexOutOfBoundsException, not
        // FileNotFoundException.
        return ParcelFileDescriptor.open(mFiles.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only scan_file and openFile are served. The other provider operations return null or 0.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
