/*
 * Drives one screen that serves as both the sign-in and the sign-up form. Each of the two mode
 * buttons either flips the form to its mode or, when tapped while that mode is already showing,
 * validates the fields and posts them to the login endpoint. A successful reply stores the
 * returned username and token in private shared preferences and opens the story list. The screen
 * also toggles field hints, shows a terms panel loaded once from an asset, and posts a
 * password-recovery request after a confirmation dialog. The signinMode flag is the state that
 * decides whether a button tap switches forms or submits.
 */
package com.privitor.partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * User login screen
 */
public class LoginActivity extends BaseActivity {
    /**
     * Used as the log tag, and also as the request tag when login requests are queued.
     */
    private static final String TAG = LoginActivity.class.getSimpleName();
    //various environment constants
    public static String MODE_SIGNUP = "signup";
    /**
     * Sent as the "mode" parameter. Sign-in and sign-up post to the same path and differ only in
     * this value.
     */
    public static String MODE_SIGNIN = "signin";
    /**
     * Tracks which form is showing. Because it starts true, the first tap on the sign-in button
     * submits at once instead of switching.
     */
    private boolean signinMode = true;
    //main working parts
    private EditText editUsername;
    private EditText editPassword;
    /**
     * The two confirm views and the agreement link are visible only in sign-up mode, and the
     * find-password link only in sign-in mode. switchToSignin and switchToSignup flip all of them
     * together.
     */
    private TextView btnUsernameConfirm;
    private TextView btnPasswordConfirm;
    private TextView agreement;
    private TextView findPassword;
    private Button btnSignin;
    private Button btnSignup;
    private TextView hintUsername;
    private TextView hintPassword;
    /**
     * Shown by openAgreement and hidden by closeAgreement. agreeText's content also serves as the
     * check for whether the terms were already loaded.
     */
    private RelativeLayout agreeZone;
    private TextView agreeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //login activity does not show the default header
        flagNoHeader = true;
        // Runs after flagNoHeader is assigned, so the flag is already in place while the base
        // class initializes.
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        editUsername = (EditText) findViewById(R.id.input_username);
        editPassword = (EditText) findViewById(R.id.input_password);
        btnUsernameConfirm = (TextView) findViewById(R.id.btn_username_confirm);
        btnPasswordConfirm = (TextView) findViewById(R.id.btn_password_confirm);
        agreement = (TextView) findViewById(R.id.agreement);
        findPassword = (TextView) findViewById(R.id.find_password);
        btnSignin = (Button) findViewById(R.id.btn_signin);
        btnSignup = (Button) findViewById(R.id.btn_signup);
        hintUsername = (TextView) findViewById(R.id.hint_username);
        hintPassword = (TextView) findViewById(R.id.hint_password);
        agreeZone = (RelativeLayout) findViewById(R.id.agreement_zone);
        agreeText = (TextView) findViewById(R.id.agreement_text);
    }

    /**
     * Acts as a two-step button: from sign-up mode it only restyles the form, and a second tap in
     * sign-in mode submits through signin().
     */
    public void switchToSignin(View v) {
        if(!signinMode) {
            btnUsernameConfirm.setVisibility(View.GONE);
            btnPasswordConfirm.setVisibility(View.GONE);
            agreement.setVisibility(View.GONE);
            findPassword.setVisibility(View.VISIBLE);
            // The pressed background marks the active mode's button, and the other button gets the
            // regular one.
            btnSignin.setBackgroundResource(R.layout.z_bg_danger_pressed);
            btnSignup.setBackgroundResource(R.layout.z_bg_danger_regular);
        } else {
            signin();
        }
        // Updated after the branch, so the check above sees the mode that was in effect before
        // this tap.
        signinMode = true;
    }

    public void signin() {
        // Only the username is trimmed. Spaces in the password count toward its length and are
        // sent unchanged.
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString();
        if(checkInput(username, password)) {
            sendLoginMessage(MODE_SIGNIN, username, password);
        }
    }

    /**
     * Mirror of switchToSignin for sign-up. Entering sign-up mode also empties the password field,
     * so a password typed for sign-in is not carried over.
     */
    public void switchToSignup(View v) {
        if(signinMode) {
            editPassword.setText(""); //clear password field
            btnUsernameConfirm.setVisibility(View.VISIBLE);
            btnPasswordConfirm.setVisibility(View.VISIBLE);
            agreement.setVisibility(View.VISIBLE);
            findPassword.setVisibility(View.GONE);
            btnSignin.setBackgroundResource(R.layout.z_bg_danger_regular);
            btnSignup.setBackgroundResource(R.layout.z_bg_danger_pressed);
        } else {
            signup();
        }
        signinMode = false;
    }

    public void signup() {
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString();
        if(checkInput(username, password)) {
            sendLoginMessage(MODE_SIGNUP, username, password);
        }
    }

    /**
     * Checks run in order: username length, then password length, then forbidden username
     * characters. Only the first failure shows a toast. Returns true only when all three pass; for
     * example "a(b" with valid lengths fails at the character check.
     */
    private boolean checkInput(String username, String password) {
        boolean result = false;
        if(username.length() < Constants.MIN_LEN_USERNAME || username.length() > Constants.MAX_LEN_USERNAME) {
            Toast.makeText(LoginActivity.this, "用户名需2到40个字符", Toast.LENGTH_SHORT).show();
        } else if(password.length() < Constants.MIN_LEN_PASSWORD || password.length() > Constants.MAX_LEN_PASSWORD) {
            Toast.makeText(LoginActivity.this, "密码长度不应少于6个字符", Toast.LENGTH_SHORT).show();
        } else {
            // A character class matching @, #, /, a backslash, < , > , ( or ). find() rejects the
            // username if any one of them appears anywhere in it.
            String forbiddenChars = "[@#/\\\\<>()]";
            Pattern regex = Pattern.compile(forbiddenChars);
            Matcher matcher = regex.matcher(username);
            if (matcher.find()) {
                Toast.makeText(LoginActivity.this, "用户名不能包含@, #, 斜线和括号", Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Posts the mode and credentials as form parameters, with the loading indicator shown until a
     * reply or error arrives. The whole outcome is handled in the two callbacks.
     */
    private void sendLoginMessage(String mode, String username, String password) {
        String url = Constants.SERVER_URL + Constants.PATH_USER_LOGIN;
        //add parameters
        Map<String, String> params = new HashMap<>();
        params.put("mode", mode);
        params.put("username", username);
        params.put("password", password);
        //start loading
        showLoading();
        //compose the request
        CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
                url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject msg) {
                // The full reply is logged, including any token it carries.
                Log.d(TAG, msg.toString()); //print returned json string
                //stop loading
                hideLoading();
                try {
                    String message = msg.getString("message");
                    // The server sends "code" as a string. 0 means success; any other value only
                    // shows the message.
                    int code = Integer.parseInt(msg.getString("code"));
                    // The message is toasted for every reply, successful or not.
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    if(code == 0) {
                        // "data" holds a JSON document encoded as a string, so it is parsed a
                        // second time below to reach username and token.
                        String data = msg.getString("data");
                        editPassword.setText(""); //clear password input
                        //store into SharedPreference and jump into stories page
                        SharedPreferences settings =
                                getSharedPreferences(Constants.PREFERENCE_DEF, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        JSONTokener dataParser = new JSONTokener(data);
                        JSONObject dataJSON = (JSONObject) dataParser.nextValue();
                        editor.putString("acc_username",
                                dataJSON.getString("username"));
                        if (dataJSON.getString("token") != null){ //save access token
                            editor.putString("acc_token",
                                    dataJSON.getString("token"));
                        }
                        // commit() writes synchronously, so the stored username and token are
                        // saved before the story list is started.
                        editor.commit();
                        //move to story list activity
                        Intent intent = new Intent(getApplicationContext(), StoryListActivity.class);
                        // SINGLE_TOP reuses an existing StoryListActivity instance if it is
                        // already at the top of the task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    // JSON errors are only printed. The loading indicator is already hidden
                    // because hideLoading runs before the try.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors go to the shared error display. hideLoading is not
                // called on this path.
                showRequestError();
            }
        });
        // Queued with TAG so it can be identified by that tag in the queue.
        MessageQueue.getInstance().addToRequestQueue(jsonObjReq, TAG);
    }

    /**
     * Each tap flips the hint between GONE and VISIBLE.
     */
    public void toggleUsernameHint(View v) {
        hintUsername.setVisibility(hintUsername.getVisibility() == View.GONE ?
                View.VISIBLE : View.GONE);
    }

    public void togglePasswordHint(View v) {
        hintPassword.setVisibility(hintPassword.getVisibility() == View.GONE ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Shows the panel every time, but reads the asset only while the text view is still empty, so
     * later opens reuse the loaded text.
     */
    public void openAgreement(View v) {
        agreeZone.setVisibility(View.VISIBLE);
        if(agreeText.getText().equals("")) { //load TOS only if not loaded
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(getAssets().open("agreement.txt")));
                // read line by line until end of file
                String mLine = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (mLine != null) {
                    // Lines are joined without separators, so the file's line breaks do not
                    // appear, and any layout must come from its HTML tags.
                    sb.append(mLine);
                    mLine = reader.readLine();
                }
                agreeText.setText(Html.fromHtml(sb.toString()));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the reader whether or not reading failed. A failure to close is only
                // printed.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void closeAgreement(View v) {
        agreeZone.setVisibility(View.GONE);
    }

    /**
     * Uses the trimmed username field as the account to recover. An empty field gets a long toast
     * and no request.
     */
    public void findPassword(View v) {
        final String username = editUsername.getText().toString().trim();
        if(username.equals("")) {
            Toast.makeText(LoginActivity.this,
                    "请在用户名处输入账户名或邮箱后再点击找回密码",
                    Toast.LENGTH_LONG).show();
        } else {
            // Nothing is sent until the positive button is tapped. username is final so the click
            // listener can capture it.
            new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("找回密码")
                .setMessage("将为用户" + username + "找回密码\n如果尚未验证邮箱," +
                        "请联系helpdesk@mail.example")
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendFindPasswordMessage(username);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        }
    }

    /**
     * Sends the entered text under the key "account" and toasts whatever message the server
     * returns.
     */
    private void sendFindPasswordMessage(String username) {
        String url = Constants.SERVER_URL + Constants.PATH_USER_FIND_PASSWORD;
        Map<String, String> params = new HashMap<>();
        params.put("account", username);
        //start loading
        showLoading();
        //compose the request
        CustomRequest jsonObjReq = new CustomRequest(this, Request.Method.POST,
                url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject msg) {
                Log.d(TAG, msg.toString());
                try {
                    // Called inside the try, but before any field is read, so the indicator is
                    // hidden even if the reply lacks "message".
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
    // Queued through addRequest without a tag, unlike the login request.
    MessageQueue.getInstance().addRequest(jsonObjReq);
    }
}
