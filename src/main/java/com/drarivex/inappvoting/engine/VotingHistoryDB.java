/*
 * Stores vote history rows in an SQLite table through SQLiteOpenHelper, which opens or creates the
 * database and calls onCreate or onUpgrade when needed. addHistoryItem writes one
 * VotingHistoryItem as a row, and getAllHistory reads rows back into items by column position.
 * Both therefore depend on the column order fixed in onCreate. Both data methods are synchronized
 * on the helper, so their calls on one instance do not overlap.
 */
package com.drarivex.inappvoting.engine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelio.Meldelio;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;

import java.util.LinkedList;
import java.util.List;

public class VotingHistoryDB extends SQLiteOpenHelper {
 
    // Database Version
    private static final int DATABASE_VERSION = 3;
 
    // Database Name
    private static final String DATABASE_NAME = "BGT_IAV";
 
    // History table name
    private static final String TABLE_HISTORY = "history";
 
    // History table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DATETIME = "datetime";
	private static final String KEY_VOTES = "votes";
	private static final String KEY_VOTE_LEFT = "votes_left";
	private static final String KEY_CONTESTANT = "contestant";
	private static final String KEY_USER = "user";
	private static final String KEY_TEXT = "text";
	private static final String KEY_ERROR = "error";
	private static final String KEY_VOTE_LOCKED = "votes_locked";
	private static final String KEY_VOTE_ID = "vote_id";
 
    /**
     * Because DATABASE_VERSION is passed here, raising that constant makes the next open run
     * onUpgrade, which discards all stored history.
     */
    public VotingHistoryDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[] {db});
        // getAllHistory reads these columns by index 0 to 10 in exactly this order, so a new or
        // moved column must be matched there and needs a version raise to reach existing installs.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + TABLE_HISTORY + " ( "
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TYPE + " STRING, "
                + KEY_DATETIME + " LONG, "
                + KEY_VOTES + " INTEGER, "
                + KEY_VOTE_LEFT + " INTEGER, "
                + KEY_CONTESTANT + " STRING, "
                + KEY_USER + " STRING, "
                + KEY_TEXT + " STRING, "
                + KEY_ERROR + " STRING,"
                + KEY_VOTE_LOCKED + " INTEGER, "
                + KEY_VOTE_ID + " INTEGER"
                + " )";
        db.execSQL(CREATE_HISTORY_TABLE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any upgrade regardless of oldVersion; rows are not migrated, so the rebuilt
        // table starts empty.
        Meldelio.evaluateEvent(this, "onUpgrade", new Object[] {db, oldVersion, newVersion});
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
 
        // Create tables again
        onCreate(db);
    }
    
	public synchronized void addHistoryItem(VotingHistoryItem item) {
    	Meldelio.evaluateEvent(this, "addHistoryItem", new Object[] {item});
	    SQLiteDatabase db = this.getWritableDatabase();
	    // id is left out so SQLite assigns the next AUTOINCREMENT value; item.mID is not written.
	    ContentValues values = new ContentValues();
	    // The enum is stored by name so getAllHistory can restore it with valueOf; renaming a
	    // constant makes older rows throw IllegalArgumentException when read.
	    values.put(KEY_TYPE, item.mType.toString());
	    values.put(KEY_DATETIME, item.mDatetime);
	    values.put(KEY_VOTES, item.mVotes);
	    values.put(KEY_VOTE_LEFT, item.mVotesLeft);
	    values.put(KEY_CONTESTANT, item.mContestant);
	    values.put(KEY_USER, item.mUser);
	    values.put(KEY_TEXT, item.mText);
	    values.put(KEY_ERROR, item.mError);
	    values.put(KEY_VOTE_LOCKED, item.mLockedVotes);
	    values.put(KEY_VOTE_ID, item.mVoteId);
	    db.insert(TABLE_HISTORY, null, values);
	}
	
	/**
	 * Returns rows in the order the query yields them, since no ORDER BY is given; an empty table
	 * gives an empty list.
	 */
	public synchronized List<VotingHistoryItem> getAllHistory(int max_items) {
		Meldelio.evaluateEvent(this, "getAllHistory", new Object[] {max_items});
		List<VotingHistoryItem> history = new LinkedList<VotingHistoryItem>();
		int count = 0;
	    // Select All Query
	    String selectQuery = "SELECT  * FROM " + TABLE_HISTORY;
	    SQLiteDatabase db = this.getWritableDatabase();
	    if(db != null)
	    {
	    	Cursor cursor = db.rawQuery(selectQuery, null);
	    	// looping through all rows and adding to list
	    	if (cursor != null)
	    	{
		    	if (cursor.moveToFirst())
		    	{
		    		do {
						VotingHistoryItem item = new VotingHistoryItem();
						// Each numeric column is read as text and parsed; a NULL there makes
						// getString return null and the parse throw NumberFormatException.
						item.mID = Integer.parseInt(cursor.getString(0));
						item.mType = VotingHistoryItem.VotingItemType.valueOf(cursor.getString(1));
						item.mDatetime = Long.parseLong(cursor.getString(2));
						item.mVotes = Integer.parseInt(cursor.getString(3));
						item.mVotesLeft = Integer.parseInt(cursor.getString(4));
						item.mContestant = cursor.getString(5);
						item.mUser = cursor.getString(6);
						item.mText = cursor.getString(7);
						item.mError = cursor.getString(8);
						item.mLockedVotes = Integer.parseInt(cursor.getString(9));
						item.mVoteId = Integer.parseInt(cursor.getString(10));
			            // Adding item to list
			            history.add(item);
						count++;
			        } while (cursor.moveToNext() && count < max_items);
		    		cursor.close();
		    		return history;
		    	}
		    	cursor.close();
	    	}
	    }
	    
        return history;

	}

}
