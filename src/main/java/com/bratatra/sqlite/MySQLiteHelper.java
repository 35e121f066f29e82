/*
 * Builds the version 1 schema of the local database. SQLiteOpenHelper calls onCreate only when the
 * file does not exist yet, and calls onUpgrade when DATABASE_VERSION rises above the version
 * stored in the file. The column name constants are public so that queries elsewhere use the same
 * names as the CREATE statements.
 */
package com.bratatra.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns bratatra.db with two tables. OriginalPicture rows refer to PanoramicInfo through
 * panoramicInfoId.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
	
	// Database Name
		private static final String DATABASE_NAME = "bratatra.db";
		
		// Database Version
		private static final int DATABASE_VERSION = 1;
	
	// Table names
    public static final String TABLE_PANORAMIC_INFO = "PanoramicInfo";
    public static final String TABLE_ORIGINAL_PICTURE = "OriginalPicture";

 // Panoramic info table columns
    public static final String PAN_COLUMN_ID = "_id";
    public static final String PAN_COLUMN_PICTURE_ID = "pictureId";
    public static final String PAN_COLUMN_DATE = "date";
    /**
     * Declared without NOT NULL, so it may be left empty when a row is inserted.
     */
    public static final String PAN_COLUMN_ORIGINAL_COUNT = "originalCount";
    public static final String PAN_COLUMN_PANORAMA = "panorama";
    
    // Original Picture table columns
    public static final String ORIG_COLUMN_ID = "_id";
    public static final String ORIG_COLUMN_PICTURE_ID = "pictureId";
    /**
     * Stored as TEXT while PanoramicInfo._id is an INTEGER, and no foreign key is declared, so
     * SQLite does not enforce the link.
     */
    public static final String ORIG_COLUMN_PANORAMIC_INFO_ID = "panoramicInfoId";

  /**
   * Naming the key "_id" lets cursors over this table feed Android's CursorAdapter, which requires
   * that column.
   */
  private static final String DATABASE_CREATE_PANORAMIC_INFO = "CREATE TABLE "
            + TABLE_PANORAMIC_INFO + "(" 
            + PAN_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
            + PAN_COLUMN_PICTURE_ID + " TEXT NOT NULL," 
            + PAN_COLUMN_DATE + " INTEGER NOT NULL, " 
            + PAN_COLUMN_ORIGINAL_COUNT + " INTEGER," 
            + PAN_COLUMN_PANORAMA + " INTEGER" +
            ");";
    
    private static final String DATABASE_CREATE_ORIGINAL_PICTURE = "CREATE TABLE "
            + TABLE_ORIGINAL_PICTURE + "(" 
            + ORIG_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ORIG_COLUMN_PICTURE_ID + " TEXT NOT NULL,"
            + ORIG_COLUMN_PANORAMIC_INFO_ID + " TEXT NOT NULL" +
            ");";
	
	public MySQLiteHelper(Context context) {
		// A null cursor factory selects the default. The file is opened lazily, on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if either statement fails
        // neither table is kept.
        database.execSQL(DATABASE_CREATE_PANORAMIC_INFO);
        database.execSQL(DATABASE_CREATE_ORIGINAL_PICTURE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
