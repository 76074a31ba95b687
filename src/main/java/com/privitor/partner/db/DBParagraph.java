/*
 * Holds one row of the Paragraphs table as DatabaseHelper writes and reads it: the paragraph's own
 * id, the id of its story, a parent id, the author, time text and content. Objects are filled
 * either through the six-argument constructor or field by field through the setters, which is how
 * DatabaseHelper.getAllParagraphs builds one per cursor row.
 */
package com.privitor.partner.db;

public class DBParagraph {
	
	private int _id;
	private int _story_id;
	private int _parent_id;
	private String _author;
	/**
	 * Time is kept as plain text, matching the VARCHAR time column, and is never parsed or checked
	 * here.
	 */
	private String _time;
	private String _content;
	
	

	public DBParagraph() {
	}
	
	public DBParagraph(int id, int story_id, int parent_id, String author, String time, String content) {
		_id = id;
		_story_id = story_id;
		_parent_id = parent_id;
		_author = author;
		_time = time;
		_content = content;
	}
	
	@Override
	public String toString() {
		return "DBStory object: {\"id\":" + _id + ", \"story_id\":" + _story_id + ",\"parent_id\":" + _parent_id + ",\"author\":\"" + _author + "\",\"time\":\"" + 
				_time + "\",\"summary\":\"" + _content + "\"}";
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
	
	public int getStoryID() {
		return _story_id;
	}
	
	public void setStoryID(int story_id) {
		this._story_id = story_id;
	}
	
	public int getParentID() {
		return _parent_id;
	}
	
	public void setParentID(int parent_id) {
		this._parent_id = parent_id;
	}
	
	public String getTime() {
		return _time;
	}
	
	public void setTime(String time) {
		this._time = time;
	}
	
	public String getContent() {
		return _content;
	}
	
	public void setContent(String content) {
		this._content = content;
	}
	
}
