/*
 * Stand-in for the push notification service's store (another app's provider, not declared in
 * this app's manifest): one SQLite table of received notifications at
 * NotificationsContent.CONTENT_URI, with the caller's selection and arguments passed through.
 */
package com.motorola.ccc.notification;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class NotificationsProvider extends ContentProvider {

    private static final String TABLE = "notifications";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "NOTIFICATION_ID INTEGER, NOTIFICATION_PAYLOAD BLOB, "
                        + "NOTIFICATION_PROCESS_STATE INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return ContentUris.withAppendedId(NotificationsContent.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // In this stub delete removes no rows and always reports 0, whereas a ContentProvider's
        // delete is meant to remove the rows matching the selection and return how many it
        // removed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
