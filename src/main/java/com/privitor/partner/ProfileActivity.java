/*
 * Shows the signed-in user's profile: name, email-verification state, three counters, and paged
 * lists of the user's own stories and paragraphs, with read-only comment pages under each
 * paragraph. onCreate fires the counter request and the first page of both lists; each list loader
 * posts its current offset and appends one inflated row per returned item, so the "more" buttons
 * continue from where the last page ended. Story rows are tagged with their Integer id and
 * paragraph rows with int[]{paragraph id, story id}; the click handlers climb parent chains from
 * the tapped button up to the row to read these tags. Comment paging keeps one shared paragraph id
 * and page counter for the whole screen, and the password, email and sharing actions use account
 * and sharing fields that this class uses but does not declare.
 */
package com.privitor.partner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privitor.partner.volley.CustomRequest;
import com.privitor.partner.volley.MessageQueue;
import com.privitor.partner.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfileActivity extends BaseActivity{
	private final static String TAG = ProfileActivity.class.getSimpleName();
	
	private RelativeLayout myMore;
	private RelativeLayout paraMore;
	private LinearLayout myStoryList;
	private LinearLayout paraList;
	private LinearLayout zonePassword;
	private LinearLayout zoneEmail;
	private EditText editPassword;
	private EditText editPasswordAg;
	private TextView btnEmail;
	private TextView hintEmail;
	
	/**
	 * Count of rows received so far in each list, sent as the next request's offset; each starts
	 * at 0 and only grows.
	 */
	private int myStoryOffset = 0;
	private int paraOffset = 0;
	/**
	 * Page position of the open comment list, moved by one after each non-empty comment response
	 * and reset to 0 when the list is closed.
	 */
	private int commentPage = 0;
	/**
	 * Paragraph whose comments the next comment request asks for; set each time a comment list is
	 * opened.
	 */
	private int paraIDToComment = 0;
	/**
	 * Time in ms when a verification mail was last requested; 0 lets the first request through.
	 */
	private long lastGetEmailTime = 0;
	
	private TextView numStories;
	private TextView numCollections;
	private TextView numParagraphs;
	private TextView username;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);
		
		zonePassword = (LinearLayout) findViewById(R.id.password_zone);
		zoneEmail = (LinearLayout) findViewById(R.id.email_zone);
		editPassword = (EditText) findViewById(R.id.edit_password);
		editPasswordAg = (EditText) findViewById(R.id.edit_password_again);
		
		username = (TextView) findViewById(R.id.username);
		numStories = (TextView) findViewById(R.id.num_stories);
		numCollections = (TextView) findViewById(R.id.num_favs);
		numParagraphs = (TextView) findViewById(R.id.num_paras);
		
		myStoryList = (LinearLayout) findViewById(R.id.my_story_list);
		paraList = (LinearLayout) findViewById(R.id.my_para_list);
		myMore = (RelativeLayout) findViewById(R.id.my_list_more);
		paraMore = (RelativeLayout) findViewById(R.id.my_para_more);
		btnEmail = (TextView) findViewById(R.id.btn_email_verify);
		hintEmail = (TextView) findViewById(R.id.hint_verified);
		
		username.setText(accUsername);
		
		// A verified account gets no verify button, only the verified hint.
		if(accVerified){
			btnEmail.setVisibility(View.GONE);
			hintEmail.setText("(邮箱已验证)");
		}
		
		sendBasicStatRequest();
		sendLoadStoryListMessage();
		sendLoadParaListMessage();
		
	}
	
	/* ----------------    My Story Related Begins  ---------------------  */
	/**
	 * Send a request to the server for retrieving a part of my story list.
	 */
	private void sendLoadStoryListMessage(){
		String url = Constants.SERVER_URL + Constants.PATH_STORY_LIST;
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", myStoryOffset + "");
		params.put("list", "my");
		params.put("username", accUsername);
		
		showLoading();
		
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						try{
							hideLoading();
							JSONArray dataArray = response.getJSONArray("data");
							int statusCode = Integer.parseInt(response.getString("code"));
							if(statusCode == 0){
								// The toast only appears for an empty page after earlier rows, so
								// an empty first load stays silent.
								if(dataArray.length() == 0&&myStoryOffset>0){
									Toast.makeText(getApplicationContext(), "没有更多故事", Toast.LENGTH_SHORT).show();
								}
								for(int i=0; i<dataArray.length(); i++){
									JSONObject item = (JSONObject) dataArray.get(i);
									int story_id = Integer.parseInt(item.getString("id"));
									String title = item.getString("title");
									String create_time = item.getString("create_time");
									String summary = item.getString("summary");
									// The summary is cut to 200 characters and " ..." is always
									// appended: a 350-character summary becomes 204 characters, a
									// 50-character one 54.
									if(summary.length()>200)
										summary = summary.substring(0, 200);
									summary += " ...";
									String privacy = item.getString("privacy");
									addStoryToList(story_id, title, summary, create_time, privacy);
									// The offset advances per row actually added, e.g. two pages
									// of 10 rows leave it at 20 for the next request.
									myStoryOffset++;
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
	
	protected void addStoryToList(int story_id, String title, String summary, String create_time, String privacy){
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.ele_story_summary_my, null);
		
		TextView storyTitle = (TextView) addView.findViewWithTag("Story Title");
		storyTitle.setText(title);
		
		// The Integer story id on the row is read back by setPrivacy and openStorySharing.
		addView.setTag(story_id);
		
		TextView storySummary = (TextView) addView.findViewWithTag("Story Summary");
		storySummary.setText(summary);
		
		TextView storyTime = (TextView) addView.findViewWithTag("Story Time");
		storyTime.setText(create_time);
		
		// The layout's default label is kept for public stories; a private story shows the
		// make-public label.
		if(privacy.equals("private")){
			TextView btnPrivacy = (TextView) addView.findViewWithTag("Privacy Button");
			btnPrivacy.setText("设为公开");
		}
		
		myStoryList.addView(addView);
		
		// The "more" button follows the list's visibility, so it stays hidden while the list is
		// collapsed.
		myMore.setVisibility(myStoryList.getVisibility());
	}
	
	public void toggleMyStoryList(View caller){
		// Collapsing hides the list and its "more" button but keeps the loaded rows and the
		// offset.
		myStoryList.setVisibility(myStoryList.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
		myMore.setVisibility(myStoryList.getVisibility());
	}
	
	public void loadMyMore(View caller){
		sendLoadStoryListMessage();
	}
	
	/**
	 * Change the privacy of a story.
	 * 
	 * @param caller
	 */
	public void setPrivacy(View caller){
		String url = Constants.SERVER_URL + Constants.PATH_STORY_UPDATE_PRIVACY;
		Map<String, String> params = new HashMap<String, String>();
		
		final TextView view = (TextView)caller;
		// The privacy button sits three levels below the story row, whose tag holds the story id.
		View listItem = (View) view.getParent().getParent().getParent();
		final int story_id = Integer.parseInt(listItem.getTag().toString());
		params.put("story", story_id + "");
		params.put("username", accUsername);
		// The button label decides the request: the "设为私密" label means the story is public now, so
		// "private" is sent, and any other label sends "public".
		params.put("privacy", view.getText().toString().equals("设为私密") ? "private" : "public");
		
		showLoading();
		
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						try{
							hideLoading();
							int statusCode = Integer.parseInt(response.getString("code"));
							String msg = response.getString("message");
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							if(statusCode == 0){
								JSONObject dataJSON = response.getJSONObject("data");
								String privacy = dataJSON.getString("privacy");
								// The label is rebuilt from the privacy the server returns, not
								// from what was requested, so it matches the stored state.
								view.setText(privacy.equals("private")?"设为公开":"设为私密");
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
	/* ----------------    My Story Related Ends  ---------------------  */
	
	
	
	/* ----------------    My Paragraph Related Begins  ---------------------  */
	/**
	 * Send a request to the server for retrieving a part of my paragraph list.
	 */
	private void sendLoadParaListMessage(){
		String url = Constants.SERVER_URL + Constants.PATH_USER_PARAGRAPHS;
		Map<String, String> params = new HashMap<String, String>();
		params.put("offset", paraOffset + "");
		params.put("username", accUsername);
		
		showLoading();
		
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						try{
							hideLoading();
							JSONArray dataArray = response.getJSONArray("data");
							int statusCode = Integer.parseInt(response.getString("code"));
							if(statusCode == 0){
								// As with stories, an empty first page shows no toast.
								if(dataArray.length() == 0&&paraOffset>0){
									Toast.makeText(getApplicationContext(), "没有更多段落", Toast.LENGTH_SHORT).show();
								}
								for(int i=0; i<dataArray.length(); i++){
									JSONObject item = (JSONObject) dataArray.get(i);
									int para_id = Integer.parseInt(item.getString("id"));
									// The story id comes from the "SID" field and is stored on the
									// row beside the paragraph id for sharing.
									int story_id = Integer.parseInt(item.getString("SID"));
									String title = item.getString("title");
									String create_time = item.getString("create_time");
									String content = item.getString("content");
									if(content.length()>200)
										content = content.substring(0, 200);
									content += " ...";
									addParagraphToList(para_id, story_id, title, content, create_time);
									paraOffset++;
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
	
	protected void addParagraphToList(int para_id, int story_id, String title, String content, String create_time){
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.ele_story_paragraph_my, null);
		
		TextView storyTitle = (TextView) addView.findViewWithTag("Story Title");
		storyTitle.setText(title);
		
		int[] idArray = {para_id, story_id};
		// Index 0 (paragraph id) is read by toggleComment and by the comment response when it
		// finds the matching row; both indexes are read by openParagraphSharing.
		addView.setTag(idArray);
		
		TextView paraContent = (TextView) addView.findViewWithTag("Paragraph Content");
		paraContent.setText(content);
		
		TextView storyTime = (TextView) addView.findViewWithTag("Paragraph Time");
		storyTime.setText(create_time);
		
		paraList.addView(addView);
		
		paraMore.setVisibility(paraList.getVisibility());
	}
	
	public void toggleMyParaList(View caller){
		paraList.setVisibility(paraList.getVisibility()==View.GONE ? View.VISIBLE : View.GONE);
		paraMore.setVisibility(paraList.getVisibility());
	}
	
	public void loadParaMore(View caller){
		sendLoadParaListMessage();
	}
	/* ----------------    My Paragraph Related Ends  ---------------------  */
	
	
	
	/* ----------------    My Comment Related Begins  ---------------------  */
	public void toggleComment(View caller){
		final TextView view = (TextView)caller;
		// The comment button sits two levels below its container, which sits two more levels below
		// the paragraph row holding the id tag.
		View listItem = (View) view.getParent().getParent();
		View paraview = (View) listItem.getParent().getParent();
		final View commentList = paraview.findViewWithTag("Comment Zone");
		
		// A button that was never tapped has a null tag and counts as closed, so the first tap
		// opens.
		if(view.getTag() == null || view.getTag().toString().equals("Closed")){
			view.setTag("Open");
			// Opening comments on any paragraph moves the shared paragraph id to it, so page
			// requests go to the most recently opened paragraph.
			paraIDToComment = ((int[]) paraview.getTag())[0];
			
			// A null lookup means this row has no comment zone yet, so a comment list is inflated
			// into its content wrapper.
			if(commentList==null){
				//Add comment list
				LayoutInflater inflater = (LayoutInflater) getBaseContext()
			            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View addView = inflater.inflate(R.layout.ele_comment_list, null);
				
				View writeArea = addView.findViewWithTag("Write Comment");
				// The write area of the comment list layout is hidden; comments are only read on
				// this screen.
				writeArea.setVisibility(View.GONE);
				
				ViewGroup contentWrapper = (ViewGroup) paraview.findViewWithTag("Content Wrapper");
				contentWrapper.addView(addView);
				sendListCommentMessage();
			}else{
				View commentZone = paraview.findViewWithTag("Comment Zone");
				commentZone.setVisibility(View.VISIBLE);
				sendListCommentMessage();//closing reset commentPage: show the first page again
			}
		}else{
			// Closing hides the zone and resets the shared page counter, so reopening starts from
			// the first page again.
			closeCommentList(commentList);
			view.setTag("Closed");
		}
	}
	
	private void closeCommentList(View commentList){
		commentList.setVisibility(View.GONE);
		commentPage = 0;
	}
	
	private void sendListCommentMessage(){
		sendListCommentMessage(true);
	}
	/**
	 * The forward flag is sent with the current page, echoed back by the server, and decides
	 * whether a successful response moves commentPage up or down.
	 */
	private void sendListCommentMessage(boolean forward){
		String url = Constants.SERVER_URL + Constants.PATH_PARA_LIST_COMMENT;
		Map<String, String> params = new HashMap<String, String>();
		params.put("paragraph", paraIDToComment + "");
		params.put("page", commentPage + "");
		params.put("forward", forward + "");
		
		showLoading();
		
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						hideLoading();
						try{
							int statusCode = Integer.parseInt(response.getString("code"));
							// The paragraph id is taken from the response rather than from
							// paraIDToComment, so the comments go under the row they were fetched
							// for even if another paragraph was opened meanwhile.
							String para_id = response.getString("paragraph");
							if(statusCode == 0){
								JSONArray dataJSON = response.getJSONArray("data");
								boolean forward = Boolean.parseBoolean(response.getString("forward"));
								// An empty page leaves the shown comments and the page counter
								// unchanged, so tapping next past the end does not move past the
								// last page.
								if(dataJSON.length()==0){
									Toast.makeText(getApplicationContext(), "已无更多评论", Toast.LENGTH_SHORT).show();
									return;
								}
								
								View paraItem = null;
								// Every row is checked and the last one whose tag[0] matches the
								// returned paragraph id is used.
								for(int i=0; i<paraList.getChildCount(); i++){
									if(((int[]) paraList.getChildAt(i).getTag())[0] == Integer.parseInt(para_id))
										paraItem = paraList.getChildAt(i);
								}
								LinearLayout commentList = (LinearLayout) paraItem.findViewWithTag("Comment List");
								// Each page replaces the previous one instead of appending to it.
								commentList.removeAllViews();
								for(int i=0; i<dataJSON.length(); i++){
									JSONObject item = (JSONObject) dataJSON.get(i);
									int comment_id = Integer.parseInt(item.getString("id"));
									String authorString = item.getString("username");
									String commentString = item.getString("comment");
									String timeString = item.getString("create_time");
									addCommentToList(commentList, comment_id, authorString, commentString, timeString);
								}
								// The counter moves only after a non-empty page, e.g. next from
								// page 0 sends page 0 with forward true and then sets commentPage
								// to 1.
								if(forward)
									commentPage++;
								else commentPage--;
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
	
	private void addCommentToList(LinearLayout commentList, int comment_id, String usernameString, String commentString, String timeString){
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.ele_comment_item, null);
		
		// The comment id is kept on the row as its tag.
		addView.setTag(comment_id);
		
		TextView authorView = (TextView) addView.findViewWithTag("Author");
		authorView.setText(usernameString);
		
		TextView timeView = (TextView) addView.findViewWithTag("Time");
		timeView.setText(timeString);
		
		TextView textView = (TextView) addView.findViewWithTag("Comment");
		textView.setText(commentString);
		
		commentList.addView(addView);
	}
	
	public void prevCommentPage(View caller){
		// Going back is refused at page 0, so the backward request is only sent from page 1 or
		// higher.
		if(commentPage>0)
			sendListCommentMessage(false);
		else Toast.makeText(this, "已无更多评论", Toast.LENGTH_SHORT).show();
	}
	public void nextCommentPage(View caller){
		sendListCommentMessage();
	}
	/* ----------------    My Comment Related Ends  ---------------------  */
	
	public void togglePasswordEditor(View caller){
		// Opening one editor always hides the other, so at most one of the password and email
		// zones is visible.
		zonePassword.setVisibility(zonePassword.getVisibility()==View.VISIBLE ? 
				View.GONE : View.VISIBLE);
		zoneEmail.setVisibility(View.GONE);
	}
	public void toggleEmailEditor(View caller){
		zoneEmail.setVisibility(zoneEmail.getVisibility()==View.VISIBLE ? 
				View.GONE : View.VISIBLE);
		zonePassword.setVisibility(View.GONE);
	}

	/* ----------------    Statistics Related begins  ---------------------  */
	private void sendBasicStatRequest(){
		String url = Constants.SERVER_URL + Constants.PATH_USER_STAT;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", accUsername);
		params.put("token", accToken);
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						try{
							// "data" is read as a string and parsed again with JSONTokener into an
							// object before its fields are read.
							String data = response.getString("data");
							
							int statusCode = Integer.parseInt(response.getString("code"));
							if(statusCode == 0){
								JSONTokener dataParser = new JSONTokener(data);
								JSONObject dataJSON = (JSONObject) dataParser.nextValue();
								String stories = dataJSON.getString("stories");
								String collections = dataJSON.getString("collections");
								String paragraphs = dataJSON.getString("paragraphs");
								
								numStories.setText(stories);
								numCollections.setText(collections);
								numParagraphs.setText(paragraphs);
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
		
		// Unlike the other requests this one is queued with addRequest and no TAG.
		MessageQueue.getInstance().addRequest(jsonObjReq);
	}
	/* ----------------    Statistics Related Ends  ---------------------  */
	
	
	
	/* ----------------    Account Related begins  ---------------------  */
	
	public void changePassword(View caller){
		String password = editPassword.getText().toString();
		String passwordAg = editPasswordAg.getText().toString();
		// Both fields must match before the length is checked, so a mismatch is reported first.
		if(!password.equals(passwordAg)){
			Toast.makeText(this, "两次密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		// The length limits come from Constants while the toast text names the range directly.
		if(password.length() < Constants.MIN_LEN_PASSWORD || password.length() > Constants.MAX_LEN_PASSWORD){
			Toast.makeText(this, "密码长度在6到256之间", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		String url = Constants.SERVER_URL + Constants.PATH_CHANGE_PASSWORD;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", accUsername);
		params.put("password", password);
		params.put("token", accToken);
		
		showLoading();
		
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The response carries the new token, so it is not logged
						Log.d(TAG, "changepassword response received");
						hideLoading();
						try{
							String msg = response.getString("message");
							String data = response.getString("data");
							
							int statusCode = Integer.parseInt(response.getString("code"));
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							if(statusCode == 0){
								// On success the new token from the response replaces the stored
								// "acc_token" and the in-memory accToken, so later requests from
								// this activity send the new token.
								SharedPreferences settings = getSharedPreferences(
										Constants.PREFERENCE_DEF, MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								JSONTokener dataParser = new JSONTokener(data);
								JSONObject dataJSON = (JSONObject) dataParser.nextValue();
								String token = dataJSON.getString("token");
								if (token != null) {
									editor.putString("acc_token", token);
									accToken = token;
								}
								editor.commit();
								// The password fields are cleared only after a successful change,
								// so a failed attempt keeps the typed text for a retry.
								editPassword.setText("");
								editPasswordAg.setText("");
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
	
	public void getVerificationMail(View caller){
		EditText editor = (EditText) zoneEmail.findViewWithTag("Email Address");
		String email = editor.getText().toString();
		if(!isValidEmail(email)){
			Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A second request within 60,000 ms of the last one is refused; since lastGetEmailTime
		// starts at 0, the first request always passes.
		if(System.currentTimeMillis()-lastGetEmailTime<=60*1000){
			Toast.makeText(this, "请勿在1分钟内重复发送验证请求", Toast.LENGTH_LONG).show();
			return;
		}
		
		String url = Constants.SERVER_URL + Constants.PATH_VERIFY_EMAIL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", accUsername);
		params.put("email", email);
		params.put("token", accToken);
		
		showLoading();
		
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST, 
				url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						hideLoading();
						try{
							String msg = response.getString("message");
							// The server's message is shown for every response, whatever its code.
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
							Integer.parseInt(response.getString("code"));
							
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
		
		MessageQueue.getInstance().addRequest(jsonObjReq);
		// The timestamp is taken when the request is queued, not when it answers, so a failed send
		// still starts the one-minute wait.
		lastGetEmailTime = System.currentTimeMillis();
	}
	
	public final static boolean isValidEmail(CharSequence target) {
		  // Null is rejected, and otherwise the whole input must match Android's
		  // Patterns.EMAIL_ADDRESS.
		  if (target == null) {
		    return false;
		  } else {
		    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		  }
		}
	/* ----------------    Account Related ends  ---------------------  */
	
	
	/* ----------------    Sharing Related begins  ---------------------  */
	
	public void goToStory(View caller){
		// The tapped view's tag holds the story id, and the title is read from its "Actual Node"
		// child.
		String story_id = caller.getTag().toString();
		Intent intent = new Intent(this, StoryTimelineActivity.class);
		
		// Reuse the target activity if it is already on top
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		intent.putExtra("story_id", story_id);
		
		View actualNode = caller.findViewWithTag("Actual Node");
		String title = ((TextView)actualNode.findViewWithTag("Story Title")).getText().toString();
		intent.putExtra("story_title", title);
		startActivity(intent);
	}
	
	public void openStorySharing(View caller){
		//Set global variables
		String title = ((TextView)((LinearLayout) caller.getParent()).findViewWithTag("Story Title")).getText().toString();
		sharingTitle = "我在“合作家”上写故事了,题目是《"+title+"》";
		sharingDescription = "你也快来帮我写一点吧,很好玩的! #和好友一起写故事#";
		// Three levels up is the story row whose Integer tag holds the id; story 42 gives
		// SHARE_URL_BASE + PATH_STORY_WEB + "/42".
		int story_id = (Integer) ((View) caller.getParent().getParent().getParent()).getTag();
		sharingUrl = Constants.SHARE_URL_BASE + Constants.PATH_STORY_WEB + "/" + story_id;
		openSharing();
	}
	
	public void openParagraphSharing(View caller){
		View content = (LinearLayout) caller.getParent();
		TextView contentView = (TextView) ((LinearLayout) content.getParent()).findViewWithTag("Paragraph Content");
		String contentString = contentView.getText().toString();
		// Content at or above the limit is cut to it and gets "..."; with a limit of 30, a
		// 45-character text becomes 30 characters plus "...".
		if(contentString.length()>=Constants.MAX_LEN_SHARE_TITLE)
			contentString = contentString.substring(0, Constants.MAX_LEN_SHARE_TITLE)+"...";
		sharingTitle = "看看我新写的故事章节:"+ contentString;
		sharingDescription = "快来”合作家“一起写吧，很好玩的！#点击可阅读已有的章节#";
		// The list item's tag holds {paragraph id, story id}
		int[] idArray = (int[]) ((View) caller.getParent().getParent().getParent().getParent()).getTag();
		int para_id = idArray[0];
		int story_id = idArray[1];
		// The URL ends in story id then paragraph id, e.g. {7, 42} gives ".../42/7".
		sharingUrl = Constants.SHARE_URL_BASE + Constants.PATH_STORY_WEB + "/" + story_id+"/"+para_id;
		openSharing();
	}
	/* ----------------    Sharing Related ends  ---------------------  */
	
}
