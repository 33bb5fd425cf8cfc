/*
 * Stand-in for the phone's telephony provider, which Robolectric does not have: content://telephony/carriers
 * keeps APN rows, with a phone's APN columns, in an in-memory SQLite table, and carriers/preferapn reads the preferred row and
 * selects it by apn_id. Each change is notified to the observers of the URI.
 */
package com.ixnotec.nmc.sihome;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Preferapn reads join the caller's selection with the stored apn_id, and a preferapn update
 * replaces the one stored row, while other URIs go straight to the carriers table.
 */
public class TelephonyProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, mcc TEXT,"
                + " mnc TEXT, numeric TEXT, current INTEGER, user TEXT, password TEXT, server TEXT, proxy TEXT,"
                + " port TEXT, mmsproxy TEXT, mmsport TEXT, mmsc TEXT, type TEXT, authtype TEXT, protocol TEXT)");
        db.execSQL("CREATE TABLE preferapn (apn_id INTEGER)");
        return true;
    }

    private static boolean preferred(Uri uri) {
        return uri.getPath().endsWith("/preferapn");
    }

    private static String and(String a, String b) {
        return b == null ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (preferred(uri))
            selection = and("_id IN (SELECT apn_id FROM preferapn)", selection);
        return db.query("carriers", projection, selection, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("carriers", null, values);
        if (id < 0)
            return null;
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count;
        if (preferred(uri)) {
            db.delete("preferapn", null, null);
            count = db.insert("preferapn", null, values) < 0 ? 0 : 1;
        } else {
            count = db.update("carriers", values, selection, args);
        }
        if (count > 0)
            changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete("carriers", selection, args);
        if (count > 0)
            changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The platform's telephony provider returns a carrier MIME type for its URIs, but this
        // stub returns null for every URI.
        return null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
