/*
 * Creates the SQLite schema for PublisherStore, in a file named from a SHA-1 of the API key so
 * that each key gets its own database.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybeto.sdk.common.util.Utils;

/**
 * SQLite database of the publisher's state, one per API key: the last configuration, the offers
 * pending install and the rewarding clicks.
 */
public class PublisherDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Any schema change needs this raised, together with work in onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_CONFIG = "config";
    static final String TABLE_PENDING_INSTALLS = "pending_installs";
    static final String TABLE_REWARDING_CLICKS = "rewarding_clicks";

    public PublisherDatabaseHelper(Context context, String apiKey) {
        super(context, "publisher_" + Utils.encodeToSha1(apiKey) + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table holds no key; PublisherStore keeps it at one row by deleting before each
        // insert.
        db.execSQL("CREATE TABLE " + TABLE_CONFIG + " (json TEXT NOT NULL, fetched INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_PENDING_INSTALLS + " (app_id TEXT PRIMARY KEY)");
        // The composite key allows one row per app and type, so a new click of the same type
        // replaces the old one.
        db.execSQL("CREATE TABLE " + TABLE_REWARDING_CLICKS + " (app_id TEXT NOT NULL, type TEXT NOT NULL, "
                + "click_time INTEGER NOT NULL, PRIMARY KEY (app_id, type))");
    }

    /**
     * With version 1 only, this never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }
}
