/*
 * Enumerates and describes the rows a content resolver returns for a content URI. open runs the
 * query, keeps the cursor and caches column indexes. getFirst and then repeated getNext move that
 * cursor and return a child URI built from each row id. The size, date, data and thumbnail getters
 * read whichever row the cursor is on, so they belong after a move; after close they return 0 or
 * null.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

class ContentFileStat {
	Uri		mUri;
	String	mPath;
	Cursor	mCursor;
	long	mCurId;
	int		mColumnID;
	int		mColumnDisplayName;
	int		mColumnData;
	int		mColumnSize;
	int		mColumnAdded;
	int		mColumnModified;

	public static ContentFileStat open(String path) {
		ContentFileStat stat = new ContentFileStat();
		stat.mPath = path;
		stat.mUri = Uri.parse(stat.mPath);
		// A null projection returns every column; a null cursor makes open return null instead of
		// a half-built object.
		stat.mCursor = App.sActivity.getContentResolver().query(stat.mUri, null, null, null, null);
		
		if (null != stat.mCursor) {
			stat.mColumnID = stat.mCursor.getColumnIndex(MediaStore.MediaColumns._ID);
			stat.mColumnDisplayName = stat.mCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			stat.mColumnData = stat.mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			stat.mColumnSize = stat.mCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			stat.mColumnAdded = stat.mCursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
			stat.mColumnModified = stat.mCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
		} else {
			stat = null;
		}
		
		return stat;
	}
	
	public void close() {
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
		}
	}

	public String getFirst() {
		if(null != mCursor)
		{
			// An empty result closes the cursor and returns the URI with a "." segment appended,
			// so later getNext calls return null.
			if (0 >= mCursor.getCount()) {
				close();
				return Uri.withAppendedPath(mUri, ".").toString();
			}
			if (mCursor.moveToFirst())
			{
				mCurId = mCursor.getLong(mColumnID);
				String curId = Long.toString(mCurId);
				// A row whose id equals the URI's last segment yields null: for a URI ending in 42
				// and a row id of 42, no child URI is returned.
				if (mUri.getLastPathSegment().compareTo(curId) != 0)
					return Uri.withAppendedPath(mUri, curId).toString();
			}
		}
		return null;
	}
	
	public String getNext() {
		if(null != mCursor && mCursor.moveToNext())
		{
			mCurId = mCursor.getLong(mColumnID);
			String curId = Long.toString(mCurId);
			if (mUri.getLastPathSegment().compareTo(curId) != 0)
				return Uri.withAppendedPath(mUri, curId).toString();
		}
		return null;
	}
	
	public long getSize() {
		return (null != mCursor) ? mCursor.getLong(mColumnSize) : 0;
	}

	public long getCreatedDate() {
		return (null != mCursor) ? mCursor.getLong(mColumnAdded) : 0;
	}
	
	public long getModifiedDate() {
		return (null != mCursor) ? mCursor.getLong(mColumnModified) : 0;
	}

	public String getData() {
		return (null != mCursor) ? mCursor.getString(mColumnData) : null;
	}
	
	public Bitmap getThumbnail() {
		Bitmap thumbnail = null;
		// The thumbnail kind follows the path prefix and uses the id of the last row moved to; any
		// other path gives null.
		if (mPath.startsWith(Utils.sImageLibPath)) {
			thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
					App.sActivity.getContentResolver(), 
					mCurId, 
					MediaStore.Images.Thumbnails.MINI_KIND, 
					null);
		} else if (mPath.startsWith(Utils.sVideoLibPath)) {
			thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
					App.sActivity.getContentResolver(), 
					mCurId, 
					MediaStore.Video.Thumbnails.MINI_KIND, 
					null);
		}
		
		return thumbnail;
	}
}
