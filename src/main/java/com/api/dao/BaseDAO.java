package com.api.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.api.model.MerchantType;
import com.api.network.HttpConnector;

import java.util.List;

/**
 * Base of every DAO: the shared connector, the shared database helper and the base URL that
 * requests are built on.
 */
public abstract class BaseDAO {

    protected final HttpConnector connector;
    protected final SQLiteOpenHelper mOpenHelper;
    /**
     * Not final: setBaseUrl can change it after construction.
     */
    protected String baseUrl;

    public BaseDAO(HttpConnector connector, SQLiteOpenHelper mOpenHelper, String baseUrl) {
        this.connector = connector;
        this.mOpenHelper = mOpenHelper;
        this.baseUrl = baseUrl;
    }

    /**
     * Requests built after this call use the new URL.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String orderBy) {
        return mOpenHelper.getReadableDatabase().query(table, columns, selection, selectionArgs,
                null, null, orderBy);
    }

    /**
     * Throws SQLiteConstraintException when the row conflicts with one already stored.
     */
    protected long insert(String table, ContentValues values) {
        return mOpenHelper.getWritableDatabase().insertOrThrow(table, null, values);
    }

    protected int update(String table, ContentValues values, String where, String[] args) {
        return mOpenHelper.getWritableDatabase().update(table, values, where, args);
    }

    protected int delete(String table, String where, String[] args) {
        return mOpenHelper.getWritableDatabase().delete(table, where, args);
    }

    /**
     * Rewrites the table with exactly the given rows, in list order, so that they are read back in
     * that order. On a conflict nothing changes and SQLiteConstraintException is thrown.
     */
    protected void bulkInsert(String table, List<MerchantType> list) {
        // Deleting and inserting share one transaction, so a failed insert leaves the old rows in
        // place instead of a part-emptied table.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // An empty list leaves the table empty.
            db.delete(table, null, null);
            for (MerchantType row : list) {
                db.insertOrThrow(table, null, row.getDbContentValues());
            }
            // Reached only when every insert succeeded; otherwise endTransaction rolls everything
            // back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
