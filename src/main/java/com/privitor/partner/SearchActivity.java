/*
 * Searches the server for stories matching a keyword, pages through the results, and lets a
 * signed-in user collect or uncollect stories from the list. onCreate runs a first search when
 * launched with a "keyword" extra; searchStory and loadSearchMore both call
 * sendSearchStoryMessage, whose response handler inflates rows through addStoryToList. storyOffset
 * is the shared paging cursor: a new keyword resets it, and each added row advances it.
 * collectStory chooses "do" or "undo" from a row's button label and flips that label on success,
 * also setting a result for the calling activity. goToStory opens the story timeline with the id
 * and title read from the tapped row.
 */
package com.privitor.partner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.privitor.partner.volley.CustomRequest;
import com.privitor.partner.volley.MessageQueue;
import com.privitor.partner.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

	private static final String TAG = SearchActivity.class.getSimpleName();
	
	private EditText searchEdit;
	/**
	 * Last keyword sent to the server; searchStory compares new input against it to decide whether
	 * to start over or continue paging.
	 */
	private String keyword;

	private LinearLayout storyList;
	private RelativeLayout searchMore;
	
	/**
	 * Count of result rows already shown, sent as "offset" so the next request continues after
	 * them; for example, after 10 rows the next request asks from offset 10.
	 */
	private int storyOffset = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		searchEdit = (EditText) findViewById(R.id.search_keyword);
		storyList = (LinearLayout) findViewById(R.id.search_story_list);
		searchMore = (RelativeLayout) findViewById(R.id.search_list_more);
		Intent intent = getIntent();
		keyword = intent.getStringExtra("keyword");
		// Without the extra, the list stays empty until the user triggers searchStory.
		if (keyword != null) {
			searchEdit.setText(keyword);
			sendSearchStoryMessage(keyword);
		}
	}
	
	/**
	 * Blank input is ignored. Submitting the same keyword again keeps the offset and existing
	 * rows, so it appends the next page instead of reloading; "cat" twice with 10 rows shown asks
	 * from offset 10.
	 */
	public void searchStory(View v) {
		String input = searchEdit.getText().toString().trim();
		if (input.length() > 0) {
			if (!input.equals(keyword)) {
				// a new keyword starts a fresh result list
				keyword = input;
				storyOffset = 0;
				storyList.removeAllViews();
			}
			sendSearchStoryMessage(keyword);
		}
	}
	
	private void sendSearchStoryMessage(final String keyword) {
		String url = Constants.SERVER_URL + Constants.PATH_STORY_SEARCH;
		Map<String, String> params = new HashMap<String, String>();
		// The username goes out only when an account name is set, while keyword and offset are
		// always sent, the offset as a decimal string.
		if (accUsername != null) {
			params.put("username", accUsername);
		}
		params.put("keyword", keyword);
		params.put("offset", storyOffset + "");
		showLoading();
		CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
			url, params, 
            new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                	Log.d(TAG, response.toString());
                	hideLoading();
                	try {
                		int code = Integer.parseInt(response.getString("code"));
                		if (code == 0) {
                			JSONArray storyArr = response.getJSONArray("data");
                			// An empty page means no match at all when nothing has been shown yet
                			// ("no matching story found"), and the end of results otherwise ("no
                			// more stories").
                			if (storyArr.length() == 0) {
                				if (storyOffset == 0) {
                					Toast.makeText(getApplicationContext(), "没有找到匹配故事", Toast.LENGTH_SHORT).show();
                				} else {
                					Toast.makeText(getApplicationContext(), "没有更多故事", Toast.LENGTH_SHORT).show();
                				}
                			}
                			for (int i = 0; i < storyArr.length(); i++) {
                				JSONObject tmpStory = (JSONObject) storyArr.get(i);
                				int story_id = Integer.parseInt(tmpStory.getString("id"));
                				String username = tmpStory.getString("username");
                				String story_title = tmpStory.getString("title");
                				String story_summary = tmpStory.getString("summary");
                				// Summaries are cut to 200 characters, and " ..." is then appended
                				// to every summary, short ones included; a 250-character summary
                				// becomes 204 characters.
                				if (story_summary.length() > 200) {
                					story_summary = story_summary.substring(0, 200);
                				}
                				story_summary += " ...";
                				String story_create_time = tmpStory.getString("create_time");
                				boolean isCollected = false;
                				int collection_id = 0;
                				// CID is optional: optString gives an empty string when it is
                				// absent, parseInt then throws, and collection_id stays 0, so the
                				// story counts as not collected.
                				try {
                					collection_id = Integer.parseInt(tmpStory.optString("CID"));
                				} catch(NumberFormatException e) {}
                				if (collection_id > 0) {
                					isCollected = true;
                				}
                				addStoryToList(story_id, story_title, username, story_summary, story_create_time, isCollected);
                				// The offset advances once per row actually added, so it matches
                				// the number of rows in storyList.
                				storyOffset++;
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
	
	public void addStoryToList(int story_id, String story_title, String username, 
			String story_summary, String story_create_time, boolean isCollected) {
		LayoutInflater li = (LayoutInflater) getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The root of each row carries the story id boxed as an Integer. collectStory reads it
		// back, and its response handler finds the row with findViewWithTag, whose equals check
		// matches another boxed int of the same value.
		View addView = li.inflate(R.layout.ele_story_summary, null);
		// story title
		TextView t = (TextView) addView.findViewWithTag("Story Title");
		t.setText(story_title);
		// story id
		addView.setTag(story_id);
		// story summary
		TextView s = (TextView) addView.findViewWithTag("Story Summary");
		s.setText(story_summary);
		// story time
		TextView st = (TextView) addView.findViewWithTag("Story Time");
		st.setText(story_create_time);
		// story author
		TextView sa = (TextView) addView.findViewWithTag("Story Author");
		sa.setText(username);
		// story collect button
		TextView b = (TextView) addView.findViewWithTag("Button Text");
		storyList.addView(addView);
		// The read-more control becomes visible only once at least one row exists.
		searchMore.setVisibility(View.VISIBLE); // show read more button
		if (isCollected) { // set button text
			b.setText(getResources().getString(R.string.undo_collect));
		} else {
			b.setText(getResources().getString(R.string.collect));
		}
	}
	
	public void loadSearchMore(View view) {
		sendSearchStoryMessage(keyword);
	}
	
	public void collectStory(View view) {
		// Without an account name the user is prompted to log in and no request is sent.
		if (null == accUsername) {
			promptLogin();
		} else {
			TextView buttonText = (TextView) view.findViewWithTag("Button Text");
			final String collectText = buttonText.getText().toString();
			// The row root is assumed to sit exactly three parents above the collect button,
			// matching the nesting in ele_story_summary; changing that layout breaks this lookup.
			View storyView = (View) view.getParent().getParent().getParent();
			String story_id = storyView.getTag().toString();
			String url = Constants.SERVER_URL + Constants.PATH_STORY_COLLECT;
			Map<String, String> params = new HashMap<String, String>();
			params.put("username", accUsername);
			params.put("story", story_id);
			// The label equal to the collect string sends "do"; any other label sends "undo".
			params.put("action", 
				collectText.equals(getResources().getString(R.string.collect)) ? "do" : "undo"
			);
			showLoading();
			CustomRequest jsonObjReq = new CustomRequest(this, Method.POST,
				url, params, 
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						hideLoading();
						try {
							int code = Integer.parseInt(response.getString("code"));
							String message = response.getString("message");
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							// The server message is shown whatever the code, but the label changes
							// only when the code is 0.
							if (code == 0) {
								// update the collection status
                				JSONObject rdata = response.getJSONObject("data");
								int story_id = Integer.parseInt(rdata.getString("story"));
								// The row is located using the story id echoed back by the server,
								// not the tapped view. Its label is toggled locally rather than
								// set from server data.
								RelativeLayout storyRoot = (RelativeLayout) storyList.findViewWithTag(story_id);
								LinearLayout collectButton = (LinearLayout) storyRoot.findViewWithTag("Button Collect");
			                	TextView collectLabel = (TextView) collectButton.findViewWithTag("Button Text");
			                	String toggleText = collectLabel.getText().toString();
			                	if (toggleText.equals(getResources().getString(R.string.collect))) {
			                		collectLabel.setText(getResources().getString(R.string.undo_collect));
			                	} else {
			                		collectLabel.setText(getResources().getString(R.string.collect));
			                	}
			                	// inform other activity to update collection
			                	Intent resultIntent = new Intent();
			                    // The result tells the activity that started this one that
			                    // collections changed, so it can refresh.
			                    resultIntent.putExtra("collection_updated", "1");
			                    setResult(RESULT_OK, resultIntent);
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
	
	public void goToStory(View view) {
		// The tapped view is the row root, whose tag is the story id; the title comes from the
		// "Actual Node" child.
		String story_id = view.getTag().toString();
		Intent intent = new Intent(getApplicationContext(), StoryTimelineActivity.class);
		// With FLAG_ACTIVITY_SINGLE_TOP, a timeline already on top of the stack receives the
		// intent instead of a new instance being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("story_id", story_id);
		LinearLayout actualNode = (LinearLayout) view.findViewWithTag("Actual Node");
		TextView st = (TextView) actualNode.findViewWithTag("Story Title");
		String story_title = st.getText().toString();
		intent.putExtra("story_title", story_title);
	    startActivity(intent);
	}
	
}
