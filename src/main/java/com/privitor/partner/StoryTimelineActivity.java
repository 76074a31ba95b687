/*
 * Shows one story as a scrollable timeline of paragraphs, with a local cache shown first and
 * server pages loaded after it, and lets a logged-in user append paragraphs and read or post
 * comments on a paragraph. Reading flows through sendListParagraphMessage into
 * addParagraphToTimeline, which places each paragraph next to its parent according to the current
 * reading order. Appending is optimistic: the text is shown at once under a Long query-token tag,
 * and the server reply swaps that tag for the Integer paragraph id. Lookups, sharing and
 * commenting all tell the two kinds of view tag apart. Comments are paged per paragraph through
 * commentPage, and only one comment list is open at a time.
 */
package com.privitor.partner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privitor.partner.db.DBParagraph;
import com.privitor.partner.db.DatabaseHelper;
import com.privitor.partner.volley.CustomRequest;
import com.privitor.partner.volley.MessageQueue;
import com.privitor.partner.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StoryTimelineActivity extends BaseActivity {
	private Button btnAppend;
	private Button btnSubmit;
	private Button btnComment;
	private Button btnCancel;
	private EditText appendBox;
	private EditText commentBox;
	private ScrollView storyList;
	private TextView storyTitle;
	private LinearLayout paragraphList;
	private RelativeLayout readMore;
	private TextView switchAscending;
	
	private static final String TAG = StoryTimelineActivity.class.getSimpleName();
	
	/**
	 * Local store of each story's paragraphs; it is filled only by ascending server loads and
	 * emptied on the first live result.
	 */
	DatabaseHelper dbHelper ;
	/** in-class accumulable vars or flags **/
	private int storyID = 0;
	private int paraID = 0;//last para id will be used to append stories
	/**
	 * Count of paragraphs received from the server in the current reading order, sent as "offset";
	 * cached rows shown in onCreate do not count, and switching order resets it to 0.
	 */
	private int paraOffset = 0;
	/**
	 * Set when the user confirms appending despite the warning dialog, which makes the submit send
	 * "0" as the parent paragraph; confirmParagraph clears it.
	 */
	private boolean forceToAppend = false;
	/**
	 * True for a new story, after any successful descending load, or after an ascending load
	 * returns an empty page; it lets doToggleAppendBox skip its warning.
	 */
	private boolean reachToLatest = false;
	/**
	 * True after a forward comment page comes back empty; submitComment then shows the new comment
	 * locally instead of waiting for a reload.
	 */
	private boolean reachToLatestComment = false;
	/**
	 * Paragraph id of the comment list opened last; both the comment list requests and comment
	 * submits use it.
	 */
	private int paraIDToComment = 0;
	/**
	 * Gates submitParagraph. It is set after any parseable read response, even one with a non-zero
	 * code, and when the appending mode is entered.
	 */
	private boolean appendable = false;
	private boolean ascendReading = true;
	/**
	 * Prevents overlapping read requests; both the success and the error listener clear it.
	 */
	private boolean isLoading = false;
	/**
	 * Stays true until the first successful read response, which then discards the cached views
	 * and rows so that server data replaces them.
	 */
	private boolean waitForLiveResult = true;
	/**
	 * Comment page index sent with the next list request; it moves only when a non-empty page
	 * arrives, and closing a list resets it to 0.
	 */
	private int commentPage = 0;
	/**
	 * Once the user confirms the warning dialog, it stops the dialog from being shown again.
	 */
	private boolean notReachToLatestAlerted = false;
	
	/**
	 * Two launch modes are chosen by intent extras: an existing story ("story_id") or a newly
	 * created one ("new_story_id"). The id strings must parse as integers or parseInt throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story_timeline);
		
		btnAppend = (Button) findViewById(R.id.btn_append);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnComment = (Button) findViewById(R.id.btn_comment);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		appendBox = (EditText) findViewById(R.id.append_box);
		commentBox = (EditText) findViewById(R.id.comment_box);
		storyList = (ScrollView) findViewById(R.id.story_list);
		storyTitle = (TextView) findViewById(R.id.story_title);
		paragraphList = (LinearLayout) findViewById(R.id.paragraph_list);
		readMore = (RelativeLayout) findViewById(R.id.read_more);
		switchAscending = (TextView) findViewById(R.id.switch_ascending);
		
		dbHelper = new DatabaseHelper(this);
		Intent i = getIntent();
		if (i.getStringExtra("story_id") != null){
			storyID = Integer.parseInt(i.getStringExtra("story_id"));
			String s = i.getStringExtra("story_title");
			storyTitle.setText(s);
			
			// Cached paragraphs are drawn right away for a fast first screen; the first live
			// response removes them again and rebuilds the list from the server.
			List<DBParagraph> paras = dbHelper.getAllParagraphs(storyID);
			for (int pIndex = 0; pIndex < paras.size(); pIndex++){
				DBParagraph p = paras.get(pIndex);
				addParagraphToTimeline(p);
			}
			this.sendListParagraphMessage();	
			
		}else if (i.getStringExtra("new_story_id") != null){
			reachToLatest = true;
			storyID = Integer.parseInt(i.getStringExtra("new_story_id"));
			String s = i.getStringExtra("new_story_title");
			storyTitle.setText(s);
			
			if (appendBox.getVisibility() == View.GONE){
				doToggleAppendBox(true);
				appendBox.setHint("为新的故事写一个开头吧...");
			}
		}
	}

	/**
	 * Requests the next page of paragraphs from paraOffset in the current order. For example,
	 * after 20 ascending paragraphs the request carries offset=20 and mode=ASC, and the server
	 * decides the page size. Calls made while a request is pending are ignored.
	 */
	private void sendListParagraphMessage(){
		if (!this.isLoading){
			String url = Constants.SERVER_URL + Constants.PATH_STORY_READ;
			Map<String, String> params = new HashMap<String, String>();
			params.put("story_id", String.valueOf(storyID));
			params.put("offset", String.valueOf(paraOffset));
			params.put("mode", ascendReading ? "ASC" : "DESC");
			
			// The flag is set before the request is queued, so a second tap on read-more during
			// the request does nothing.
			this.isLoading = true;
			this.showLoading();
			CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
	                url, params,
	                new Response.Listener<JSONObject>() {

	                    @Override
	                    public void onResponse(JSONObject msg) {
	                    	isLoading = false;
	                    	hideLoading();
	                        try {
	                        	// Only code 0 is handled. Any other code still falls through to
	                        	// setting appendable below.
	                        	int code = Integer.parseInt(msg.getString("code"));	                        	
	                			if (code == 0){
	                				JSONArray list = msg.getJSONArray("data");
	                				
	                				if (waitForLiveResult){
	                					waitForLiveResult = false;
	                					paragraphList.removeAllViews();
	                					dbHelper.deleteParagraphsOfAStory(storyID);
	                				}
	                				
	                				if (!ascendReading){
                						reachToLatest = true;//in descending mode, loaded result must have reached to the latest
                					}
	                				
	                				// An empty ascending page means the end of the story is
	                				// reached; in descending mode that was already assumed above.
	                				if (list.length() == 0){
	                					Toast.makeText(getApplicationContext(), "没有更多段落", Toast.LENGTH_SHORT).show();
	                					if (ascendReading){
	                						reachToLatest = true;
	                					}
	                					
	                				}else{
	                					if (ascendReading){
	                						// Ascending pages arrive oldest first and are added in
	                						// server order. paraID keeps the highest id seen, e.g.
	                						// ids 5,6,7 leave it at 7.
	                						for (int i = 0; i < list.length(); i++){
			                					JSONObject para = (JSONObject)list.get(i);
			                					int id = Integer.parseInt(para.getString("id"));
			                					paraID = Math.max(id, paraID);//last para id will be used to append stories
			                					String author = para.getString("username");
			                					String content = para.getString("content");
			                					String time = para.getString("create_time");
			                					int parent_id = Integer.parseInt(para.getString("parent_id"));
			                					addParagraphToTimeline(id, author,content,time,parent_id);
			                					// Only ascending results are written to the cache,
			                					// so the cache holds paragraphs in reading order
			                					// from the start.
			                					dbHelper.addParagraph(new DBParagraph(id, storyID, parent_id, author, time, content));
			                					paraOffset++;
			                				}
	                					}else{
	                						// Descending pages are walked from last to first so
	                						// that each paragraph's parent is already on screen.
	                						// For example, [30,29,28] is added as 28, then 29
	                						// inserted above 28, then 30 above 29, giving
	                						// 30,29,28.
	                						for (int i = list.length() - 1; i >= 0; i--){
			                					JSONObject para = (JSONObject)list.get(i);
			                					int id = Integer.parseInt(para.getString("id"));
			                					paraID = Math.max(id, paraID);
			                					String author = para.getString("username");
			                					String content = para.getString("content");
			                					String time = para.getString("create_time");
			                					int parent_id = Integer.parseInt(para.getString("parent_id"));
			                					
			                					addParagraphToTimeline(id,author,content,time,parent_id);
			                					// Descending results are not cached, but they still
			                					// advance the offset for the next descending page.
			                					paraOffset++;
			                				}
	                					}
	                					
	                				}
	                				
	                			}
	                			appendable = true;
	                		  
	                        } catch (JSONException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }, new Response.ErrorListener() {
	                	@Override
	                	public void onErrorResponse(VolleyError error) {
	                		isLoading = false;
	                		showRequestError();
	                	}
	                });
			MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);	
		}
		
	}
	/**
	 * Click handler for the append button; without a logged-in user it only prompts for login.
	 */
	public void toggleAppendBox(View v) {
		if(accUsername == null){
			this.promptLogin();
		}else{
			doToggleAppendBox(false);
		}
	}
	
	/**
	 * Warns before appending when the latest paragraph may not be loaded yet, unless this is a new
	 * story. Confirming calls switchToMode("appending"), which sets appendable, so later taps take
	 * the else branch directly. Cancelling leaves the flags unchanged, so the dialog shows again
	 * next time.
	 */
	private void doToggleAppendBox(boolean isFirst){
		if (!reachToLatest && !appendable && !isFirst){
			if (!this.notReachToLatestAlerted) {
				new AlertDialog.Builder(StoryTimelineActivity.this)
				.setMessage("可能未到最新段落。是否续写？")
				.setPositiveButton(R.string.append,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// With forceToAppend set, the next submit names parent "0" instead
								// of paraID.
								switchToMode("appending");
								forceToAppend = true;
								notReachToLatestAlerted = true;
							}
						}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		}else{
			switchToMode("appending");
		}
	}
	
	/**
	 * Returns to reading mode; the text typed in the boxes is kept.
	 */
	public void cancelEditor(View v){
		switchToMode("reading");
	}
	 //reading, appending, commenting
    private void switchToMode(String section){
		 
		 if(section.equals("reading")){
			appendBox.setVisibility(View.GONE);
			commentBox.setVisibility(View.GONE);
			btnAppend.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.GONE);
			btnComment.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			storyList.setVisibility(View.VISIBLE);
			switchAscending.setVisibility(View.VISIBLE);
			 
		 }else if (section.equals("appending")){
			// Entering the editor marks appending as allowed, so submitParagraph accepts the text.
			this.appendable = true; 
			appendBox.setVisibility(View.VISIBLE);
			commentBox.setVisibility(View.GONE);
			btnAppend.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.VISIBLE);
			btnComment.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
			storyList.setVisibility(View.GONE);
			switchAscending.setVisibility(View.GONE);
			 
		 }else if (section.equals("commenting")){
			appendBox.setVisibility(View.GONE);
			commentBox.setVisibility(View.VISIBLE);
			btnAppend.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.GONE);
			btnComment.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			storyList.setVisibility(View.GONE);
			switchAscending.setVisibility(View.GONE);
			
		 }
	 }
	
	/**
	 * Blank or whitespace-only text is ignored silently; before any read response or editor entry
	 * it only shows a wait toast. The millisecond timestamp becomes the token that links the
	 * placeholder view to the server reply.
	 */
	public void submitParagraph(View v) {
		if(appendable){
			String content = appendBox.getText().toString();
			if(content.trim().length()>0){
				long queryToken = System.currentTimeMillis();
				//先在前端让用户看到
				frontendAddParagraph(content, queryToken);
				//再尝试往服务器发
				this.sendSubmitParagraphMessage(content, queryToken);
			}
		}else{
			Toast.makeText(this, "请稍候...", Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * The "paragraph" parameter names the parent the new text continues from: the highest loaded
	 * id, or "0" when the user forced the append.
	 */
	private void sendSubmitParagraphMessage(String content, long queryToken){
		String url = Constants.SERVER_URL + Constants.PATH_STORY_APPEND;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", accUsername);
		params.put("story", String.valueOf(storyID));
		
		if (this.forceToAppend){
			params.put("paragraph", "0");
		}else{
			params.put("paragraph", String.valueOf(paraID));
		}
		
		params.put("content", content);
		params.put("query_token", String.valueOf(queryToken));
		
		this.showLoading();
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject msg) {
                    	Log.d(TAG, msg.toString());
                    	hideLoading();
                        try {
                        	// The server echoes the token back, and confirmParagraph uses it to
                        	// find the placeholder view.
                        	String queryToken = msg.getString("query_token");
                        	String message = msg.getString("message");
                        	if(!msg.equals("")){                        	
                        		Toast.makeText(getApplicationContext(), msg.getString("message"), Toast.LENGTH_SHORT).show();
                        	}
                			int code = Integer.parseInt(msg.getString("code"));
                			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                			
                			if (code == 0){//如果发表成功，把段落id更新
                				// "data" is read as a string and parsed again, so the cast
                				// requires the server to put a JSON object there.
                				String data = msg.getString("data");
                				JSONTokener dataParser = new JSONTokener(data);
                				JSONObject dataJSON = (JSONObject) dataParser.nextValue();
                				int storyId = Integer.parseInt(dataJSON.getString("story_id"));
                				int paraId = Integer.parseInt(dataJSON.getString("paragraph_id"));
                				confirmParagraph(storyId, paraId, queryToken);//set the new paraId
                			}
                		  
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                	@Override
                	public void onErrorResponse(VolleyError error) {
                		// On a network error the placeholder stays on screen with its warning
                		// background and its Long tag, so sharing and commenting on it keep
                		// showing the wait toast.
                		showRequestError();
                	}
                });
		MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);	 
		
	}
	/**
	 * Builds an unconfirmed paragraph view: content, local time and a warning background, with the
	 * author left as the layout gives it. It goes at the end when reading ascending and at the top
	 * when descending, and the screen then returns to reading mode.
	 */
	public void frontendAddParagraph(String content, long queryToken){
		
		LayoutInflater inflater = (LayoutInflater)getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.ele_story_paragraph, null);
		
		TextView paraContent = (TextView)addView.findViewWithTag("Paragraph Content");
		paraContent.setText(content);
		
		TextView paraTime = (TextView)addView.findViewWithTag("Paragraph Time");
		paraTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		
		// The Long tag keeps this view apart from confirmed paragraphs, whose tags are Integers;
		// getIndexByParaID skips it, and share and comment refuse it.
		addView.setTag(queryToken);
		
		addView.findViewWithTag("Story Paragraph").setBackgroundColor(getResources().getColor(R.color.ir_white_red));//add warning sign
		if(ascendReading){
			this.paragraphList.addView(addView);
		}else{
			this.paragraphList.addView(addView,0);
		}
		
		this.switchToMode("reading");
		addView.requestFocus();
	}
	/**
	 * Promotes the placeholder once the server has stored it: it marks the time and replaces the
	 * token tag with the real paragraph id. The story check ignores replies for a different story.
	 */
	public void confirmParagraph(int storyId, int paraId, String queryToken){
		
		// The tag was stored as a Long, and tag lookup uses equals, so the token must be parsed
		// back to a Long to match.
		View v = this.paragraphList.findViewWithTag(Long.parseLong(queryToken));
		if(storyID == storyId && v != null){//v is gone when the list was reloaded meanwhile
			TextView paraTime = (TextView)v.findViewWithTag("Paragraph Time");
			paraTime.setText(paraTime.getText()+" (发表成功)");
			v.setTag(paraId);
		}
		forceToAppend = false;
	}
	/**
	 * Adapts a cached DB row to the field-based overload.
	 */
	public void addParagraphToTimeline(DBParagraph para ) {
		addParagraphToTimeline(para.getID(), para.getAuthor(),para.getContent(),para.getTime(),para.getParentID());
		
	}
	
	/**
	 * Adds a paragraph once only, keyed by its id, and places it relative to its parent.
	 * Ascending, it goes right after the parent (parent at 3, so insert at 4); descending, it goes
	 * at the parent's index, which puts it above.
	 */
	public void addParagraphToTimeline(int id, String author, String content, String time, int parent_id) {
		if(findParagraphByID(id) == null){
			LayoutInflater inflater = (LayoutInflater)getBaseContext()
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View addView = inflater.inflate(R.layout.ele_story_paragraph, null);
			
			TextView paraAuthor = (TextView)addView.findViewWithTag("Paragraph Author");
			paraAuthor.setText((author.equals(accUsername)) ? "我" : author);
			
			TextView paraContent = (TextView)addView.findViewWithTag("Paragraph Content");
			paraContent.setText(content);
			
			TextView paraTime = (TextView)addView.findViewWithTag("Paragraph Time");
			paraTime.setText(time);
					
			addView.setTag(id);		
			
			// Without the parent on screen, the fallback index is 0 when ascending (so the insert
			// lands at position 1) and the child count when descending (so it goes at the end).
			int index = getIndexByParaID(parent_id);
			
			// On an empty list, index+1 would pass the child count and addView would throw, so the
			// first view is appended plainly.
			if(paragraphList.getChildCount() == 0){
				paragraphList.addView(addView);
			}else{
				paragraphList.addView(addView, ascendReading ? index + 1 : index);
			}
					
			// The read-more control shows only after at least one paragraph is on screen.
			this.readMore.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Scans from the bottom for the child whose Integer tag equals id and returns its position.
	 * Views with Long tokens are skipped. If none matches, it returns 0 when ascending or the
	 * child count when descending.
	 */
	private int getIndexByParaID(int id){
		int len = paragraphList.getChildCount();
		int index = ascendReading ? 0 : len;//if not found
		for(int i = len-1; i >= 0; i--){
			View v = paragraphList.getChildAt(i);
			//unconfirmed paragraphs carry their Long query token as tag
			if(v != null && v.getTag() instanceof Integer){
				// The tag is unboxed before comparing, so the ids are compared by value.
				if((Integer) v.getTag() == id){
					index = i;
					break;
				}
			}
				
		}
		return index;
	}
	
	//looks among the paragraphs only: comment items carry ids of another series
	private View findParagraphByID(int id){
		// Checks the child at the returned position, because the not-found fallback may point at
		// another paragraph or past the end (getChildAt gives null there). For example, id 7 not
		// shown while ascending checks child 0, whose tag is not 7, so the method returns null.
		View v = paragraphList.getChildAt(getIndexByParaID(id));
		return v != null && Integer.valueOf(id).equals(v.getTag()) ? v : null;
	}
	
	/**
	 * Loads the next page in the current order from the current offset.
	 */
	public void loadReadMore(View v) {
		sendListParagraphMessage();
	}
	
	/**
	 * The label text holds the current order. Switching clears the views and the offset and
	 * reloads, but the cache is left alone because waitForLiveResult is already false.
	 */
	public void switchAscending(View v){
		if (switchAscending.getText().toString().equals("换成逆向")){
			switchAscending.setText("换成正向");
			ascendReading = false;
			paragraphList.removeAllViews();
		}else{
			switchAscending.setText("换成逆向");
			ascendReading = true;
			paragraphList.removeAllViews();
		}
		paraOffset = 0;
		sendListParagraphMessage();
	}
	
	/**
	 * Walks up from the share button through the nesting of the paragraph layout: two levels up to
	 * find the content, four levels up to the paragraph root, whose tag holds the id.
	 */
	public void openParagraphSharing(View v){
		View parent = (LinearLayout)v.getParent();
		TextView contentView = (TextView)(((LinearLayout)parent.getParent()).findViewWithTag("Paragraph Content"));
		String content = contentView.getText().toString();
		// Content of exactly the limit length is cut too: with a limit of 20, a 20-character text
		// becomes those 20 characters plus "...".
		if(content.length() >= Constants.MAX_LEN_SHARE_TITLE){
			content = content.substring(0, Constants.MAX_LEN_SHARE_TITLE)+"...";
		}
		sharingTitle = "看看我新写的故事章节:"+content;
		sharingDescription = "快来”合作家“一起写吧，很好玩的！#点击可阅读已有的章节#";
		//得到para id; an unconfirmed paragraph carries its Long query token instead
		Object para_id = ((View) v.getParent().getParent().getParent().getParent()).getTag();
		if(!(para_id instanceof Integer)){
			Toast.makeText(this, "请稍候...", Toast.LENGTH_SHORT).show();
			return;
		}

		// The shared link is the web path followed by the story id and the paragraph id, e.g.
		// ".../12/345".
		sharingUrl = Constants.SHARE_URL_BASE + Constants.PATH_STORY_WEB + "/" + storyID+"/"+para_id;
		openSharing();
	}
	
	/**
	 * Opens or closes the comment list of the paragraph that holds the tapped button; the button's
	 * tag ("Open"/"Closed") holds that state. The list layout is inflated the first time only and
	 * shown again on later openings.
	 */
	public void toggleComment(View v){
		TextView cmBtn = (TextView)v;
    	View storyParagraph = (View)cmBtn.getParent().getParent();
		View btnZone = (View)storyParagraph.getParent().getParent();
		
		View commentZone = btnZone.findViewWithTag("Comment Zone");
		
    	// A null tag means the button was never used, which counts as closed.
    	if(cmBtn.getTag() == null || cmBtn.getTag().toString().equals("Closed")){
    		if(!(btnZone.getTag() instanceof Integer)){//unconfirmed: its tag is the Long query token, no para id yet
    			Toast.makeText(this, "请稍候...", Toast.LENGTH_SHORT).show();
    			return;
    		}
    		//self-closing mechanism: shut the list that is open, as a tap on its 评论 would
    		View alreadyOpenCommentBtn = this.paragraphList.findViewWithTag("Open");
    		if(alreadyOpenCommentBtn != null){
    			// That button is tagged "Open", so the recursive call takes the closing branch,
    			// which hides its zone and resets commentPage before this list loads.
    			toggleComment(alreadyOpenCommentBtn);
    		}
    		cmBtn.setTag("Open");
        	
        	//获取 para id
        	String para_id = btnZone.getTag().toString();
        	// The confirmed paragraph's Integer tag becomes the target of the list and submit
        	// requests.
        	this.paraIDToComment = Integer.parseInt(para_id);
        	
        	// The zone is looked up before inflation, so its absence marks the first opening for
        	// this paragraph.
        	if(commentZone == null){
        		LayoutInflater inflater = (LayoutInflater)getBaseContext()
    	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		View listView = inflater.inflate(R.layout.ele_comment_list, null);
        		
        		ViewGroup contentWrapperReal = (ViewGroup)btnZone.findViewWithTag("Content Wrapper");
        		contentWrapperReal.addView(listView);
        		
        		sendListCommentMessage();//is async
        	}else{
        		btnZone.findViewWithTag("Comment Zone").setVisibility(View.VISIBLE);
        		sendListCommentMessage();//closing reset commentPage: show the first page again
        	}
    	}else{//click again, shut down it
    		// Closing also resets commentPage, so the next opening starts again from the first
    		// page.
    		closeCommentList(commentZone);
        	cmBtn.setTag("Closed");
    	}

	}
	private void closeCommentList(View alreadyListCommentZone) {
		alreadyListCommentZone.setVisibility(View.GONE);
		commentPage = 0;//recover 到初始
	}
	/**
	 * Default paging goes forward.
	 */
	private void sendListCommentMessage() {
		sendListCommentMessage(true);
	}
	/**
	 * Sends the current page and direction. The reply's own "paragraph" and "forward" values are
	 * used for rendering, so a late reply still fills the list it was requested for.
	 */
	private void sendListCommentMessage(boolean forward) {
		String url = Constants.SERVER_URL + Constants.PATH_PARA_LIST_COMMENT;
		Map<String, String> params = new HashMap<String, String>();
		params.put("paragraph", String.valueOf(paraIDToComment));
		params.put("page", String.valueOf(commentPage));
		params.put("forward", String.valueOf(forward));
		
		this.showLoading();
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject msg) {
                    	Log.d(TAG, msg.toString());
                    	hideLoading();
                        try {
                        	int code = Integer.parseInt(msg.getString("code"));	  
                        	String para_id = msg.getString("paragraph");
                			if (code == 0){
                				JSONArray list = msg.getJSONArray("data");
                				// An empty forward page marks the newest comments as reached; an
                				// empty backward page changes no state.
                				boolean forward = Boolean.parseBoolean(msg.getString("forward"));
                				if (list.length() == 0){//最新页了
                					Toast.makeText(getApplicationContext(), "已无更多评论", Toast.LENGTH_SHORT).show();
                					if (forward){
                						reachToLatestComment = true;
                					}
                				}else{
                					reachToLatestComment = false;
                					// The comment list is found inside the paragraph view that
                					// carries the id the server echoed.
                					LinearLayout target = (LinearLayout)findParagraphByID(Integer.parseInt(para_id)).findViewWithTag("Comment List");
	                				target.removeAllViews();//刷新整个评论list
	                				for (int i = 0; i < list.length(); i++){
	                					JSONObject cmt = (JSONObject)list.get(i);
	                					int id = Integer.parseInt(cmt.getString("id"));
	                					String author = cmt.getString("username");
	                					String comment = cmt.getString("comment");
	                					String time = cmt.getString("create_time");	   				
	                					addCommentToList(target, id,author,comment,time);
	                				}
	                				
	                				// The page index changes only after a non-empty page, e.g. the
	                				// first forward load of page 0 leaves commentPage at 1.
	                				if (forward){
	                					commentPage++;
	                				}else{
	                					commentPage--;
	                				}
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
	 * Appends one comment row at the end, tagged with its id; comment ids are a separate series
	 * from paragraph ids.
	 */
	private void addCommentToList(LinearLayout target, int cmt_id, String author, String comment, String time){
		LayoutInflater inflater = (LayoutInflater)getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = inflater.inflate(R.layout.ele_comment_item, null);
		addView.setTag(cmt_id);
		((TextView)addView.findViewWithTag("Author")).setText(author);
		((TextView)addView.findViewWithTag("Time")).setText(time);
		((TextView)addView.findViewWithTag("Comment")).setText(comment);			
		
		target.addView(addView);
	}
	
	
	/**
	 * Going back is offered only past the first page; at 0 it only shows the no-more toast.
	 */
	public void prevCommentPage(View v){
		if(commentPage > 0){
			this.sendListCommentMessage(false);
		}else{
			Toast.makeText(this, "已无更多评论", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Forward paging has no local bound; the server's empty page sets reachToLatestComment.
	 */
	public void nextCommentPage(View v){
		this.sendListCommentMessage();
	}
	
	/**
	 * Like appending, commenting requires a logged-in user.
	 */
	public void openCommentEditor(View v){
		if(accUsername == null){
			this.promptLogin();
		}else{
			switchToMode("commenting");
		}
	}
	
	/**
	 * Blank text is ignored. The request goes first; when the newest page is showing, the comment
	 * is also added at once under the placeholder id -1, found two levels above the tapped button.
	 */
	public void submitComment(View v){
		String comment = commentBox.getText().toString();
		if(!comment.trim().equals("")){ 
			sendSubmitCommentMessage(comment);
			
			if(this.reachToLatestComment){
				/**
				 * 在最新页 在界面上添加，不再刷
				 */
				LinearLayout commentList =  (LinearLayout) ((ViewGroup)v.getParent().getParent()).findViewWithTag("Comment List");
				addCommentToList(commentList, -1, "我", comment, "刚刚");
			}
			
		}
	}
	
	/**
	 * Posts the comment for the paragraph whose list was opened last. Success returns to reading
	 * mode; on failure the editor stays open with the text.
	 */
	private void sendSubmitCommentMessage(String comment) {
		String url = Constants.SERVER_URL + Constants.PATH_PARA_COMMENT;
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", accUsername);
		params.put("paragraph", String.valueOf(paraIDToComment));
		params.put("comment", comment);
		
		showLoading();
		CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
                url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject msg) {
                    	Log.d(TAG, msg.toString());
                    	hideLoading();
                        try {
                        	String message = msg.getString("message");
                			int code = Integer.parseInt(msg.getString("code"));
                			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                			
                			if (code == 0){//如果发表成功，
                				switchToMode("reading");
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
