/*
 * Shows an about screen with three collapsible sections (app info, user guide, contact) filled
 * from HTML text assets, and sends user feedback to the server. onCreate finds each section's body
 * TextView by the "Content" tag inside its container and loads the matching asset only when that
 * view has no text yet. toggleSection, bound from the layout, expands one section at a time by
 * marking it with the "Active" tag. submitFeedback posts the trimmed text, plus the stored
 * username when signed in, through the shared request queue and shows either the server's message
 * or the base class's error toast.
 */
package com.privitor.partner;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privitor.partner.volley.CustomRequest;
import com.privitor.partner.volley.MessageQueue;
import com.privitor.partner.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
	private final static String TAG = AboutActivity.class.getSimpleName();
	
	private TextView appInfoText;
	private TextView userGuideText;
	private TextView contactUsText;
	
	private EditText feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		
		feedback = (EditText)findViewById(R.id.feedback_text);
		
		// The three sections share one layout, so each body is found by its "Content" tag under
		// the section's own id rather than by a unique id.
		appInfoText = (TextView)findViewById(R.id.app_info).findViewWithTag("Content");
		userGuideText = (TextView)findViewById(R.id.use_guide).findViewWithTag("Content");
		contactUsText = (TextView)findViewById(R.id.contact_us).findViewWithTag("Content");
		
		BufferedReader reader = null;
		try {
			// An asset is read only when the layout gave this view no text of its own.
			if(appInfoText.getText().equals("")) {
				reader = new BufferedReader(new InputStreamReader(getAssets().open("appinfo.txt")));
				String mLine = reader.readLine();
			    StringBuffer sb = new StringBuffer();
			    // Lines are joined with no separator, so line breaks in the asset file are lost.
			    // Visible breaks must come from HTML tags that Html.fromHtml renders.
			    while (mLine != null) {
			        sb.append(mLine);
			        mLine = reader.readLine();
			    }		    
				appInfoText.setText(Html.fromHtml(sb.toString()));
				reader.close();
			}
			
			if(userGuideText.getText().equals("")) {
				reader = new BufferedReader(new InputStreamReader(getAssets().open("userguide.txt")));
				String mLine = reader.readLine();
			    StringBuffer sb = new StringBuffer();
			    while (mLine != null) {
			        sb.append(mLine);
			        mLine = reader.readLine();
			    }		    
				userGuideText.setText(Html.fromHtml(sb.toString()));
				reader.close();
			}
			
			if(contactUsText.getText().equals("")) {
				reader = new BufferedReader(new InputStreamReader(getAssets().open("contactus.txt")));
				String mLine = reader.readLine();
			    StringBuffer sb = new StringBuffer();
			    while (mLine != null) {
			        sb.append(mLine);
			        mLine = reader.readLine();
			    }		    
				contactUsText.setText(Html.fromHtml(sb.toString()));
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block closes whichever reader was opened last.
			if(reader != null) {
				try {
					reader.close();
				} catch(IOException e) {
			        e.printStackTrace();
			    }	
			}
		}
	}
	
	/**
	 * Tapping the expanded section collapses it. Tapping another section collapses the sibling
	 * tagged "Active" first and then expands the tapped one. For example, with A open, tapping B
	 * hides A's wrapper and button and clears A's tag, then tags B "Active" and shows its wrapper.
	 * The "Button" child is optional and is shown only while its section is expanded.
	 */
	public void toggleSection(View activeSection) {
		if(activeSection.getTag()!=null && 
			activeSection.getTag().equals("Active")) {
			
			activeSection.findViewWithTag("Content Wrapper").setVisibility(View.GONE);
			if(activeSection.findViewWithTag("Button") != null) {
				activeSection.findViewWithTag("Button").setVisibility(View.GONE);
			}
			activeSection.setTag(null);
			
		} else {
			// Searching from the parent finds the expanded sibling. findViewWithTag returns the
			// first match, so this relies on at most one section carrying "Active".
			View previousActive = ((ViewGroup)activeSection.getParent()).findViewWithTag("Active");
			if(previousActive != null) {
				previousActive.findViewWithTag("Content Wrapper").setVisibility(View.GONE);
				if(previousActive.findViewWithTag("Button") != null) {
					previousActive.findViewWithTag("Button").setVisibility(View.GONE);
				}
				previousActive.setTag(null);
			}
		
			activeSection.setTag("Active");
			View wrapper = activeSection.findViewWithTag("Content Wrapper");
			if(activeSection.findViewWithTag("Button") != null) {
					activeSection.findViewWithTag("Button").setVisibility(View.VISIBLE);
			}
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Empty or whitespace-only text sends nothing. Text like "  ok " is sent as "ok".
	 */
	public void submitFeedback(View v) {
		String fbText = feedback.getText().toString().trim();
		if(fbText.length()!=0) {
                        String url = Constants.SERVER_URL + Constants.PATH_FEEDBACK;
                        Map<String, String> params = new HashMap<String, String>();
                        // Feedback can be anonymous: the username that BaseActivity read from
                        // preferences is added only when one is stored.
                        if(accUsername!=null){
	                    params.put("username", accUsername);
                        }
                        params.put("feedback", fbText);

                        // The loader is shown before the request is queued and is hidden by both
                        // listeners: on success by hideLoading, on error by showRequestError.
                        showLoading();
                        CustomRequest jsonObjReq = new CustomRequest(AboutActivity.this, Request.Method.POST,
                                        url, params,
                                        new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject msg) {
                                                        Log.d(TAG, msg.toString());
                                                        try {
                                                        	// The loader is hidden before the reply is parsed,
                                                        	// so a reply without "message" still clears it and
                                                        	// only the toast is skipped.
                                                        	hideLoading();
                                                            	String message = msg.getString("message");
                                                            	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();     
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

                        // The request is queued under this class's simple name as its tag.
                        MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);
		}
	}	 
}
