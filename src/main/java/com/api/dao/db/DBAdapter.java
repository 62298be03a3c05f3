/*
 * Creates the schema of the three cache tables when the database is first made. When the version
 * in NetworkConstant changes and SQLite calls onUpgrade, it drops them and builds them again, so
 * every cached row is lost.
 */
package com.api.dao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.api.utils.NetworkConstant;

/**
 * The library's local store: the current user, the cart's items and the merchant types.
 */
public class DBAdapter {

    /**
     * Must name every table that onCreate makes. onCreate uses plain CREATE TABLE, so a table left
     * out here would still exist and make the recreate fail.
     */
    private static final String[] TABLES = {"user", "orderItem", "merchantType"};

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, NetworkConstant.DATABASE_NAME, null, NetworkConstant.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, firstName TEXT, lastName TEXT,"
                    + " mobilePhone TEXT, email TEXT, street TEXT, number TEXT, postCode TEXT,"
                    + " city TEXT)");
            db.execSQL("CREATE TABLE orderItem (id INTEGER PRIMARY KEY, productId TEXT,"
                    + " quantity INTEGER)");
            // The id is a TEXT primary key, so a second row with the same id fails through
            // BaseDAO's insertOrThrow.
            db.execSQL("CREATE TABLE merchantType (id TEXT PRIMARY KEY, type TEXT, name TEXT,"
                    + " displayOrder INTEGER, active INTEGER, userOrder INTEGER)");
        }

        /**
         * The tables only cache server data, so an upgrade starts them anew.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }
}
