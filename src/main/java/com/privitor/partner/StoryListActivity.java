/*
 * Shows three paged story lists (all stories, the user's own, and collected ones) and fills the
 * all and my lists first from a local database cache. Server pages then replace those cached rows,
 * and they arrive through a shared request queue. Each list keeps its own offset and append flag:
 * the first successful page clears that list's rows, and every received story advances the offset.
 * A background thread polls for the number of stories newer than latestStoryId and puts a badge on
 * the all and my tab buttons; tapping a badged tab fetches those stories and inserts them at the
 * top. Collecting or uncollecting a story, or a search result that reports a change, resets the
 * fav list state so it is fetched again from offset zero.
 */
package com.privitor.partner;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privitor.partner.db.DBStory;
import com.privitor.partner.db.DatabaseHelper;
import com.privitor.partner.volley.CustomRequest;
import com.privitor.partner.volley.MessageQueue;
import com.privitor.partner.util.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryListActivity extends BaseActivity {
	private static final String					TAG = StoryListActivity.class.getSimpleName();
	/**
	 * Request code given to startActivityForResult when opening the search screen and matched
	 * again in onActivityResult.
	 */
	private static final int					REQUEST_WITH_SEARCH = 1;
	/**
	 * Poll intervals in milliseconds: 10 000 when the last connectivity broadcast reported wifi,
	 * 180 000 otherwise.
	 */
	private static final long					SHORT_FETCH_PERIOD = 10 * 1000;
	private static final long					LONG_FETCH_PERIOD = 3 * 60 * 1000;
	/**
	 * How long, in milliseconds, the splash overlay stays visible on the first opening of the day.
	 */
	private static final long					SPLASH_PERIOD = 1500;
	/**
	 * List names are sent to the server as the "list" parameter, and the server's echo of them in
	 * each response decides which list receives the stories.
	 */
	public static final String					LIST_ALL = "all";
	public static final String					LIST_FAV = "fav";
	public static final String					LIST_MY = "my";
	
	/**
	 * Static, so the value outlives this instance; the connectivity receiver writes it and the
	 * fetch thread reads it again before every sleep.
	 */
	private static long							fetchPeriod = SHORT_FETCH_PERIOD;
	/**
	 * Count of stories received so far for each list, sent as the "offset" of the next page
	 * request; resetFavFlags puts the fav count back to zero.
	 */
	private int									allStoryOffset = 0;
	private int									myStoryOffset = 0;
	private int									favStoryOffset = 0;
	/**
	 * False until the first server page for that list arrives; at that point the list's views
	 * (cached rows from the database) are removed and the flag becomes true, so later pages
	 * append.
	 */
	private boolean								allStoryAppend = false;
	private boolean								myStoryAppend = false;
	private boolean								favStoryAppend = false;
	
	private RelativeLayout						splash;
	private LinearLayout						searchzone;
	private EditText							searchEdit;
	private LinearLayout						allStoryList;
	private LinearLayout						myStoryList;
	private LinearLayout						favStoryList;

	private ScrollView							allListWrapper;
	private ScrollView							myListWrapper;
	private ScrollView							favListWrapper;
	
	private RelativeLayout						allMore;
	private RelativeLayout						myMore;
	private RelativeLayout						favMore;
	
	private LinearLayout 						allButton;
	private LinearLayout 						myButton;
	private LinearLayout 						favButton;
	
	private String								currentTab = LIST_ALL;
	/**
	 * Set when the collection changes; switchToFavList reloads the fav list only while it is true,
	 * and the first fav page after a reset clears it.
	 */
	private boolean								collectionChanged = false;
	/**
	 * Highest story id received from the server, sent as "latest" by the poll and incremental
	 * requests; rows restored from the database do not raise it, so it starts at 0.
	 */
	private int									latestStoryId = 0;
	
	private Thread								splashThread;
	private Thread								fetchThread;
	private BroadcastReceiver 					broadcastReceiver;
	private boolean 							isRegistered = false;

	DatabaseHelper								dbHelper;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story_list);
		
		allListWrapper = (ScrollView) findViewById(R.id.all_story_list_wrapper);
		myListWrapper = (ScrollView) findViewById(R.id.my_story_list_wrapper);
		favListWrapper = (ScrollView) findViewById(R.id.fav_story_list_wrapper);
		allButton = (LinearLayout) findViewById(R.id.btn_all_list);
		myButton = (LinearLayout) findViewById(R.id.btn_my_list);
		favButton = (LinearLayout) findViewById(R.id.btn_fav_list);
		allMore = (RelativeLayout) findViewById(R.id.all_list_more);
		myMore = (RelativeLayout) findViewById(R.id.my_list_more);
		favMore = (RelativeLayout) findViewById(R.id.fav_list_more);
		splash = (RelativeLayout) findViewById(R.id.splash);
		searchzone = (LinearLayout) findViewById(R.id.searchzone);
		searchEdit = (EditText) findViewById(R.id.search_keyword);
		allStoryList = (LinearLayout) findViewById(R.id.all_story_list);
		myStoryList = (LinearLayout) findViewById(R.id.my_story_list);
		favStoryList = (LinearLayout) findViewById(R.id.fav_story_list);

		View headerView = findViewById(R.id.header);
		headerView.findViewWithTag("Search Icon").setVisibility(View.VISIBLE);
		
		// Populate from database
		dbHelper = new DatabaseHelper(this);
		// Walks the cached stories from last to first and appends each one, so the screen shows
		// them in the reverse of the returned order; only the all and my lists are restored, and
		// the fav list starts empty.
		List<DBStory> dbstories = dbHelper.getAllStories(0);
		for (int i = dbstories.size() - 1; i >= 0; i --) {
			DBStory curStory = dbstories.get(i);
			addStoryToList(LIST_ALL, curStory.getID(), curStory.getTitle(), curStory.getAuthor(), curStory.getSummary(), curStory.getTime());
			// String.equals returns false for a null argument, so a guest (null accUsername) gets
			// no rows in the my list.
			if (curStory.getAuthor().equals(accUsername))
				addStoryToList(LIST_MY, curStory.getID(), curStory.getTitle(), curStory.getAuthor(), curStory.getSummary(), curStory.getTime());
		}

		// The queue is given this activity as its context before any request below is queued.
		MessageQueue.getInstance().setContext(this);
		
		// Send Load Message
		sendLoadListMessage(LIST_ALL);
		// The all list is requested for guests too; the my and fav lists need a username.
		if (accUsername != null) {
			sendLoadListMessage(LIST_MY);
			sendLoadListMessage(LIST_FAV);
		}
		
		// The verification check runs only for a logged-in user who is not yet marked verified.
		if (accUsername != null && !accVerified)
			sendUserVerificationMessage();
		
		// If not opened today, show splash screen for 1.5 seconds
		SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_DEF, MODE_PRIVATE);
		// The stored value is a yyyy-MM-dd string, so comparing it with today's formatted date
		// shows the splash at most once per calendar day once the date has been saved.
		String last_splash = settings.getString("sys_splash_date", "");
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		final String today = formatter.format(new Date());
		if (!last_splash.equals(today)) {
			splash.setVisibility(View.VISIBLE);
			splashThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (this) {
							Thread.sleep(SPLASH_PERIOD);
							runOnUiThread(new Runnable() {
								public void run() {
									// The saved date is written only after the delay has passed,
									// on the UI thread; if the activity goes away first, today is
									// not recorded and the splash shows again next time.
									if (splash.getVisibility() == View.VISIBLE) {
										splash.setVisibility(View.GONE);
									}
									SharedPreferences wsettings = getSharedPreferences(Constants.PREFERENCE_DEF, MODE_PRIVATE);
							        SharedPreferences.Editor editor = wsettings.edit();
					        		editor.putString("sys_splash_date", today);
							        editor.commit();
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			splashThread.start();
		}

		// Fetch every 10 seconds for users with wifi connection
		// For other users, fetch every 3 minutes
		fetchThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Sleeps before each request, so the first poll comes one period after
						// creation, and each cycle reads the current fetchPeriod, so a network
						// change takes effect from the next sleep; the interrupt from onDestroy
						// ends the sleep with InterruptedException and leaves the loop.
						while (true) {
							Thread.sleep(fetchPeriod);
							sendListIntervalMessage();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		fetchThread.start();
		
		// Picks the poll interval from the network type carried in the connectivity broadcast:
		// wifi gives the short period, and any other type gives the long one.
		broadcastReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                	fetchPeriod = SHORT_FETCH_PERIOD;
                } else {
                	fetchPeriod = LONG_FETCH_PERIOD;
                }
            }
        };
        // The flag is set together with registration, so the onResume that follows creation does
        // not register the receiver a second time.
        super.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isRegistered = true;
	}
	
	@Override
	protected void onStop() {
		// onStop unregisters the receiver and onResume registers it again; isRegistered keeps
		// these calls paired across repeated stop and resume cycles.
		if (isRegistered) {
			unregisterReceiver(broadcastReceiver);
			isRegistered = false;
		}
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		if (!isRegistered) {
			super.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			isRegistered = true;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Ends the polling loop; the splash thread is not interrupted and finishes after its
		// single delay.
		fetchThread.interrupt();
		super.onDestroy();
	}
	
	/**
	 * Requests the next page from the stored offset and records the tab, so an empty response
	 * shows its toast only for the list the user asked to extend.
	 */
	public void loadAllMore(View v) {
		sendLoadListMessage(LIST_ALL);
		currentTab = LIST_ALL;
	}
	
	public void loadMyMore(View v) {
		// A guest sends no request, but the tab is still recorded.
		if (accUsername != null)
			sendLoadListMessage(LIST_MY);
		currentTab = LIST_MY;
	}
	
	public void loadFavMore(View v) {
		if (accUsername != null)
			sendLoadListMessage(LIST_FAV);
		currentTab = LIST_FAV;
	}
	
	public void goToStory(View v) {
		// The row's tag is the Integer story id set in addStoryToList, so toString gives its
		// decimal text; the title is read from the "Story Title" view inside the row's "Actual
		// Node" child.
		String story_id = v.getTag().toString();
		Intent intent = new Intent(this, StoryTimelineActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("story_id", story_id);
		LinearLayout summary = (LinearLayout) v.findViewWithTag("Actual Node");
		String story_title = ((TextView) summary.findViewWithTag("Story Title")).getText().toString();
		intent.putExtra("story_title", story_title);
		startActivity(intent);
	}

	public void goToNewStory(View v) {
		// Guests are asked to log in instead of opening the editor.
		if (accUsername == null)
			promptLogin();
		else {
			Intent intent = new Intent(this, NewStoryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}
	
	public void switchToMyList(View v) {
		allListWrapper.setVisibility(View.GONE);
		myListWrapper.setVisibility(View.VISIBLE);
		favListWrapper.setVisibility(View.GONE);
		allButton.setBackgroundResource(R.layout.z_bg_danger_regular);
		myButton.setBackgroundResource(R.layout.z_bg_danger_pressed);
		favButton.setBackgroundResource(R.layout.z_bg_danger_regular);
		// The badge is only hidden after use, never removed, so once setNewStoryNumber has added
		// it, every later tap on this tab sends an incremental request.
		if (v.findViewWithTag("Number Notifier") != null)
			sendListIncrementalMessage(LIST_MY);
	}
	
	public void switchToAllList(View v) {
		allListWrapper.setVisibility(View.VISIBLE);
		myListWrapper.setVisibility(View.GONE);
		favListWrapper.setVisibility(View.GONE);
		allButton.setBackgroundResource(R.layout.z_bg_danger_pressed);
		myButton.setBackgroundResource(R.layout.z_bg_danger_regular);
		favButton.setBackgroundResource(R.layout.z_bg_danger_regular);
		if (v.findViewWithTag("Number Notifier") != null)
			sendListIncrementalMessage(LIST_ALL);
	}
	
	public void switchToFavList(View v) {
		allListWrapper.setVisibility(View.GONE);
		myListWrapper.setVisibility(View.GONE);
		favListWrapper.setVisibility(View.VISIBLE);
		allButton.setBackgroundResource(R.layout.z_bg_danger_regular);
		myButton.setBackgroundResource(R.layout.z_bg_danger_regular);
		favButton.setBackgroundResource(R.layout.z_bg_danger_pressed);
		
		// Switching to the fav tab reloads it only after a collection change; otherwise the rows
		// already shown stay.
		if (collectionChanged)
			sendLoadListMessage(LIST_FAV);
	}
	
	/**
	 * Shorthand for a story that is not collected and is appended at the end of the list.
	 */
	public void addStoryToList(String listname, int story_id, String title, String author, 
							   String summaryText, String time) {
		addStoryToList(listname, story_id, title, author, summaryText, time, false, true);
	}
	
	public void addStoryToList(String listname, int story_id, String title, String author, 
			String summaryText, String time, boolean isCollected) {
		addStoryToList(listname, story_id, title, author, summaryText, time, isCollected, true);
	}
	
	/**
	 * Inflates one summary row and tags it with story_id as an Integer, so
	 * findViewWithTag(story_id) later finds it through equals. If a row with the same id is
	 * already in the target list, the new view is dropped and the existing row stays unchanged.
	 */
	public void addStoryToList(String listname, int story_id, String title, String author, 
							   String summaryText, String time, boolean isCollected, boolean addToTail) {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.ele_story_summary, null);
		TextView summaryTitle = (TextView) addView.findViewWithTag("Story Title");
		summaryTitle.setText(title);
		addView.setTag(story_id);
		TextView summary = (TextView) addView.findViewWithTag("Story Summary");
		summary.setText(summaryText);
		TextView summaryTime = (TextView) addView.findViewWithTag("Story Time");
		summaryTime.setText(time);
		TextView summaryAuthor = (TextView) addView.findViewWithTag("Story Author");
		summaryAuthor.setText(author);
		TextView buttonText = (TextView) addView.findViewWithTag("Button Text");
		
		// Rows in the my list hide the collect button, which is the parent of the button text
		// view.
		if (listname.equals(LIST_MY)) {
			if (myStoryList.findViewWithTag(story_id) == null) {
				// addToTail is false only for incremental loads, which insert newer stories at
				// index 0.
				if (addToTail)
					myStoryList.addView(addView);
				else
					myStoryList.addView(addView, 0);
			}
			myMore.setVisibility(View.VISIBLE);
			View buttonCollect = (View) buttonText.getParent();
			buttonCollect.setVisibility(View.GONE);
		} else if (listname.equals(LIST_ALL)) {
			if (allStoryList.findViewWithTag(story_id) == null) {
				if (addToTail)
					allStoryList.addView(addView);
				else
					allStoryList.addView(addView, 0);
			}
			allMore.setVisibility(View.VISIBLE);
			// In the all list the button label follows isCollected, so the user can undo a
			// collection that was already made.
			if (isCollected)
				buttonText.setText(getResources().getString(R.string.undo_collect));
			else 
				buttonText.setText(getResources().getString(R.string.collect));
		} else if (listname.equals(LIST_FAV)) {
			// Fav rows are always appended and always offer undo, because every story in that list
			// is collected.
			if (favStoryList.findViewWithTag(story_id) == null)
				favStoryList.addView(addView);
			favMore.setVisibility(View.VISIBLE);
			buttonText.setText(getResources().getString(R.string.undo_collect));
		}

	}
	
	/**
	 * Of list name (all, my, fav): send request; on response, add element to story list
	 * @param listname
	 * Name of the list to load
	 */
	private void sendLoadListMessage(String listname) {
		// Posts one page request for the named list. The response handler clears the list on its
		// first page, appends each story, writes it to the database and advances the list's offset
		// by one per story.
		String url = Constants.SERVER_URL + Constants.PATH_STORY_LIST;
		Map<String, String> params = new HashMap<String, String>();
		int curOffset = 0;
		if (listname.equals(LIST_ALL))
			curOffset = allStoryOffset;
		else if (listname.equals(LIST_MY))
			curOffset = myStoryOffset;
		else if (listname.equals(LIST_FAV))
			curOffset = favStoryOffset;
		// The offset goes out as decimal text; for example, after a first page of 10 stories the
		// next request carries offset "10".
		params.put("offset", curOffset + "");
		params.put("list", listname);
		if (accUsername != null)
			params.put("username", accUsername);

		// The loading indicator is hidden in the success handler; on failure showRequestError runs
		// instead.
		showLoading();
		CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
				url, params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject msg) {
						Log.d(TAG, msg.toString());
						hideLoading();
						try {
							int code = Integer.parseInt(msg.getString("code"));
							if (code == 0) {
								JSONArray stories = msg.getJSONArray("data");
								// The list name from the response shadows the parameter, so
								// stories go to whichever list the server names.
								String listname = msg.getString("list");
								
								// An empty page shows a toast only when the splash is gone and the
								// named list is the current tab. The more button is hidden only at
								// offset zero, meaning the list has no stories at all; at any
								// later offset it stays visible.
								if (stories.length() == 0) {
									if (splash.getVisibility() == View.GONE && currentTab.equals(listname))
										Toast.makeText(getApplicationContext(), "没有更多故事", Toast.LENGTH_SHORT).show();
									if (listname.equals(LIST_ALL) && allStoryOffset == 0)
										allMore.setVisibility(View.GONE);
									else if (listname.equals(LIST_MY) && myStoryOffset == 0)
										myMore.setVisibility(View.GONE);
									else if (listname.equals(LIST_FAV)  && favStoryOffset == 0)
										favMore.setVisibility(View.GONE);
								}
								
								// These checks run even for an empty page, so an empty first
								// response still removes the rows restored from the database.
								if (!allStoryAppend && listname.equals(LIST_ALL)) {
									allStoryList.removeAllViews();
									allStoryAppend = true;
								}
								if (!myStoryAppend && listname.equals(LIST_MY)) {
									myStoryList.removeAllViews();
									myStoryAppend = true;
								}
								if (!favStoryAppend && listname.equals(LIST_FAV)) {
									favStoryList.removeAllViews();
									favStoryAppend = true;
									collectionChanged = false;
								}

								// the cache holds the all list's pages from its first on
								if (listname.equals(LIST_ALL) && allStoryOffset == 0)
									dbHelper.deleteAllStories();
								
								for (int i = 0; i < stories.length(); i ++) {
									JSONObject story = (JSONObject) stories.get(i);
									
									int id = Integer.parseInt(story.getString("id"));
									String author = story.getString("username");
									String title = story.getString("title");
									String summary = story.getString("summary");
									// Summaries longer than 200 characters are cut to 200, and "
									// ..." is always appended; a 250-character summary becomes 204
									// characters and a 50-character one becomes 54.
									if (summary.length() > 200)
										summary = summary.substring(0, 200);
									summary += " ...";
									String time = story.getString("create_time");
									
									// The collected marker is read only for the all list; a
									// missing CID gives an empty string from optString, parseInt
									// throws NumberFormatException, the exception is swallowed,
									// and CID stays 0, so the row is shown as not collected.
									int CID = 0;
									if (listname.equals(LIST_ALL))
										try {
											CID = Integer.parseInt(story.optString("CID"));
										} catch(NumberFormatException e) {}
									
									addStoryToList(listname, id, title, author, summary, time, CID > 0);
									
									if (id > latestStoryId)
										latestStoryId = id;
									
									// Stories from every list are written to the database, not
									// only those from the all list.
									dbHelper.addStory(new DBStory(id, author, title, time, summary));
									
									// The offset counts each story received, including duplicates
									// that addStoryToList did not add as rows.
									if (listname.equals(LIST_ALL))
										allStoryOffset ++;
									else if (listname.equals(LIST_MY))
										myStoryOffset ++;
									else if (listname.equals(LIST_FAV))
										favStoryOffset ++;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showRequestError();
					}
				});

		MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);
	}
	
	/**
	 * Short-interval request (fetch number of new stories for user's 「全部」「我的」 panels)
	 */
	private void sendListIntervalMessage() {
		// Background poll that asks how many stories are newer than latestStoryId. It uses the
		// plain addRequest without a tag or loading indicator, and errors are ignored.
		String url = Constants.SERVER_URL + Constants.PATH_STORY_LIST_INTERVAL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("latest", "" + latestStoryId);
		if (accUsername != null)
			params.put("username", accUsername);

		CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
				url, params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject msg) {
						try {
							// The two counts feed the badges on the all and my tab buttons.
							int myNumber = Integer.parseInt(msg.getString("mynumber"));
							int allNumber = Integer.parseInt(msg.getString("allnumber"));
	
							setNewStoryNumber(allNumber, allButton);
							setNewStoryNumber(myNumber, myButton);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		MessageQueue.getInstance().addRequest(jsonObjReq);
	}
	
	/**
	 * Show number of new stories on a panel button
	 * @param number
	 * Number of new stories
	 * @param listButton
	 * Button of the panel
	 */
	private void setNewStoryNumber(int number, LinearLayout listButton) {
		// A count of zero or less leaves any existing badge unchanged; only the incremental load
		// hides it.
		if (number > 0) {
			LinearLayout numNotify = (LinearLayout) listButton.findViewWithTag("Number Notifier");
			TextView numText;
			// On the first positive count the badge is inflated and added with a 10-pixel left
			// margin; after that the same view is reused and made visible again.
			if (numNotify == null) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View addView = inflater.inflate(R.layout.ele_number_notifier, null);
				numText = (TextView) addView.findViewWithTag("Number");
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(10, 0, 0, 0);
				listButton.addView(addView, params);
			} else {
				numText = (TextView) numNotify.findViewWithTag("Number");
				numNotify.setVisibility(View.VISIBLE);
			}
			// Counts above 9 are capped in the label: 3 shows "3" and 12 shows "9+".
			numText.setText(number < 10 ? number + "" : "9+");
		}
	}
	
	/**
	 * Fetches stories newer than latestStoryId for one list, inserts them at the top of that list,
	 * scrolls it up and hides its badge. Offsets are left unchanged, so page loads continue from
	 * their earlier position.
	 */
	private void sendListIncrementalMessage(String listname) {
		String url = Constants.SERVER_URL + Constants.PATH_STORY_LIST_INCREMENTAL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("latest", "" + latestStoryId);
		params.put("list", listname);
		if (accUsername != null)
			params.put("username", accUsername);

		showLoading();
		CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
				url, params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject msg) {
						Log.d(TAG, msg.toString());
						hideLoading();
						try {
							int code = Integer.parseInt(msg.getString("code"));
							if (code == 0) {
								String listname = msg.getString("list");
								JSONArray stories = msg.getJSONArray("data");
								
								for (int i = 0; i < stories.length(); i ++) {
									JSONObject story = (JSONObject) stories.get(i);
									
									int id = Integer.parseInt(story.getString("id"));
									String author = story.getString("username");
									String title = story.getString("title");
									String summary = story.getString("summary");
									if (summary.length() > 200)
										summary = summary.substring(0, 200);
									summary += " ...";
									String time = story.getString("create_time");
									
									int CID = 0;
									if (listname.equals(LIST_ALL))
										try {
											CID = Integer.parseInt(story.optString("CID"));
										} catch(NumberFormatException e) {}
									
									// Each story goes in at index 0 in response order, so for data
									// [a, b, c] the list shows c, b, a above the older rows.
									addStoryToList(listname, id, title, author, summary, time, CID > 0, false);
									
									if (id > latestStoryId)
										latestStoryId = id;
									
									dbHelper.addStory(new DBStory(id, author, title, time, summary));
								}

								// Any list name other than all is treated as the my list for
								// scrolling and for the badge.
								ScrollView tabWrapper = listname.equals(LIST_ALL) ? allListWrapper : myListWrapper;
								tabWrapper.pageScroll(ScrollView.FOCUS_UP);
								
								LinearLayout tabButton = listname.equals(LIST_ALL) ? allButton : myButton;
								View tabButtonNumber = tabButton.findViewWithTag("Number Notifier");
								// The badge is hidden rather than removed, so the view is still
								// found in later tab switches.
								tabButtonNumber.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showRequestError();
					}
				});

		MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);
	}
	
	/**
	 * Asks the server whether the logged-in user is verified; a negative answer or a failure
	 * changes nothing.
	 */
	private void sendUserVerificationMessage() {
		String url = Constants.SERVER_URL + Constants.PATH_USER_VERIFIED;

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", accUsername);

		CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
				url, params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject msg) {
						Log.d(TAG, msg.toString());
						try {
							// Boolean.parseBoolean is true only for "true" in any letter case, so
							// any other code leaves the user unverified.
							boolean code = Boolean.parseBoolean(msg.getString("code"));
							if (code) {
								// Stored under "acc_verified", so the flag holds beyond this
								// activity's lifetime.
								accVerified = true;
								SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_DEF, MODE_PRIVATE);
						        SharedPreferences.Editor editor = settings.edit();
						        editor.putBoolean("acc_verified", accVerified);
						        editor.commit();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		MessageQueue.getInstance().addRequest(jsonObjReq);
	}
	
	public void collectStory(View v) {
		if (accUsername == null)
			promptLogin();
		else {
			// The action comes from the current label: the collect text sends "do", and any other
			// label sends "undo".
			final String text = ((TextView) v.findViewWithTag("Button Text")).getText().toString();
			// Three parents up from the button is the row view tagged with the story id; one level
			// higher is the list container, which makes the request name the all list or, for any
			// other container, the fav list.
			View root = (View) v.getParent().getParent().getParent();
			final String story_id = root.getTag().toString();
			String url = Constants.SERVER_URL + Constants.PATH_STORY_COLLECT;
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", accUsername);
			params.put("story", story_id);
			params.put("action", text.equals(getResources().getString(R.string.collect)) ? "do" : "undo");
			View list = (View) v.getParent().getParent().getParent().getParent();
			params.put("list", list.getId() == R.id.all_story_list ? LIST_ALL : LIST_FAV);
			
			showLoading();
			CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
					url, params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject msg) {
							Log.d(TAG, msg.toString());
							hideLoading();
							try {
								int code = Integer.parseInt(msg.getString("code"));
								String message = msg.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
								if (code == 0) {
									// Change button text
									String list = msg.getString("list");
									JSONObject data = msg.getJSONObject("data");
									int story_id = Integer.parseInt(data.getString("story"));
									RelativeLayout root;
									RelativeLayout equalRoot = null;
									// When the action came from the fav list, the matching row in
									// the all list, if present, is also found so its label can be
									// kept in step.
									if (list.equals(LIST_ALL))
										root = (RelativeLayout) allStoryList.findViewWithTag(story_id);
									else {	// LIST_FAV
										root = (RelativeLayout) favStoryList.findViewWithTag(story_id);
										equalRoot = (RelativeLayout) allStoryList.findViewWithTag(story_id);
									}
									LinearLayout button = (LinearLayout) root.findViewWithTag("Button Collect");
									TextView buttonText = (TextView) button.findViewWithTag("Button Text");
									Log.d(TAG, buttonText + ":" + buttonText.getText() 
											+ ";" + buttonText.getText().toString().equals(getResources().getString(R.string.collect)));
									// The label is flipped locally between the collect and undo
									// texts rather than set from the response.
									if (buttonText.getText().toString().equals(getResources().getString(R.string.collect)))
										buttonText.setText(getResources().getString(R.string.undo_collect));
									else
										buttonText.setText(getResources().getString(R.string.collect));
									
									// The all list copy gets the fav row's new label; then the fav
									// flags are reset so the fav list is fetched again from the
									// start.
									if (equalRoot != null) {
										TextView equalButtonText = (TextView) equalRoot.findViewWithTag("Button Collect").findViewWithTag("Button Text");
										if (equalButtonText != null)
											equalButtonText.setText(buttonText.getText());
									}
									
									// Set update flag to true when fav list changes
									resetFavFlags();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showRequestError();
						}
					});
			
			MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);
		}
	}
	
	/**
	 * Reset fav list refresh flags (to ensure that it is refetched)
	 */
	private void resetFavFlags() {
		// After this, the next fav load clears the shown rows and requests from offset zero, and
		// switchToFavList will trigger that load.
		collectionChanged = true;
		favStoryAppend = false;
		favStoryOffset = 0;
	}
	
	/**
	 * Empty click handler; it lets a view take clicks without any action.
	 */
	public void doNothing(View v) {
	}
	
	/**
	 *
	 *************** Search Stuff ***************
	 * 
	 */
	
	public void toggleSearch(View v) {
		// Shows the search bar when it is hidden and hides it when it is shown.
		searchzone.setVisibility(searchzone.getVisibility() == View.GONE ?
										View.VISIBLE : View.GONE);
	}
	
	public void searchStory(View v) {
		// The keyword is trimmed, so an empty or whitespace-only entry opens nothing.
		String keyword = searchEdit.getText().toString().trim();
		if (keyword.length() > 0) {
			searchzone.setVisibility(View.GONE);
			
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("keyword", keyword);
			startActivityForResult(intent, REQUEST_WITH_SEARCH);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from search always clears the keyword; any non-null "collection_updated" extra
		// resets the fav state, and the fav list is reloaded at once only if it is the visible
		// tab.
		if (requestCode == REQUEST_WITH_SEARCH) {
			searchEdit.setText("");
			String updated = null;
			if (data != null && data.getExtras() != null)
				updated = data.getExtras().getString("collection_updated");
			if (updated != null) {
				resetFavFlags();
				// Refetch fav list if it is shown
				if (favListWrapper.getVisibility() == View.VISIBLE)
					sendLoadListMessage(LIST_FAV);
			}
		}
	}
}
