/*
 * Reads and writes rows of the panoramic info table and maps each row into a PanoramicInfo. open
 * must be called once before anything else, because the other methods call database.isOpen() to
 * reopen a closed handle, and that needs the field to be set already. Rows whose panorama column
 * is 1 are treated as panoramas and rows with 0 as portraits. createPanoramicInfo reuses an
 * existing row for a picture id instead of adding a second one.
 */
package com.bratatra.dao.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bratatra.dao.PanoramicInfo;
import com.bratatra.sqlite.MySQLiteHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PanoramicInfoDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * The order matters: cursorToPanoramicInfo reads these columns by index 0 to 4.
     */
    private String[] allColumns = {MySQLiteHelper.PAN_COLUMN_ID,
            MySQLiteHelper.PAN_COLUMN_DATE, MySQLiteHelper.PAN_COLUMN_ORIGINAL_COUNT,
            MySQLiteHelper.PAN_COLUMN_PANORAMA, MySQLiteHelper.PAN_COLUMN_PICTURE_ID };

    public PanoramicInfoDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The database field keeps the closed handle, and later calls reopen it through their isOpen
     * check.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Reads the database field directly, so open must have been called at least once.
     */
    public boolean isOpen() {
        return database.isOpen();
    }

    /**
     * If a row already exists for pictureId it is returned unchanged, and panorama and
     * originalCount are ignored. Otherwise a row is inserted and then read back by its generated
     * id.
     */
    public PanoramicInfo createPanoramicInfo(String pictureId, boolean panorama, int originalCount) {
        if(!database.isOpen()) {
            open();
        }
        PanoramicInfo result = getPanoramicInfoForPictureId(pictureId);
        if (result == null) {
            ContentValues values = new ContentValues();
            values.put(MySQLiteHelper.PAN_COLUMN_PICTURE_ID, pictureId);
            // The date is stored as epoch milliseconds, and cursorToPanoramicInfo rebuilds a Date
            // from that long.
            values.put(MySQLiteHelper.PAN_COLUMN_DATE, new Date().getTime());
            values.put(MySQLiteHelper.PAN_COLUMN_ORIGINAL_COUNT, originalCount);
            // The flag is stored as 1 or 0 because the list queries filter on the strings "1" and
            // "0".
            values.put(MySQLiteHelper.PAN_COLUMN_PANORAMA, panorama ? 1 : 0);
            long insertId = database.insert(MySQLiteHelper.TABLE_PANORAMIC_INFO, null,
                    values);
            Cursor cursor = database.query(MySQLiteHelper.TABLE_PANORAMIC_INFO,
                    allColumns, MySQLiteHelper.PAN_COLUMN_ID + " = " + insertId, null,
                    null, null, null);
            cursor.moveToFirst();
            result = cursorToPanoramicInfo(cursor);
            cursor.close();
        }
        return result;
    }

    public void deletePanoramicInfo(PanoramicInfo panoramicInfo) {
        if(!database.isOpen()) {
            open();
        }
        long id = panoramicInfo.getId();
        // Matches on the row id only, so the other fields of the passed object do not matter.
        database.delete(MySQLiteHelper.TABLE_PANORAMIC_INFO, MySQLiteHelper.PAN_COLUMN_ID
                + " = " + id, null);
    }

    public List<String> getAllPanoramaIds() {
        if(!database.isOpen()) {
            open();
        }
        List<String> pictureIds = new ArrayList<>();
        // Returns only picture ids of panoramas, newest date first.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_PANORAMIC_INFO,
                new String[]{MySQLiteHelper.PAN_COLUMN_PICTURE_ID}, MySQLiteHelper.PAN_COLUMN_PANORAMA + "=?",
                new String[]{"1"}, null, null, MySQLiteHelper.PAN_COLUMN_DATE + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(0);
            pictureIds.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        return pictureIds;
    }

    public List<PanoramicInfo> getAllPanorama() {
        if(!database.isOpen()) {
            open();
        }
        List<PanoramicInfo> panoramics = new ArrayList<>();
        Cursor cursor = database.query(MySQLiteHelper.TABLE_PANORAMIC_INFO,
                allColumns, MySQLiteHelper.PAN_COLUMN_PANORAMA + "=?",
                new String[]{"1"}, null, null, MySQLiteHelper.PAN_COLUMN_DATE + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PanoramicInfo inf = cursorToPanoramicInfo(cursor);
            panoramics.add(inf);
            cursor.moveToNext();
        }
        cursor.close();
        return panoramics;
    }

    public PanoramicInfo getPanoramicInfoForPictureId(String pictureId) {
        PanoramicInfo inf = null;
        if(!database.isOpen()) {
            open();
        }
        // With several rows for one picture id, sorting by date descending makes the newest one
        // the result.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_PANORAMIC_INFO,
                allColumns, MySQLiteHelper.PAN_COLUMN_PICTURE_ID + "=?",
                new String[]{pictureId}, null, null, MySQLiteHelper.PAN_COLUMN_DATE + " DESC");
        cursor.moveToFirst();
        // An empty cursor has no row to read, so zero matches yields null.
        if(cursor.getCount() != 0) {
            inf = cursorToPanoramicInfo(cursor);
        }
        cursor.close();
        return inf;
    }

    public List<String> getAllPortraitIds() {
        if(!database.isOpen()) {
            open();
        }
        List<String> pictureIds = new ArrayList<>();
        Cursor cursor = database.query(MySQLiteHelper.TABLE_PANORAMIC_INFO,
                new String[]{MySQLiteHelper.PAN_COLUMN_PICTURE_ID}, MySQLiteHelper.PAN_COLUMN_PANORAMA + "=?",
                new String[]{"0"}, null, null, MySQLiteHelper.PAN_COLUMN_DATE + " DESC");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String id = cursor.getString(0);
            pictureIds.add(id);
            cursor.moveToNext();
        }
        cursor.close();
        return pictureIds;
    }

    public List<PanoramicInfo> getAllPortrait() {
        if(!database.isOpen()) {
            open();
        }
        List<PanoramicInfo> portraits = new ArrayList<>();
        // Unlike getAllPortraitIds there is no ORDER BY, so row order is whatever SQLite returns.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_PANORAMIC_INFO,
                allColumns, MySQLiteHelper.PAN_COLUMN_PANORAMA + "=?",
                new String[]{"0"}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PanoramicInfo inf = cursorToPanoramicInfo(cursor);
            portraits.add(inf);
            cursor.moveToNext();
        }
        cursor.close();
        return portraits;
    }

    private PanoramicInfo cursorToPanoramicInfo(Cursor cursor) {
        PanoramicInfo info = new PanoramicInfo();
        info.setId(cursor.getLong(0));
        info.setDate(new Date(cursor.getLong(1)));
        info.setOriginalCount(cursor.getInt(2));
        // Any stored value other than exactly 1 maps to false.
        info.setPanorama(cursor.getInt(3) == 1);
        info.setPictureId(cursor.getString(4));
        return info;
    }

}
