/*
 * Turns a Uri picked by the user into a file-system path. File URIs give their path directly,
 * document URIs from three known providers are mapped through their document id, and other content
 * URIs are queried for the _data column. Anything else yields null.
 */
package com.alvenor.awards.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

public class RealPathUtil {

	private static final String TAG = "RealPathUtil";

	private static final String COLUMN_DATA = MediaStore.MediaColumns.DATA; // "_data"

	/**
	 * 선택한 파일의 Uri(content:// 또는 file://)를 파일 시스템 경로로 바꾼다. 알 수 없으면 null.
	 */
	public static String getRealPath(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}

		String scheme = uri.getScheme();

		if ("file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}

		// Checked before the content scheme because document URIs are content URIs too, but their
		// id needs decoding first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			return getDocumentPath(context, uri);
		}

		if ("content".equalsIgnoreCase(scheme)) {
			return queryDataColumn(context, uri, null, null);
		}

		return null;
	}

	private static String getDocumentPath(Context context, Uri uri) {
		String authority = uri.getAuthority();
		String docId = DocumentsContract.getDocumentId(uri);

		if ("com.android.externalstorage.documents".equals(authority)) {
			// "primary:DCIM/a.jpg"
			String[] split = docId.split(":", 2);
			// The limit of 2 keeps later colons inside the path. "primary:DCIM/a.jpg" gives the
			// external storage directory + "/DCIM/a.jpg"; non-primary volumes yield null.
			if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			return null;
		}

		if ("com.android.providers.downloads.documents".equals(authority)) {
			// "raw:/storage/emulated/0/Download/a.jpg" 또는 숫자 id
			if (docId.startsWith("raw:")) {
				return docId.substring("raw:".length());
			}
			try {
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return queryDataColumn(context, contentUri, null, null);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		if ("com.android.providers.media.documents".equals(authority)) {
			// "image:123"
			String[] split = docId.split(":", 2);
			if (split.length != 2) {
				return null;
			}
			Uri contentUri;
			if ("image".equals(split[0])) {
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if ("video".equals(split[0])) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if ("audio".equals(split[0])) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				return null;
			}
			// The id goes in as a bound argument, so "image:123" selects _id=123 in the images
			// table.
			return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] {split[1]});
		}

		return null;
	}

	/**
	 * Reads the data column of the first matching row. A null cursor, no rows, a missing column or
	 * any exception gives null, and the finally block closes the cursor in every case.
	 */
	private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {COLUMN_DATA}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(COLUMN_DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "queryDataColumn : " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
