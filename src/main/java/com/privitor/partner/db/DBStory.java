/*
 * Holds one row of the Stories table: id, author, title, time text and summary.
 * DatabaseHelper.addStory reads it through the getters to build an insert, and getAllStories fills
 * empty instances through the setters, one per cursor row.
 */
package com.privitor.partner.db;

public class DBStory {
	
	private int _id;
	private String _author;
	private String _title;
	private String _time;
	private String _summary;

	public DBStory() {
	}
	
	public DBStory(int id, String author, String title, String time, String summary) {
		_id = id;
		_author = author;
		_title = title;
		_time = time;
		_summary = summary;
	}
	
	@Override
	public String toString() {
		// Joins the fields into JSON-shaped text by concatenation, so a null string field shows up
		// as the word null between quotes.
		return "{\"id\":" + _id + ", \"author\":\"" + _author + "\",\"title\":\"" + _title + "\",\"time\":\"" + 
				_time + "\",\"summary\":\"" + _summary + "\"}";
	}
	
	// Getters and setters of fields
	
	public int getID() {
		return _id;
	}
	
	public void setID(int id) {
		this._id = id;
	}
	
	public String getAuthor() {
		return _author;
	}
	
	public void setAuthor(String author) {
		this._author = author;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void setTitle(String title) {
		this._title = title;
	}
	
	public String getTime() {
		return _time;
	}
	
	public void setTime(String time) {
		this._time = time;
	}
	
	public String getSummary() {
		return _summary;
	}
	
	public void setSummary(String summary) {
		this._summary = summary;
	}
	
}
