/*
 * Reads and writes the publisher's tables through a PublisherDatabaseHelper, each call opening the
 * database through the helper. Configuration and pending installs are replaced as a whole inside a
 * transaction, so a failed write leaves the previous contents. Rewarding clicks are kept per app
 * and RewardingClickType, with time in milliseconds, and are removed per type by app ID.
 */
package com.cybeto.sdk.publisher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the publisher's state in its database: the configuration, the offers pending install and
 * the rewarding clicks by type.
 */
public class PublisherStore {

    /**
     * Rewarding clicks paid by the publisher itself, or by the rewarding service.
     */
    public enum RewardingClickType {
        COMMON,
        SVC
    }

    /**
     * Supplies every database handle, and the table names come from its constants.
     */
    private final PublisherDatabaseHelper helper;

    public PublisherStore(PublisherDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Replaces the stored configuration; now is kept as its fetch time.
     */
    public void saveConfig(JSONObject json) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("json", json.toString());
        // The fetch time is taken at saving, not from the configuration itself.
        values.put("fetched", System.currentTimeMillis());
        db.beginTransaction();
        try {
            // Deleting and inserting in one transaction keeps the table at one row. If the insert
            // throws, endTransaction rolls back the delete.
            db.delete(PublisherDatabaseHelper.TABLE_CONFIG, null, null);
            db.insertOrThrow(PublisherDatabaseHelper.TABLE_CONFIG, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the stored configuration JSON and its fetch time, or null when none is stored
     */
    public Pair<JSONObject, Long> loadConfig() throws JSONException {
        // Reads whatever the first row is; saveConfig keeps only one.
        Cursor cursor = helper.getReadableDatabase().query(PublisherDatabaseHelper.TABLE_CONFIG,
                new String[] {"json", "fetched"}, null, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A stored text that is not valid JSON throws JSONException here.
            return new Pair<JSONObject, Long>(new JSONObject(cursor.getString(0)), cursor.getLong(1));
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the whole set in one transaction. A duplicate app ID breaks the primary key, makes
     * insertOrThrow throw, and rolls back to the old set; an empty collection just clears the
     * table.
     */
    public void savePendingInstallAppIds(Collection<String> appIds) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(PublisherDatabaseHelper.TABLE_PENDING_INSTALLS, null, null);
            for (String appId : appIds) {
                ContentValues values = new ContentValues();
                values.put("app_id", appId);
                db.insertOrThrow(PublisherDatabaseHelper.TABLE_PENDING_INSTALLS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an empty list, never null, when nothing is pending.
     */
    public List<String> loadPendingInstallAppIds() {
        List<String> appIds = new ArrayList<String>();
        Cursor cursor = helper.getReadableDatabase().query(PublisherDatabaseHelper.TABLE_PENDING_INSTALLS,
                new String[] {"app_id"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                appIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return appIds;
    }

    /**
     * Runs without a transaction, as a single delete.
     */
    public void clearPendingInstallAppIds() {
        helper.getWritableDatabase().delete(PublisherDatabaseHelper.TABLE_PENDING_INSTALLS, null, null);
    }

    /**
     * Stores a click on the app's offer with now as its time, replacing an older one of that type.
     */
    public void saveRewardingClickApp(String appId, RewardingClickType type) {
        // The type is stored by enum name, as "COMMON" or "SVC", which the load and remove calls
        // match against.
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("type", type.name());
        values.put("click_time", System.currentTimeMillis());
        // CONFLICT_REPLACE swaps an existing row for the same app and type, so only the latest
        // click time is kept.
        helper.getWritableDatabase().insertWithOnConflict(PublisherDatabaseHelper.TABLE_REWARDING_CLICKS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return click time in ms, as a string, by app ID
     */
    public Map<String, String> loadRewardingClickApps(RewardingClickType type) {
        // Selects only rows of the given type. The map is empty, not null, when there are none.
        Map<String, String> clicks = new HashMap<String, String>();
        Cursor cursor = helper.getReadableDatabase().query(PublisherDatabaseHelper.TABLE_REWARDING_CLICKS,
                new String[] {"app_id", "click_time"}, "type = ?", new String[] {type.name()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // The click time goes out as decimal text, so 1500 ms reads as "1500".
                clicks.put(cursor.getString(0), String.valueOf(cursor.getLong(1)));
            }
        } finally {
            cursor.close();
        }
        return clicks;
    }

    /**
     * Runs one delete per app ID without a transaction, so an exception partway keeps earlier
     * deletions. App IDs with no row are skipped silently.
     */
    public void removeRewardingClickApps(Collection<String> appIds, RewardingClickType type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String appId : appIds) {
            db.delete(PublisherDatabaseHelper.TABLE_REWARDING_CLICKS, "app_id = ? AND type = ?",
                    new String[] {appId, type.name()});
        }
    }
}
