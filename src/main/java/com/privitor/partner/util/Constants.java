/*
 * Collects app-wide values: the name of the default preference store, the server base address, and
 * relative paths for the user, story, paragraph-comment and feedback endpoints. It also sets
 * length limits for usernames, passwords and share titles. Paths carry no leading slash, and a
 * full endpoint address is formed by appending a path to SERVER_URL.
 */
package com.privitor.partner.util;

public class Constants {

	public static final String PREFERENCE_DEF = "default_preference"; 

	// Network related constants
	// The address can be set with -Dpartner.server=...; the app's own server is the default
	public static final String SERVER_URL = System.getProperty("partner.server", "http://203.0.113.10/partner/");
	
	/**
	 * Share links use the same base, so setting the server property moves them too; both values
	 * are fixed once, when the class loads.
	 */
	public static final String SHARE_URL_BASE = SERVER_URL;
	
	public static final String PATH_USER_LOGIN = "user/login";
	public static final String PATH_USER_VERIFIED = "user/isverified";
	public static final String PATH_USER_PARAGRAPHS = "user/listparagraphs";
	public static final String PATH_USER_STAT = "user/basicstat";
	public static final String PATH_VERIFY_EMAIL = "user/verifyemail";
	public static final String PATH_USER_FIND_PASSWORD = "user/findpassword";
	public static final String PATH_CHANGE_PASSWORD = "user/changepassword";
	
	public static final String PATH_STORY_LIST_INTERVAL = "story/listinterval";
	public static final String PATH_STORY_LIST_INCREMENTAL = "story/listincremental";
	public static final String PATH_STORY_LIST = "story/liststories";
	public static final String PATH_STORY_CREATE = "story/create";
	public static final String PATH_STORY_APPEND = "story/append";
	public static final String PATH_STORY_READ = "story/read";
	public static final String PATH_STORY_WEB = "story/webread";
	public static final String PATH_STORY_COLLECT = "story/collect";
	public static final String PATH_STORY_UPDATE_PRIVACY = "story/updateprivacy";
	public static final String PATH_STORY_SEARCH = "story/search";
	
	public static final String PATH_PARA_COMMENT = "story/commentparagraph";
	public static final String PATH_PARA_LIST_COMMENT = "story/listcomments";
	
	public static final String PATH_FEEDBACK = "story/feedback";
	

	
	// Content related constants
	public static final int MIN_LEN_USERNAME = 2;
	public static final int MAX_LEN_USERNAME = 40;
	public static final int MIN_LEN_PASSWORD = 6;
	public static final int MAX_LEN_PASSWORD = 256;
	
	public static final int MAX_LEN_SHARE_TITLE = 140;
}
