/*
 * SQLite storage for eshow files and a playlist, built on SQLiteOpenHelper. Each method opens the
 * writable database, does one operation and closes the connection before returning. Rows are
 * mapped to and from EshowFile. Booleans are kept as the text "true" or "false" and parsed back
 * with Boolean.parseBoolean.
 */
package com.gallatro.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyDB extends SQLiteOpenHelper{

    /**
     * Raising this above 1 makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * both tables.
     */
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "Geek My Tree";

    // Table Name
    private static final String TABLE_ESHOW_FILE = "eshow_file";
	private static final String TABLE_PLAYLIST = "playlist";

    // Table colums
    private static final String ID = "id";
    private static final String BIN_NO = "bin_no";
    private static final String TAG = "tag";
    private static final String NAME = "name";
    private static final String PRODUCT_ID = "product_id";
	private static final String IS_PURCHASED = "is_purchased";
	private static final String PLAYBACK = "playback";
	private static final String GMT_NO = "gmt_no";
	private static final String IS_SENT = "is_sent";
    private static final String GMT_80 = "gmt_80";
    private static final String GMT_160 = "gmt_160";

    /**
     * Playback and both flags are TEXT here, written with String.valueOf (for example "3" and
     * "true") and parsed back on read. The id column is INTEGER PRIMARY KEY and is left out of
     * inserts, so SQLite assigns it.
     */
    private static final String CREATE_TABLE_ESHOW_FILE =
            "CREATE TABLE " + TABLE_ESHOW_FILE
                    + "(" + ID + " INTEGER PRIMARY KEY, " + BIN_NO + " TEXT, " + TAG + " TEXT, " + NAME + " TEXT, "+PRODUCT_ID +" TEXT, "+IS_PURCHASED +" TEXT, "+PLAYBACK +" TEXT, "+GMT_NO +" INTEGER, "+IS_SENT +" TEXT, "+GMT_80+" TEXT, "+GMT_160+" TEXT )";
	

    /**
     * getPlaylist reads this table by column position, so this column order must match EshowFile's
     * eight-argument constructor. Unlike eshow_file, playback is INTEGER here.
     */
    private static final String CREATE_TABLE_PLAYLIST =
            "CREATE TABLE " + TABLE_PLAYLIST
                    + "(" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT, "+TAG
					+" TEXT, "+GMT_NO +" INTEGER, "+IS_SENT +" TEXT, "+PLAYBACK
					+" INTEGER, "+GMT_80+" TEXT, "+GMT_160+" TEXT )";
    public MyDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet.
        db.execSQL(CREATE_TABLE_ESHOW_FILE);
		db.execSQL(CREATE_TABLE_PLAYLIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Both tables are dropped before recreation, so every stored file and playlist row is lost
        // on any version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ESHOW_FILE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);

        // Create tables again
        onCreate(db);

    }

    /**
     * Any id already set on the EshowFile is ignored, so the new row gets a fresh id. insert
     * returns -1 on failure, which becomes a false result.
     */
    public boolean addEshowFile(EshowFile mEshowFile) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BIN_NO,mEshowFile.getBinNo());
        values.put(TAG,mEshowFile.getTag());
        values.put(NAME,mEshowFile.getName());
        values.put(PRODUCT_ID,mEshowFile.getProductId());
        values.put(IS_PURCHASED,String.valueOf(mEshowFile.isPurchased()));
        values.put(PLAYBACK,String.valueOf(mEshowFile.getPlayback()));
        values.put(GMT_NO,mEshowFile.getGmtNo());
        values.put(IS_SENT,String.valueOf(mEshowFile.isSent()));
        values.put(GMT_80, mEshowFile.getGmt80());
        values.put(GMT_160, mEshowFile.getGmt160());


        // Inserting Row
        long r=db.insert(TABLE_ESHOW_FILE, null, values);
        if(r > -1){
            db.close(); // Closing database connection
            return true;
        }
        db.close(); // Closing database connection


        return false;
    }
	
	/**
	 * Rows are matched by product_id, not by id, and every column except id is overwritten. The
	 * result is true only when exactly one row changed. No match, or two rows sharing a product id
	 * (a count of 2), gives false, although those duplicates are still updated.
	 */
	public boolean updateEshowFile(EshowFile mEshowFile) {
		    SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BIN_NO,mEshowFile.getBinNo());
        values.put(TAG,mEshowFile.getTag());
        values.put(NAME,mEshowFile.getName());
        values.put(PRODUCT_ID,mEshowFile.getProductId());
        values.put(IS_PURCHASED,String.valueOf(mEshowFile.isPurchased()));
        values.put(PLAYBACK,String.valueOf(mEshowFile.getPlayback()));
        values.put(GMT_NO,mEshowFile.getGmtNo());
        values.put(IS_SENT,String.valueOf(mEshowFile.isSent()));
        values.put(GMT_80,mEshowFile.getGmt80());
        values.put(GMT_160,mEshowFile.getGmt160());

        boolean returnValue = true;

		int flag = db.update(TABLE_ESHOW_FILE, values, PRODUCT_ID + "=?",
            new String[]{mEshowFile.getProductId()});

		if (flag == 1) {
			
            db.close(); // Closing database connection
        } else {
		 db.close(); // Closing database connection
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Writes "true" or "false" into is_purchased for every row with this product id. execSQL
     * returns no count, so the caller cannot tell whether any row matched.
     */
    public void updateEshow(String productid,boolean boolvalue) {
        SQLiteDatabase db = getWritableDatabase();

        String updateQuery="UPDATE eshow_file SET "+IS_PURCHASED+"=? WHERE "+PRODUCT_ID+"=?";
        db.execSQL(updateQuery, new Object[]{String.valueOf(boolvalue), productid});

        db.close(); // Closing database connection
    }
    /**
     * Columns 0 to 3 are read by position (id, bin_no, tag, name) and the rest by name. An empty
     * table yields an empty list.
     */
    public List<EshowFile> getEshowFiles() {
        List<EshowFile> Mylist = new ArrayList<EshowFile>();

        SQLiteDatabase db = getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_ESHOW_FILE;
        Cursor cursor = db.rawQuery(selectQuery, null);
		if(cursor!=null){
				Log.d("count", String.valueOf(cursor.getCount()));
			if (cursor.moveToFirst()) {
				do {
					EshowFile mEshowFile=new EshowFile();
					mEshowFile.setId(cursor.getInt(0));
					mEshowFile.setBinNo(cursor.getString(1));
					mEshowFile.setTag(cursor.getString(2));
					mEshowFile.setName(cursor.getString(3));
					mEshowFile.setProductId(cursor.getString(cursor.getColumnIndex(PRODUCT_ID)));
					mEshowFile.setPurchased(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(IS_PURCHASED))));
					// A null or non-numeric playback value throws NumberFormatException here.
					mEshowFile.setPlayback(Integer.parseInt(cursor.getString(cursor.getColumnIndex(PLAYBACK))));
					mEshowFile.setGmtNo(cursor.getInt(cursor.getColumnIndex(GMT_NO)));
					mEshowFile.setSent(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(IS_SENT))));
					mEshowFile.setGmt80(cursor.getString(cursor.getColumnIndex(GMT_80)));
					mEshowFile.setGmt160(cursor.getString(cursor.getColumnIndex(GMT_160)));
					Mylist.add(mEshowFile);
				} while (cursor.moveToNext());
			}
		}
        // closing connection
        cursor.close();
        db.close();

        return Mylist;
    }
	
	/**
	 * Only the playlist columns are stored, so bin number, product id and purchase flag are
	 * dropped. Playback goes in as an int rather than text.
	 */
	public  boolean addToPlaylist(EshowFile mEshowFile) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(NAME,mEshowFile.getName());
        values.put(TAG,mEshowFile.getTag());
        values.put(GMT_NO,mEshowFile.getGmtNo());
        values.put(IS_SENT,String.valueOf(mEshowFile.isSent()));
        values.put(PLAYBACK, mEshowFile.getPlayback());
        values.put(GMT_80, mEshowFile.getGmt80());
        values.put(GMT_160, mEshowFile.getGmt160());

        // Inserting Row
        long id=db.insert(TABLE_PLAYLIST, null, values);
        if(id>-1){
            db.close(); // Closing database connection
            return true;
        }
        db.close(); // Closing database connection
        return false;
    }
	
	public List<EshowFile> getPlaylist() {
        List<EshowFile> playlist = new ArrayList<EshowFile>();

        SQLiteDatabase db = getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_PLAYLIST;
        Cursor cursor = db.rawQuery(selectQuery, null);
		if(cursor!=null){
			Log.d("count", String.valueOf(cursor.getCount()));
			if (cursor.moveToFirst()) {
				do {
					// A stored is_sent of "true" becomes true, and any other text or null becomes
					// false.
					EshowFile mEshowFile=new EshowFile(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getInt(3),Boolean.parseBoolean(cursor.getString(4)),cursor.getInt(5),cursor.getString(6),cursor.getString(7));
					playlist.add(mEshowFile);
				} while (cursor.moveToNext());
			}
		}
        // closing connection
        cursor.close();
        db.close();

        return playlist;
    }
	
	/**
	 * The id is bound as a string parameter, so "7" removes the row with id 7. The result is true
	 * if at least one row was removed.
	 */
	public boolean deleteFromPlaylist(String id) {
        SQLiteDatabase db = getWritableDatabase();
        int r = db.delete(TABLE_PLAYLIST, ID + " = ?", new String[]{id});
        db.close();

        return r > 0;
    }
	
	/**
	 * A null where clause deletes every row. The result is false when the table was already empty.
	 */
	public boolean deletePlaylist() {
        SQLiteDatabase db = getWritableDatabase();
        int r = db.delete(TABLE_PLAYLIST, null, null);
        db.close();

        return r > 0;
    }
	
	/**
	 * Appends one playlist row per entry of animName, reading the other six lists at the same
	 * index. Each list must be at least as long as animName, or get throws
	 * IndexOutOfBoundsException. Each GmtNo entry must parse as an int. Existing rows are kept.
	 * The result is true only if every insert succeeded: three names with two successful inserts
	 * logs "2_3" and returns false, while empty lists return true.
	 */
	public boolean updatePlaylist(ArrayList<String> animName,ArrayList<String> tags,ArrayList<String> GmtNo,ArrayList<String> isSentList,ArrayList<Integer> playbackList,ArrayList<String> gmt80List,ArrayList<String> gmt160List ){

        SQLiteDatabase db = getWritableDatabase();
        int counter = 0;
        for (int i = 0; i < animName.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(NAME, animName.get(i));
            values.put(TAG, tags.get(i));
            values.put(GMT_NO,Integer.parseInt(GmtNo.get(i)));
            values.put(IS_SENT,isSentList.get(i));
            values.put(PLAYBACK,playbackList.get(i));

            values.put(GMT_80,gmt80List.get(i));
            values.put(GMT_160,gmt160List.get(i));

            long rowInsert = db.insert(TABLE_PLAYLIST, null, values);
            if (rowInsert > -1) {
                counter ++;
            }
        }
        db.close();
        Log.d("size", String.valueOf(counter) + "_" + String.valueOf(animName.size()));

        return counter == animName.size();
    }
	
		
}
