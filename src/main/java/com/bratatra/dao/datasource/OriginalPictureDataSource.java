package com.bratatra.dao.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bratatra.dao.OriginalPicture;
import com.bratatra.sqlite.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the OriginalPicture table. Call open() before any other method and close() when done.
 */
public class OriginalPictureDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Order matters: cursorToOriginalPicture reads these by index 0, 1 and 2.
     */
    private String[] allColumns = {MySQLiteHelper.ORIG_COLUMN_ID,
            MySQLiteHelper.ORIG_COLUMN_PICTURE_ID, MySQLiteHelper.ORIG_COLUMN_PANORAMIC_INFO_ID };

    public OriginalPictureDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        // Every query below uses this field, so calling one before open() throws
        // NullPointerException.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Create an {@link OriginalPicture} with the given pictureId and
     * panoramicInfoId
     *
     * @param pictureId         the pictureId
     * @param panoramicInfoId   the panoramicInfoId
     * @return a new {@link OriginalPicture}
     */
    public OriginalPicture createOriginalPicture(String pictureId, String panoramicInfoId) {
        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.ORIG_COLUMN_PICTURE_ID, pictureId);
        values.put(MySQLiteHelper.ORIG_COLUMN_PANORAMIC_INFO_ID, panoramicInfoId);
        // insert returns -1 on failure. The re-read then finds no row, and reading it throws.
        long insertId = database.insert(MySQLiteHelper.TABLE_ORIGINAL_PICTURE, null,
                values);
        // Re-reads the row so the returned object carries the generated _id.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_ORIGINAL_PICTURE,
                allColumns, MySQLiteHelper.ORIG_COLUMN_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        OriginalPicture newPict = cursorToOriginalPicture(cursor);
        cursor.close();
        return newPict;
    }

    public void deleteOriginalPicture(OriginalPicture originalPicture) {
        long id = originalPicture.getId();
        // Deletes by primary key only. Other rows with the same pictureId stay.
        database.delete(MySQLiteHelper.TABLE_ORIGINAL_PICTURE, MySQLiteHelper.ORIG_COLUMN_ID
                + " = " + id, null);
    }

    /**
     * Retrieve a list of {@link OriginalPicture} associated with the given
     * panoramicInfoId
     *
     * @param panoramicInfoId   the panoramicInfoId
     * @return the list of {@link OriginalPicture}
     */
    public List<OriginalPicture> getOriginalPicturesForPanoramicInfo(String panoramicInfoId) {
        List<OriginalPicture> result = new ArrayList<>();
        Cursor cursor = database.query(MySQLiteHelper.TABLE_ORIGINAL_PICTURE,
                allColumns, MySQLiteHelper.ORIG_COLUMN_PANORAMIC_INFO_ID + "=?",
                new String[]{panoramicInfoId}, null, null, null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            OriginalPicture pict = cursorToOriginalPicture(cursor);
            result.add(pict);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Retrieve the {@link OriginalPicture} associated with the given pictureId
     *
     * @param originalPictureId     the pictureId
     * @return  an {@link OriginalPicture}
     */
    public OriginalPicture getOriginalPicture(String originalPictureId) {
        Cursor cursor = database.query(MySQLiteHelper.TABLE_ORIGINAL_PICTURE,
                allColumns, MySQLiteHelper.ORIG_COLUMN_PICTURE_ID + "=?",
                new String[]{originalPictureId}, null, null, null);
        // With no matching row the result is null. With several matches, only the first is
        // returned.
        OriginalPicture result = cursor.moveToFirst() ? cursorToOriginalPicture(cursor) : null;
        cursor.close();
        return result;
    }

    /**
     * Utility method to build an {@link OriginalPicture}
     *
     * @param cursor    the cursor pointing at the right position in the db
     * @return  an {@link OriginalPicture}
     */
    private OriginalPicture cursorToOriginalPicture(Cursor cursor) {
        // Reads columns by position, so this must follow the allColumns order.
        OriginalPicture pict = new OriginalPicture();
        pict.setId(cursor.getLong(0));
        pict.setPictureId(cursor.getString(1));
        pict.setPanoramicInfoId(cursor.getString(2));
        return pict;
    }

}
