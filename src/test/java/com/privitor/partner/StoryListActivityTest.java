/*
 * Tests the launcher story list: the paged public list and its local cache, the signed-in own and
 * favourite lists, the background poll that counts new stories and ends with the screen,
 * collecting, the daily splash, the menu for each account state, and sharing. Screens are built
 * from the package's launch intent, so every test also checks that this screen is the launcher.
 * Clearing the preferences after the setup posts leaves a test signed out.
 */
package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StoryListActivityTest extends ScreenTest {

	/** Starts the app as its launcher does, from the manifest's MAIN/LAUNCHER activity. */
	static ActivityController<StoryListActivity> launch() {
		// The launch intent comes from the package manager, so the assertion checks that the
		// manifest makes this screen the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.privitor.partner");
		assertEquals(StoryListActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(StoryListActivity.class, launch).setup();
	}

	static StoryListActivity openList() {
		return launch().get();
	}

	/**
	 * Items are tagged with their story id as an Integer; the int argument is boxed, and
	 * findViewWithTag matches by equals.
	 */
	static View item(StoryListActivity list, int listId, int story) {
		return list.findViewById(listId).findViewWithTag(story);
	}

	@Test
	public void browsesTheListsAndShowsCachedStoriesFirst() throws Exception {
		signedIn("amy");
		for (int i = 1; i <= 7; i++) {
			createStory("amy", "故事" + i, "public");
		}
		createStory("amy", "私密故事", "private");
		// Signed out again after the setup posts, so the private story stays out of the public
		// list.
		prefs().edit().clear().commit();

		StoryListActivity list = openList();
		View all = list.findViewById(R.id.all_story_list);
		await("the first page", () -> texts(all, "Story Title").size() == 5);
		assertEquals(Arrays.asList("故事7", "故事6", "故事5", "故事4", "故事3"), texts(all, "Story Title"));
		click(list.findViewById(R.id.all_list_more));
		// The second page adds the last two, seven in all, with the private story absent.
		await("the next page", () -> texts(all, "Story Title").size() == 7);
		assertEquals("故事1", texts(all, "Story Title").get(6));

		// the server cannot answer while the test holds it: what shows comes from SQLite, every page loaded
		synchronized (server) {
			// There is no await here: the freshly launched screen must show every page loaded
			// before, right after setup.
			assertEquals(Arrays.asList("故事7", "故事6", "故事5", "故事4", "故事3", "故事2", "故事1"),
					texts(openList().findViewById(R.id.all_story_list), "Story Title"));
		}

		signedIn("bob");
		int mine = createStory("bob", "鲍勃的私密故事", "private");
		post("story/collect", "username", "bob", "story", "1", "action", "do", "list", "all");
		// Signed in as another account, its private story shows in its own list and the collected
		// story 1 in its favourites.
		StoryListActivity signedIn = openList();
		await("my and fav lists", () -> item(signedIn, R.id.my_story_list, mine) != null
				&& item(signedIn, R.id.fav_story_list, 1) != null);
	}

	@Test
	public void newStoryCountShowsOnTheTabAndTheTabLoadsThem() throws Exception {
		signedIn("amy");
		createStory("amy", "旧故事", "public");
		// Signed out with a single story, so the list holds exactly one item.
		prefs().edit().clear().commit();
		ActivityController<StoryListActivity> app = launch();
		StoryListActivity list = app.get();
		View all = list.findViewById(R.id.all_story_list);
		await("the list", () -> texts(all, "Story Title").size() == 1);

		createStory("amy", "新故事", "public");
		View button = list.findViewById(R.id.btn_all_list);
		// No reload is asked for: the background poll finds the new story and puts its count, here
		// 1, on the tab.
		await("the count of the next poll", () -> button.findViewWithTag("Number Notifier") != null);
		assertEquals("1", ((TextView) button.findViewWithTag("Number")).getText().toString());
		server.failing(true);
		click(button);
		// With the server failing, pressing the tab shows the failure toast; the server then works
		// again for the next press.
		awaitFailure(list);
		server.failing(false);

		click(button);
		await("the new story on top", () -> texts(all, "Story Title").size() == 2);
		assertEquals("新故事", texts(all, "Story Title").get(0));
		assertEquals(View.GONE, button.findViewWithTag("Number Notifier").getVisibility());

		// The poll thread is read from the screen's field before the screen is destroyed, and it
		// must stop once the screen is gone.
		Thread poll = (Thread) field(StoryListActivity.class, list, "fetchThread");
		app.pause().stop().destroy();
		await("the poll to end with the screen", () -> !poll.isAlive());
	}

	@Test
	public void collectsAndUncollectsAStory() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "好故事", "public");
		StoryListActivity list = openList();
		await("the list", () -> item(list, R.id.all_story_list, story) != null);
		View collect = item(list, R.id.all_story_list, story).findViewWithTag("Button Collect");
		TextView text = (TextView) collect.findViewWithTag("Button Text");

		tap(list, collect);
		// After the reply, the button text flips to the undo action.
		await("collected", () -> text.getText().toString().equals("取消收藏"));
		click(list.findViewById(R.id.btn_fav_list));
		// Opening the favourite tab fetches it again, so the story collected just now shows there.
		await("the fav list refetched", () -> item(list, R.id.fav_story_list, story) != null);

		tap(list, collect);
		await("uncollected", () -> text.getText().toString().equals("收藏"));

		server.failing(true);
		tap(list, collect);
		awaitFailure(list);
		click(list.findViewById(R.id.all_list_more));
		awaitFailure(list);
	}

	@Test
	public void collectingSignedOutAsksForLogin() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "好故事", "public");
		prefs().edit().clear().commit();
		StoryListActivity list = openList();
		await("the list", () -> item(list, R.id.all_story_list, story) != null);

		tap(list, item(list, R.id.all_story_list, story).findViewWithTag("Button Collect"));
		// Signed out, collecting is refused with a toast and the login screen is started.
		assertEquals("请先登录", toast());
		follow(list, LoginActivity.class);
	}

	@Test
	public void splashShowsOnceADayAndVerifiedAccountIsStored() throws Exception {
		StoryListActivity first = openList();
		View splash = first.findViewById(R.id.splash);
		assertEquals(View.VISIBLE, splash.getVisibility());
		await("the splash to hide", () -> splash.getVisibility() == View.GONE);
		// The day the splash showed is stored as yyyy-MM-dd; a second open on the same day skips
		// the splash.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs().getString("sys_splash_date", ""));
		assertEquals(View.GONE, openList().findViewById(R.id.splash).getVisibility());

		signedIn("carol");
		// Verifying the mail on the server is enough: the next open of the list stores
		// acc_verified.
		post("user/verifyemail", "username", "carol", "email", "carol@mail.example", "token", prefs().getString("acc_token", ""));
		openList();
		await("acc_verified", () -> prefs().getBoolean("acc_verified", false));
	}

	@Test
	public void menuOffersWhatTheAccountAllows() throws Exception {
		StoryListActivity list = openList();
		View menu = list.findViewById(R.id.menu);
		click(list.findViewById(R.id.menuicon));
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Signed out, the profile entry is hidden, and the menu key closes the menu.
		assertEquals(View.GONE, list.findViewById(R.id.menu_profile).getVisibility());
		list.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, menu.getVisibility());
		click(list.findViewById(R.id.menuicon));
		click(list.findViewById(R.id.menu_signin));
		follow(list, LoginActivity.class);
		click(list.findViewById(R.id.menuicon));
		// After an entry has opened another screen, the menu icon still opens the menu with a
		// single tap.
		assertEquals("one tap opens the menu after an entry was used", View.VISIBLE, menu.getVisibility());
		click(list.findViewById(R.id.menu_about));
		follow(list, AboutActivity.class);

		signedIn("dan");
		StoryListActivity signedIn = openList();
		click(signedIn.findViewById(R.id.menuicon));
		assertEquals(View.GONE, signedIn.findViewById(R.id.menu_signin).getVisibility());
		assertEquals(View.VISIBLE, signedIn.findViewById(R.id.menu_verify).getVisibility());
		click(signedIn.findViewById(R.id.menu_profile));
		follow(signedIn, ProfileActivity.class);
		click(signedIn.findViewById(R.id.menu_signout));
		assertNull(prefs().getString("acc_username", null));
		// Signing out removes the stored name and finishes the screen.
		assertTrue(signedIn.isFinishing());

		View loader = signedIn.findViewById(R.id.loader);
		signedIn.showLoading();
		click(loader);
		assertEquals(View.GONE, loader.getVisibility());
	}

	@Test
	public void sharesAStoryToWeixin() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "分享的故事", "public");
		StoryListActivity list = openList();
		await("the list", () -> item(list, R.id.all_story_list, story) != null);

		View share = item(list, R.id.all_story_list, story).findViewWithTag("Actual Node");
		tap(list, ((android.view.ViewGroup) share).getChildAt(4));
		assertEquals(View.VISIBLE, list.findViewById(R.id.sharebox).getVisibility());
		click(list.findViewById(R.id.share_weixin_session));
		String link = System.getProperty("partner.server") + "story/webread/" + story;
		// Session shares use scene 0 and timeline shares scene 1; the message holds the story
		// title in book brackets, the story's web link and a thumb value that starts with a
		// non-zero digit.
		assertTrue(lastShare(), lastShare().matches("scene=0 title=.*《分享的故事》.* link=" + link + " thumb=[1-9].*"));
		click(list.findViewById(R.id.share_weixin_timeline));
		assertTrue(lastShare().startsWith("scene=1"));

		// Once the box is hidden, a share carries no story: a fixed title and the bare server
		// link.
		list.hideSharing(null);
		assertEquals(View.GONE, list.findViewById(R.id.sharebox).getVisibility());
		click(list.findViewById(R.id.share_weixin_session));
		assertTrue(lastShare(), lastShare().matches("scene=0 title=合作家 .* link=" + System.getProperty("partner.server") + " thumb.*"));
	}
}
