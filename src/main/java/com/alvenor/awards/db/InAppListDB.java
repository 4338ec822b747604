/*
 * Keeps a local SQLite record of in-app purchases so each one can be reported to two separate
 * destinations and checked off for each on its own. insert stores a row keyed by order ID with its
 * three 0/1 flags cleared. selectForServer returns one user's rows whose IS_PROCESSED is 0, and
 * selectForGoogle returns every user's rows whose IS_PROCESSED_FOR_GOOGLE is 0. The update methods
 * set those flags by order ID once a caller has handled a row. Each method opens a database from
 * the shared helper and closes it in finally, so no connection outlives a call.
 */
package com.alvenor.awards.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class InAppListDB {
	private static final String DB_NAME = "InAppList.db";
	private static final int CURRENT_VERSION = 1;
	private static final String TABLE_NAME = "InAppList";

	private static final String COL_ORDER_ID = "ORDER_ID";
	private static final String COL_USER_CODE = "USER_CODE";
	private static final String COL_SKU = "SKU";
	private static final String COL_TOKEN = "TOKEN";
	private static final String COL_IS_PROCESSED = "IS_PROCESSED";
	private static final String COL_IS_FAKE = "IS_FAKE";
	private static final String COL_IS_PROCESSED_FOR_GOOGLE = "IS_PROCESSED_FOR_GOOGLE";
	private static final String COL_CREATE_DATE = "CREATE_DATE"; 

	/**
	 * ORDER_ID is the primary key, so a second insert for the same order fails rather than
	 * replacing the row. The flag columns have no default; insert is what sets them to 0.
	 */
	private static final String SQL_CREATE = "CREATE TABLE "
			+ TABLE_NAME + " (" + COL_ORDER_ID + " TEXT PRIMARY KEY, "
			+ COL_USER_CODE + " TEXT NOT NULL, "
			+ COL_SKU + " TEXT NOT NULL, " 
			+ COL_TOKEN + " TEXT NOT NULL, " 
			+ COL_IS_PROCESSED + " INTEGER, " 
			+ COL_IS_FAKE + " INTEGER, " 
			+ COL_IS_PROCESSED_FOR_GOOGLE + " INTEGER, " 
			+ COL_CREATE_DATE + " TEXT );"; 

	private static final String SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	private BaseSQLiteOpenHelper mDbHelper = null;

	public InAppListDB(Context context) {
		mDbHelper = new BaseSQLiteOpenHelper(context, DB_NAME, CURRENT_VERSION, SQL_CREATE, SQL_DELETE);
	}

	/**
	 * Returns true only when a row was written. It returns false for a null helper, an empty or
	 * null order ID, SKU or token, a duplicate order ID, or any exception. userCode is not checked
	 * here, but the NOT NULL column makes a null user code fail the insert.
	 */
	public boolean insert(String userCode, String orderId, String sku, String token) {
		if(mDbHelper == null) {
			return false;
		}
		if(orderId == null || "".equals(orderId)) {
			return false; 
		}
		if(sku == null || "".equals(sku)) {
			return false;
		}
		if(token == null || "".equals(token)) {
			return false;
		}
		SQLiteDatabase sqLiteDatabase = null; 

		try{
			sqLiteDatabase = mDbHelper.getWritableDatabase();

			Date today = new Date();

			// The timestamp is stored in UTC, not device time: a purchase at 18:05:00 in a UTC+2
			// zone is saved with time 16:05:00.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String createDate = dateFormat.format(today);

			ContentValues cv = new ContentValues();
			cv.put(COL_ORDER_ID, orderId);
			cv.put(COL_USER_CODE, userCode);
			cv.put(COL_SKU, sku);
			cv.put(COL_TOKEN, token);
			// With every flag at 0, a new row shows up in both selectForServer and selectForGoogle
			// until the matching update runs.
			cv.put(COL_IS_PROCESSED, 0);
			cv.put(COL_IS_FAKE, 0);
			cv.put(COL_IS_PROCESSED_FOR_GOOGLE, 0);
			cv.put(COL_CREATE_DATE, createDate);

			long insertId = sqLiteDatabase.insert(TABLE_NAME, null, cv);
			// SQLiteDatabase.insert reports failure, such as a primary-key or NOT NULL conflict,
			// as -1 rather than throwing.
			if(insertId == -1) {
				return false;
			}
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return false;
	}

	/**
	 * Returns the number of rows changed: 1 when the order exists, 0 when no row has that ID, and
	 * -1 for bad input or an exception. It only affects selectForServer.
	 */
	public int updateIsProcessed(String orderId) {
		if(mDbHelper == null) {
			return -1;
		}
		if(orderId == null || "".equals(orderId)) {
			return -1; 
		}
		SQLiteDatabase sqLiteDatabase = null; 
		try{
			sqLiteDatabase = mDbHelper.getWritableDatabase();
			String where = COL_ORDER_ID + " = ?";
			String[] args = new String[] { orderId };

			ContentValues cv = new ContentValues();
			cv.put(COL_IS_PROCESSED, 1);

			int updateCount = sqLiteDatabase.update(TABLE_NAME, cv, where, args);

			return updateCount;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return -1;
	}

	/**
	 * Sets IS_PROCESSED as well, so a fake order also drops out of selectForServer.
	 * IS_PROCESSED_FOR_GOOGLE is left as is, so the row still appears in selectForGoogle.
	 */
	public int updateIsFake(String orderId) {
		if(mDbHelper == null) {
			return -1;
		}
		if(orderId == null || "".equals(orderId)) {
			return -1; 
		}
		SQLiteDatabase sqLiteDatabase = null; 
		try{
			sqLiteDatabase = mDbHelper.getWritableDatabase();
			String where = COL_ORDER_ID + " = ?";
			String[] args = new String[] { orderId };

			ContentValues cv = new ContentValues();
			cv.put(COL_IS_PROCESSED, 1);
			cv.put(COL_IS_FAKE, 1);

			int updateCount = sqLiteDatabase.update(TABLE_NAME, cv, where, args);

			return updateCount;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return -1;
	}

	/**
	 * Only removes the row from selectForGoogle. Its IS_PROCESSED state is untouched.
	 */
	public int updateIsProcessedForGoogle(String orderId) {
		if(mDbHelper == null) {
			return -1;
		}
		if(orderId == null || "".equals(orderId)) {
			return -1; 
		}
		SQLiteDatabase sqLiteDatabase = null; 
		try{
			sqLiteDatabase = mDbHelper.getWritableDatabase();
			String where = COL_ORDER_ID + " = ?";
			String[] args = new String[] { orderId };

			ContentValues cv = new ContentValues();
			cv.put(COL_IS_PROCESSED_FOR_GOOGLE, 1);

			int updateCount = sqLiteDatabase.update(TABLE_NAME, cv, where, args);

			return updateCount;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return -1;
	}

	/**
	 * Returns an empty list when nothing matches. It returns null for a null helper, an empty or
	 * null user code, or an exception, so callers must tell these two results apart.
	 */
	public ArrayList<InAppDbInfo> selectForServer(String userCode) {
		if(mDbHelper == null) {
			return null;
		}
		if(userCode == null || "".equals(userCode)) {
			return null;
		}

		SQLiteDatabase sqLiteDatabase = null;
		Cursor cursor = null; 

		try{
			sqLiteDatabase = mDbHelper.getReadableDatabase();
			String[] columns = new String[] { COL_ORDER_ID, COL_USER_CODE, COL_SKU, COL_TOKEN, COL_CREATE_DATE };
			// The user code is bound as an argument rather than concatenated into the SQL string.
			String selection = COL_IS_PROCESSED + " = 0 AND "+ COL_USER_CODE + " = ?";
			String[] selectionArgs = new String[] { userCode };

			String orderId, sku, token, createDate;

			ArrayList<InAppDbInfo> inAppDbInfos = new ArrayList<InAppDbInfo>();
			cursor = sqLiteDatabase.query(
					TABLE_NAME,
					columns, 
					selection, 
					selectionArgs, 
					null, 
					null, 
					null);
			// moveToFirst is false on an empty result, which would otherwise make the do-while
			// read a row that isn't there.
			if(!cursor.moveToFirst()){
				return inAppDbInfos;
			}  
			do {
				orderId = cursor.getString(cursor.getColumnIndex(COL_ORDER_ID));
				// Overwrites the parameter with the row's value. The two are the same, because the
				// query filtered on it.
				userCode = cursor.getString(cursor.getColumnIndex(COL_USER_CODE));
				sku = cursor.getString(cursor.getColumnIndex(COL_SKU));
				token = cursor.getString(cursor.getColumnIndex(COL_TOKEN));
				createDate = cursor.getString(cursor.getColumnIndex(COL_CREATE_DATE));
				inAppDbInfos.add(new InAppDbInfo(userCode, orderId, sku, token, createDate));
			} while(cursor.moveToNext());

			return inAppDbInfos;			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed before its database, on both the normal path and the exception
			// path.
			if(cursor != null) {
				cursor.close();
			}

			if(sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return null;
	}

	/**
	 * Has no user filter and ignores IS_PROCESSED, so a row already processed for the server can
	 * still be pending here.
	 */
	public ArrayList<InAppDbInfo> selectForGoogle() {
		if(mDbHelper == null) {
			return null;
		}

		SQLiteDatabase sqLiteDatabase = null;
		Cursor cursor = null; 

		try{
			sqLiteDatabase = mDbHelper.getReadableDatabase();
			String[] columns = new String[] { COL_ORDER_ID, COL_USER_CODE, COL_SKU, COL_TOKEN, COL_CREATE_DATE };
			String selection = COL_IS_PROCESSED_FOR_GOOGLE + " = 0";

			String orderId, userCode, sku, token, createDate;

			ArrayList<InAppDbInfo> inAppDbInfos = new ArrayList<InAppDbInfo>();
			cursor = sqLiteDatabase.query(
					TABLE_NAME,
					columns, 
					selection, 
					null, 
					null, 
					null, 
					null);
			if(!cursor.moveToFirst()){
				return inAppDbInfos;
			}  
			do {
				orderId = cursor.getString(cursor.getColumnIndex(COL_ORDER_ID));
				userCode = cursor.getString(cursor.getColumnIndex(COL_USER_CODE));
				sku = cursor.getString(cursor.getColumnIndex(COL_SKU));
				token = cursor.getString(cursor.getColumnIndex(COL_TOKEN));
				createDate = cursor.getString(cursor.getColumnIndex(COL_CREATE_DATE));
				inAppDbInfos.add(new InAppDbInfo(userCode, orderId, sku, token, createDate));
			} while(cursor.moveToNext());

			return inAppDbInfos;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}

			if(sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return null;
	}
}
