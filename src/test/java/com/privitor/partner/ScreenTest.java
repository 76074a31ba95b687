package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privitor.partner.stub.StubServer;
import com.privitor.partner.volley.MessageQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's screens against the stand-in server, started once on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	static final StubServer server = StubServer.start(0);
	static {
		System.setProperty("partner.server", "http://127.0.0.1:" + server.port() + "/partner/");
	}

	@Before
	public void freshServer() {
		server.reset();
		// the launcher screen hands the queue its context; screens started alone need it too
		MessageQueue.getInstance().setContext(RuntimeEnvironment.getApplication());
	}

	/** Posts a form straight to the stand-in, as the app would. */
	static JSONObject post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("partner.server") + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(reply);
		}
		return new JSONObject(reply.toString("UTF-8"));
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("default_preference", 0);
	}

	/** Signs a new account up on the server and stores it as LoginActivity does. */
	static void signedIn(String name) throws Exception {
		JSONObject data = post("user/login", "mode", "signup", "username", name, "password", "secret1").getJSONObject("data");
		prefs().edit().putString("acc_username", name).putString("acc_token", data.getString("token")).commit();
	}

	static int createStory(String author, String title, String privacy) throws Exception {
		return post("story/create", "username", author, "title", title, "privacy", privacy)
				.getJSONObject("data").getInt("story_id");
	}

	static int append(String author, int story, String content) throws Exception {
		return post("story/append", "username", author, "story", "" + story, "paragraph", "0", "content", content,
				"query_token", "1").getJSONObject("data").getInt("paragraph_id");
	}

	static void comment(String author, int paragraph, String comment) throws Exception {
		post("story/commentparagraph", "username", author, "paragraph", "" + paragraph, "comment", comment);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the given one started last. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(screen.getName())) {
			fail("expected " + screen.getSimpleName() + " to start, got " + next);
		}
		return open(screen, next);
	}

	/** Runs the main looper until the condition holds, while replies come back from the server. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the reply to a request just sent hides the loader that the request showed. */
	static void awaitReply(Activity screen) {
		View loader = screen.findViewById(R.id.loader);
		await("a reply", () -> loader.getVisibility() == View.GONE);
	}

	/** Waits until a request that the failing server refused hides the loader, and checks the user is told. */
	static void awaitFailure(Activity screen) {
		awaitReply(screen);
		assertEquals("请求失败，请稍后再试", toast());
		ShadowToast.reset();
	}

	/** The texts tagged so in each item of a list, in order. */
	static List<String> texts(View list, String tag) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			texts.add(((TextView) ((ViewGroup) list).getChildAt(i).findViewWithTag(tag)).getText().toString());
		}
		return texts;
	}

	/** What the Weixin stand-in was handed last. */
	static String lastShare() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a list item's view. The screens inflate items from getBaseContext(); on a device its
	 * inflater belongs to the activity, which android:onClick then calls, but Robolectric hands
	 * every activity the application's base context. So the declared handler is called on the screen.
	 */
	static void tap(Activity screen, View item) throws Exception {
		Object info = field(View.class, item, "mListenerInfo");
		Object listener = field(info.getClass(), info, "mOnClickListener");
		String handler = (String) field(listener.getClass(), listener, "mMethodName");
		try {
			screen.getClass().getMethod(handler, View.class).invoke(screen, item);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
