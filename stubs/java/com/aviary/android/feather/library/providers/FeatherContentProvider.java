/*
 * Stand-in for the photo editor's (com.aviary.android.feather) record of editing sessions: one
 * row per session, one row per action, in a small SQLite database of its own.
 */
package com.aviary.android.feather.library.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class FeatherContentProvider extends ContentProvider {

    private static final String SESSIONS = "sessions";
    private static final String ACTIONS = "actions";

    private SQLiteOpenHelper helper;

    static Uri contentUri(Context context, String table, String session) {
        return Uri.parse("content://" + context.getPackageName() + ".FeatherContentProvider/" + table + "/" + session);
    }

    public static class SessionsDbColumns {
        public static final String SESSION = "session";

        public static Uri getContentUri(Context context, String session) {
            return contentUri(context, SESSIONS, session);
        }

        public static class Session {
            public String session;

            /**
             * The session of the cursor's first row, or null when it has none.
             */
            public static Session Create(Cursor cursor) {
                if (!cursor.moveToFirst())
                    return null;
                Session result = new Session();
                result.session = cursor.getString(cursor.getColumnIndexOrThrow(SESSION));
                return result;
            }
        }
    }

    public static class ActionsDbColumns {
        public static final String ACTIONS = "actions";

        public static Uri getContentUri(Context context, String session) {
            return contentUri(context, FeatherContentProvider.ACTIONS, session);
        }

        public static class Action {
            private String actions;

            /**
             * The action of the cursor's current row.
             */
            public static Action Create(Cursor cursor) {
                Action result = new Action();
                result.actions = cursor.getString(cursor.getColumnIndexOrThrow(ACTIONS));
                return result;
            }

            public String getActions() {
                return actions;
            }
        }
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "feather.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + SESSIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT NOT NULL)");
                db.execSQL("CREATE TABLE " + ACTIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT NOT NULL, actions TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * content://<authority>/<sessions or actions>/<session>: that session's rows, in order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This stub ignores the projection, selection, selection arguments and sort order it is
        // given, and returns every column of the named table for that session, oldest row first.
        return helper.getReadableDatabase().query(uri.getPathSegments().get(0), null, "session = ?",
                new String[] { uri.getLastPathSegment() }, null, null, "_id");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("session", uri.getLastPathSegment());
        long id = helper.getWritableDatabase().insert(uri.getPathSegments().get(0), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // In this stub nothing is changed and zero rows are reported for any Uri.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // In this stub nothing is deleted and zero rows are reported for any Uri.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any Uri.
        return null;
    }
}
