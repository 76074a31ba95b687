/*
 * Stores stories and their paragraphs in a local SQLite database; SQLiteOpenHelper calls onCreate
 * to build both tables the first time the database is opened. Each write method opens a writable
 * handle, does one insert or delete and closes it. The read methods open a handle, copy each
 * cursor row into a DBStory or DBParagraph and close the cursor. Rows are keyed by the id the
 * caller supplies, so adding an object whose id already exists replaces that row.
 */
package com.privitor.partner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
 
	// Logcat tag
	protected static final String TAG = DatabaseHelper.class.getSimpleName();
	
	// Database Version
	private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "com.privitor.partner";
 
    // Table Names
    private static final String T_STORIES = "Stories";
    private static final String T_PARAGRAPHS = "Paragraphs";
    /**
     * Row cap for both read queries: getAllParagraphs always uses it, and getAllStories uses it
     * only when asked for a quantity of 0.
     */
    private static final int BUNCH_SIZE = 20;
    
    
    // Constructor
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		String s = "CREATE TABLE " + T_STORIES + " (id INTEGER PRIMARY KEY, " + "author VARCHAR, title VARCHAR, time VARCHAR, summary VARCHAR)" ;
		db.execSQL(s);
		// The paragraphs table has a title column that addParagraph never fills, so it stays NULL.
		// It still shifts the later columns, which is why time is read at index 5 and content at
		// index 6.
		s = "CREATE TABLE " + T_PARAGRAPHS + " (id INTEGER PRIMARY KEY, " + "story_id INTEGER, parent_id INTEGER, author VARCHAR, title VARCHAR, time VARCHAR, content VARCHAR)" ;
		db.execSQL(s);
		return;
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	public void addStory(DBStory story) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The id comes from the caller rather than being generated, and with CONFLICT_REPLACE an
        // insert whose id already exists overwrites the whole old row.
        values.put("id", story.getID()); 
        values.put("author", story.getAuthor());
        values.put("title", story.getTitle()); 
        values.put("time", story.getTime()); 
        values.put("summary", story.getSummary()); 
     
        // Inserting Row
        db.insertWithOnConflict(T_STORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
	}
	
	public void deleteAllStories() {
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(T_STORIES, null, null);
	    db.close(); // Closing database connection
	}
	
	public List<DBStory> getAllStories() {
		return getAllStories(0);
	}
	
	public List<DBStory> getAllStories(int quantity) {
        // LIMIT 0,n skips no rows: quantity 0 gives LIMIT 0,20 and quantity 5 gives LIMIT 0,5.
        // There is no ORDER BY, so SQLite decides which rows fall inside the cap.
        List<DBStory> storyList = new ArrayList<DBStory>();
        // Select Query, a quantity of 0 means the default bunch size
        String selectQuery = "SELECT  * FROM " + T_STORIES + " LIMIT 0," + ((quantity == 0) ? BUNCH_SIZE : quantity);
     
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBStory story = new DBStory();
                // getString returns the INTEGER id as decimal text, which parseInt turns back into
                // an int.
                story.setID(Integer.parseInt(cursor.getString(0)));
                story.setAuthor(cursor.getString(1));
                story.setTitle(cursor.getString(2));
                story.setTime(cursor.getString(3));
                story.setSummary(cursor.getString(4));
                
                // Adding story to list
                storyList.add(story);
            } while (cursor.moveToNext());
        }
        cursor.close();
		
        return storyList;
	}

	public void addParagraph(DBParagraph para) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", para.getID()); 
        values.put("story_id", para.getStoryID());
        values.put("parent_id", para.getParentID()); 
        values.put("author", para.getAuthor()); 
        values.put("time", para.getTime()); 
        values.put("content", para.getContent()); 
     
        // Inserting Row
        db.insertWithOnConflict(T_PARAGRAPHS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close(); // Closing database connection
	}
	
	public void deleteParagraphsOfAStory(int storyId) {
	    SQLiteDatabase db = this.getWritableDatabase();
	    // Deletes only paragraphs whose story_id equals the argument; a story with no paragraphs
	    // leaves the table unchanged, and the Stories row itself is not touched.
	    db.delete(T_PARAGRAPHS, " story_id = ? ", new String[] {String.valueOf(storyId)});
	    db.close(); // Closing database connection
	}
	
	public List<DBParagraph> getAllParagraphs(int story_id) {

        List<DBParagraph> paraList = new ArrayList<DBParagraph>();
        // Unlike getAllStories, the caller cannot set the size here, so at most BUNCH_SIZE
        // paragraphs of the story come back, in whatever order SQLite returns them.
        String selectQuery = "SELECT  * FROM " + T_PARAGRAPHS + " WHERE story_id = ? LIMIT " + BUNCH_SIZE;
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(story_id)});
     
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                DBParagraph para = new DBParagraph();
                para.setID(Integer.parseInt(cursor.getString(0)));
                para.setStoryID(Integer.parseInt(cursor.getString(1)));
                para.setParentID(Integer.parseInt(cursor.getString(2)));
                para.setAuthor(cursor.getString(3));
                // column 4 is the unused title column
                para.setTime(cursor.getString(5));
                para.setContent(cursor.getString(6));
                
                // Adding paragraph to list
                paraList.add(para);
            } while (cursor.moveToNext());
        }
        cursor.close();
		
        return paraList;
    
	}
 }
