/*
 * Wraps SQLiteOpenHelper so that two SQL statements passed in by the caller define the schema: a
 * new database runs sqlCreate, and a version increase runs sqlDelete and then sqlCreate, which
 * discards stored rows.
 */
package com.alvenor.awards.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseSQLiteOpenHelper extends SQLiteOpenHelper {
    String sqlCreate;
    String sqlDelete;

    public BaseSQLiteOpenHelper(Context context, String name, int version, String sqlCreate, String sqlDelete) {
        // A null factory means the default cursor is used.
        super(context, name, null, version);
        this.sqlCreate = sqlCreate;
        this.sqlDelete = sqlDelete;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(sqlDelete);
        onCreate(db);
    }
}
