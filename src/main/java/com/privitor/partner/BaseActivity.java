/*
 * Base class for the app's screens. On create it reads the stored account (username, verified
 * flag, token) from private preferences. It also provides click handlers that layouts can bind for
 * the top-right menu, navigation to the sign-in, profile and about screens, sign-out, a loading
 * overlay and a share box. Sharing goes through the Weixin SDK. The API object and its
 * registration flag are static and shared by every screen, as are the sharing title, description
 * and URL that openStorySharing sets and the share handlers read. The menu, loader and share box
 * views are looked up on first use, so a subclass layout needs R.id.menu, R.id.loader and
 * R.id.sharebox before those handlers run.
 */
package com.privitor.partner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privitor.partner.util.Constants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.IOException;
import java.io.InputStream;

public class BaseActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	protected static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Static, so one registered API object serves every activity instance.
	 */
	protected static IWXAPI wxapi;
	protected static boolean isWeixinRegistered = false;
	
	/**
	 * Static sharing state: one screen can set it and another's share button can send it.
	 * hideSharing resets it to defaults.
	 */
	protected static String sharingTitle;
	protected static String sharingDescription;
	protected static String sharingUrl;
	
	/**
	 * Copied from preferences in onCreate. These fields are not refreshed while the activity
	 * lives.
	 */
	protected String accUsername;
	protected boolean accVerified;
	protected String accToken;

	protected boolean isMenuInitialized=false;
	
	protected LinearLayout menuTopRight;
	protected TextView menuSignin;
	protected TextView menuSignout;
	protected TextView menuProfile;
	protected TextView menuVerify;
	
	protected ImageView menuicon = null;
	
	protected boolean isMenuOpen = false;
		
	protected RelativeLayout loadingBox;
	protected RelativeLayout shareBox;
	
	protected boolean flagNoHeader=false;
	
	protected long lastBackKeyPressedTime = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_DEF, MODE_PRIVATE);
		accUsername = settings.getString("acc_username", null);
		accVerified = settings.getBoolean("acc_verified", false);
		accToken = settings.getString("acc_token", null);
		
		// Registration is retried on each onCreate until registerApp returns true, and is skipped
		// after that.
		if(!isWeixinRegistered) {
			isWeixinRegistered = regToWX();
		}
	}
	
	@Override
	public void onClick(View v) {
	}
    
	/**
	 * When signed out, the layout's default visibility is kept. When signed in, sign-in is hidden
	 * and sign-out and profile are shown, and verify appears only for an unverified account. This
	 * runs once per activity, so the menu reflects the account at first use.
	 */
	public void initMenu() {
		menuTopRight = (LinearLayout)findViewById(R.id.menu);
		menuSignin = (TextView)findViewById(R.id.menu_signin);
		menuSignout = (TextView)findViewById(R.id.menu_signout);
		menuProfile = (TextView)findViewById(R.id.menu_profile);
		menuVerify = (TextView)findViewById(R.id.menu_verify);
		
		if(accUsername != null) {
			menuSignin.setVisibility(View.GONE);
			menuSignout.setVisibility(View.VISIBLE);
			menuProfile.setVisibility(View.VISIBLE);

			if(!accVerified) {
				menuVerify.setVisibility(View.VISIBLE);
			}
		}
		
		isMenuInitialized = true;		
	}
		
	/**
	 * isMenuOpen says whether the menu shows; hideMenu clears it too.
	 */
	public void toggleMenu(View v) {
		// The menu views are bound on first use, so toggleMenu and hideMenu can be called before
		// any explicit initMenu.
		if(!isMenuInitialized) {
			initMenu();
		}

		if(!isMenuOpen) {
			menuTopRight.setVisibility(View.VISIBLE);
			menuTopRight.bringToFront();
		} else {
			hideMenu();
		}
		
		// The open flag is read back from the view's visibility rather than flipped, so it matches
		// what is actually on screen.
		isMenuOpen = menuTopRight.getVisibility() == View.VISIBLE;
	}

	public void hideMenu() {
		if(!isMenuInitialized) {
			initMenu();
		}
		menuTopRight.setVisibility(View.GONE);
		isMenuOpen = false;
	}
	
	public void goToSignIn(View v) {
		hideMenu();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);			
	}
	
	/**
	 * The three account keys are removed with commit, which writes before returning, so the next
	 * screen to read preferences sees the user signed out.
	 */
	public void signoutAndExit(View v) {
		hideMenu();
		if(accUsername != null) {
			SharedPreferences settings = getSharedPreferences(Constants.PREFERENCE_DEF, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("acc_username");
			editor.remove("acc_token");
			editor.remove("acc_verified");
			editor.commit();			
		}	
	
		Toast.makeText(BaseActivity.this, "已成功登出", Toast.LENGTH_SHORT).show();
		// On the story list screen this simply finishes. Elsewhere it brings up the story list
		// single-top with the "flag_exit" extra set.
		if(this instanceof StoryListActivity) {
		     finish();	
		} else {
			Intent intent = new Intent(getApplicationContext(), StoryListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("flag_exit", true);
			startActivity(intent);	
		}		
	}
	
	public void goToProfile(View v) {
		hideMenu();
		Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);	
	}
	
	public void goToAbout(View v) {
		hideMenu();
		Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);	
	}
	
	public void promptLogin() {
		Toast.makeText(BaseActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);	
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the menu only on screens with a header, and the key is
        // consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
                if(!flagNoHeader) {
	                toggleMenu(findViewById(R.id.menu));
                }
                return true;
        }    		
        return super.onKeyUp(keyCode, event);
    }	
    
    public void showLoading()
    {
    	// The loader is looked up once and cached. hideLoading uses the cached view, so
    	// showLoading must run first.
    	if(loadingBox == null) {
    		loadingBox = (RelativeLayout)findViewById(R.id.loader);
    	}
    	loadingBox.setVisibility(View.VISIBLE);
    }
    
    public void hideLoading()
    {
    	loadingBox.setVisibility(View.GONE);
    }
    
    public void cancelLoading(View v)
    {
    	hideLoading();
    }	
    
    /** For a request that got no usable reply: the loader goes and the user is told. */
    public void showRequestError()
    {
    	hideLoading();
    	Toast.makeText(this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
    }

	public void openStorySharing(View v) {
		// This relies on a fixed hierarchy: the button's parent holds a TextView tagged "Story
		// Title", and the view three parents up holds the story id as an Integer tag. A title
		// longer than MAX_LEN_SHARE_TITLE keeps only that many leading characters plus "...". With
		// a limit of 10, for example, a 12-character title becomes its first 10 characters
		// followed by "...".
		LinearLayout summary = (LinearLayout) v.getParent();
		String storyTitle = ((TextView) summary.findViewWithTag("Story Title")).getText().toString();
		if (storyTitle.length() > Constants.MAX_LEN_SHARE_TITLE)
			storyTitle = storyTitle.substring(0, Constants.MAX_LEN_SHARE_TITLE) + "...";
		sharingTitle = "我在“合作家”上写故事了,题目是《" + storyTitle + "》";
		sharingDescription = "你也快来帮我写一点吧,很好玩的! #和好友一起写故事#";
		View root = (View) v.getParent().getParent().getParent();
		int story_id = (Integer) root.getTag();
		// The URL is SHARE_URL_BASE, then PATH_STORY_WEB, then "/" and the id, so story 42 gives a
		// URL ending in "/42".
		sharingUrl = Constants.SHARE_URL_BASE + Constants.PATH_STORY_WEB + "/" + story_id;
		
		openSharing();
	}

    public void openSharing()
    {
    	if(shareBox == null) {
    		shareBox = (RelativeLayout)findViewById(R.id.sharebox);
    	}
    	shareBox.setVisibility(View.VISIBLE);
    }
     
    public void hideSharing(View v)
    {
    	shareBox.setVisibility(View.GONE);
    	
    	// The defaults share the app itself (app name, empty description, base URL) until
    	// openStorySharing sets a story again.
    	sharingTitle = getResources().getString(R.string.app_name);
    	sharingDescription = "";
    	sharingUrl = Constants.SHARE_URL_BASE;
    }     
    
	public void shareToWXSession(View v) {
		Log.d(TAG, "share to weixin session");
		shareToWX(SendMessageToWX.Req.WXSceneSession, sharingUrl, sharingTitle, sharingDescription);
	}
	
	public void shareToWXTimeline(View v) {
		shareToWX(SendMessageToWX.Req.WXSceneTimeline, sharingUrl, sharingTitle, sharingDescription);
	}
	
	/**
	 * Builds a webpage message with a 64×64 thumbnail scaled from the appicon.png asset. The
	 * full-size bitmap is recycled once it has been scaled. The transaction id is the current time
	 * in milliseconds. When registration failed, nothing is sent and only a log line is written.
	 * The send result is only logged.
	 */
	private void shareToWX(int scene, String url, String title, String description) {
		if (isWeixinRegistered) {
			Log.d(TAG, "Weixin register OK!");
			
			WXWebpageObject webObj = new WXWebpageObject();
			webObj.webpageUrl = url;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = webObj;
			msg.title = title;
			msg.description = description;
			
			Bitmap bmp = getBitmapFromAsset(this, "appicon.png");
			final int THUMB_SIZE = 64;
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			bmp.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			
			boolean result = wxapi.sendReq(req);
			Log.d(TAG, "Send result=" + result);
		} else {
			Log.d(TAG, "Weixin register FAIL!");
		}	
	}	

	@SuppressWarnings("unused")
	protected void shareToWXText(int scene, String url, String title, String description) {
		if (isWeixinRegistered) {
			Log.d(TAG, "Weixin register OK!");
			
			WXTextObject textObj = new WXTextObject();
			textObj.text = description + "\n" + url;
    
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.title = title;
			msg.description = description;
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = scene;
			
			wxapi.sendReq(req);
		} else {
			Log.d(TAG, "Weixin register FAIL!");
		}	
	}
	
	/**
	 * Creates the static API object and returns whether registerApp accepted the app id. The
	 * result feeds isWeixinRegistered.
	 */
	private boolean regToWX() {
		wxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		return wxapi.registerApp(WX_APP_ID);
	}
	
	/**
	 * Returns null when the asset cannot be opened, because the IOException is swallowed.
	 */
	private static Bitmap getBitmapFromAsset(Context context, String filePath) {
		AssetManager assetManager = context.getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(filePath);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
		}
		return bitmap;
	}	
}
