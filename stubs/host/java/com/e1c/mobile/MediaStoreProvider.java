// Stand-in for the host's media store (content://media/<volume>/<images|video>/media[/<id>]): rows in memory, a row's thumbnail is its picture file.
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider
{
SQLiteDatabase mDb;

@Override
public boolean onCreate()
{
    mDb = SQLiteDatabase.create(null);
    for (String aTable : new String[] {"external_images", "external_video", "internal_images", "internal_video"})
        mDb.execSQL("CREATE TABLE " + aTable + " (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER)");
    return true;
}

@Override
public Cursor query(Uri aUri, String[] aColumns, String aSelection, String[] aArgs, String aOrder)
{
    List<String> aPath = aUri.getPathSegments();
    boolean aFile = aPath.size() > 3;
    // The caller's selection, arguments and order are ignored, so rows always come sorted by _id.
    return mDb.query(aPath.get(0) + "_" + aPath.get(1), aColumns, aFile ? "_id = ?" : null, aFile ? new String[] {aPath.get(3)} : null, null, null, "_id");
}

@Override
public Uri insert(Uri aUri, ContentValues aValues)
{
    List<String> aPath = aUri.getPathSegments();
    return ContentUris.withAppendedId(aUri, mDb.insert(aPath.get(0) + "_" + aPath.get(1), null, aValues));
}

@Override
public AssetFileDescriptor openTypedAssetFile(Uri aUri, String aMimeType, Bundle aOpts) throws FileNotFoundException
{
    try (Cursor aRow = query(aUri, new String[] {"_data"}, null, null, null))
    {
        if (!aRow.moveToFirst())
            throw new FileNotFoundException(aUri.toString());
        File aFile = new File(aRow.getString(0));
        return new AssetFileDescriptor(ParcelFileDescriptor.open(aFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}

/**
 * getType gives null, and update and delete change nothing and report 0 rows, unlike the
 * platform's media store.
 */
@Override
public String getType(Uri aUri)
{
    return null;
}

@Override
public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aArgs)
{
    return 0;
}

@Override
public int delete(Uri aUri, String aSelection, String[] aArgs)
{
    return 0;
}
}
