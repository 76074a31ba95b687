/*
 * Creates a new story. The screen collects a title and a privacy choice, posts them with the
 * signed-in username to the story-create endpoint, and opens the new story's timeline when the
 * reply's code is 0. Privacy is kept in a field that the radio group's listener updates, so the
 * request sends the last selection, or "public" if the user never changed it.
 */
package com.privitor.partner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privitor.partner.volley.CustomRequest;
import com.privitor.partner.volley.MessageQueue;
import com.privitor.partner.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewStoryActivity extends BaseActivity {
    private static final String TAG = NewStoryActivity.class.getSimpleName();
    private EditText titleEdit;
    /**
     * Default sent when no radio button change has happened.
     */
    private String storyPrivacy = "public";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_story);

        titleEdit = (EditText) findViewById(R.id.new_story_title);

        RadioGroup group = (RadioGroup) findViewById(R.id.story_privacy);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rGrp, int checkedId) {
                int radioButtonID = rGrp.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) findViewById(radioButtonID);
                // The selected button's tag string is the value sent as "privacy", so every button
                // in the group needs a tag.
                storyPrivacy = rb.getTag().toString();
            }
        });
    }

    public void createAndGoToStory(View v) {
        String title = titleEdit.getText().toString().trim();
        // An empty or all-space title falls back to the field's hint text, so a title is always
        // sent.
        if(title.equals("")) {
            title = titleEdit.getHint().toString().trim();
        }
        //get server path
        String url = Constants.SERVER_URL + Constants.PATH_STORY_CREATE;
        //add parameters
        Map<String, String> params = new HashMap<>();
        // accUsername is inherited from BaseActivity.
        params.put("username", accUsername);
        params.put("title", title);
        params.put("privacy", storyPrivacy);
        //start loading
        showLoading();
        //make the request
        CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
                url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject msg) {
                Log.d(TAG, msg.toString()); //print returned json string
                hideLoading();
                try {
                    // All four fields are read before the code check. A reply missing any of them
                    // throws and navigates nowhere, even with code 0. This title is the server's
                    // and shadows the one sent.
                    String title = msg.getString("title");
                    String message = msg.getString("message");
                    String data = msg.getString("data");
                    int code = Integer.parseInt(msg.getString("code"));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    //move to story timeline
                    if(code == 0) {
                        Intent intent = new Intent(getApplicationContext(), StoryTimelineActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The timeline receives the title and the story id from the parsed "data"
                        // string as extras.
                        intent.putExtra("new_story_title", title);
                        //parse data and find story id
                        JSONTokener dataParser = new JSONTokener(data);
                        JSONObject dataJSON = (JSONObject) dataParser.nextValue();
                        intent.putExtra("new_story_id", dataJSON.getString("story_id"));
                        //all data collected, finally move into story timeline
                        startActivity(intent);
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
        // Queued with TAG, the same way the login request is.
        MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }
}
