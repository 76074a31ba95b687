/*
 * Tests the profile screen against stories, paragraphs and comments made by posting straight to
 * the server. It checks the counts, the story and paragraph lists that show five items and load
 * the rest from their more buttons, and the actions on each item: privacy, sharing, opening and
 * paged comments. Password change and the verification mail are checked for their local refusals
 * and their stored results. One test sends every request to the failing server and expects the
 * loader hidden and the failure toast each time.
 */
package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class ProfileActivityTest extends ScreenTest {

	static String text(ProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMyCountsStoriesAndParagraphs() throws Exception {
		// Six stories, six paragraphs all in story 1, and four comments on paragraph 6, which the
		// share link further down shows to be the newest.
		signedIn("dan");
		for (int i = 1; i <= 6; i++) {
			createStory("dan", "丹的故事" + i, "public");
		}
		for (int i = 1; i <= 6; i++) {
			append("dan", 1, "丹的第" + i + "段");
		}
		for (String comment : new String[] { "自己评一下", "再评", "三评", "四评" }) {
			comment("dan", 6, comment);
		}
		// Collecting story 2 is what makes the favourite count read 1.
		post("story/collect", "username", "dan", "story", "2", "action", "do", "list", "all");

		ProfileActivity profile = open(ProfileActivity.class, new Intent());
		View stories = profile.findViewById(R.id.my_story_list);
		View paragraphs = profile.findViewById(R.id.my_para_list);
		// The paragraph count reads six while the lists hold five, so counts come from the server
		// and not from the list lengths.
		await("the profile", () -> text(profile, R.id.num_paras).equals("6")
				&& texts(stories, "Story Title").size() == 5 && texts(paragraphs, "Paragraph Content").size() == 5);
		assertEquals("dan", text(profile, R.id.username));
		assertEquals("6", text(profile, R.id.num_stories));
		assertEquals("1", text(profile, R.id.num_favs));
		click(profile.findViewById(R.id.my_list_more));
		click(profile.findViewById(R.id.my_para_more));
		// Each more button adds the one remaining item: five plus one makes six.
		await("more pages", () -> texts(stories, "Story Title").size() == 6 && texts(paragraphs, "Paragraph Content").size() == 6);

		// a story: privacy, sharing, opening
		View story = stories.findViewWithTag(6);
		TextView privacy = (TextView) story.findViewWithTag("Privacy Button");
		tap(profile, privacy);
		await("private", () -> privacy.getText().toString().equals("设为公开"));
		// A search by the exact title then finds nothing, which shows that the privacy change
		// reached the server.
		assertEquals(0, post("story/search", "keyword", "丹的故事6", "offset", "0").getJSONArray("data").length());
		tap(profile, privacy);
		await("public again", () -> privacy.getText().toString().equals("设为私密"));
		// In a profile story item the share button is child 3 of the node.
		tap(profile, ((ViewGroup) story.findViewWithTag("Actual Node")).getChildAt(3));
		click(profile.findViewById(R.id.share_weixin_session));
		// The space after the link marks where it ends, so a link to story 60 would not match.
		assertTrue(lastShare(), lastShare().contains("《丹的故事6》") && lastShare().contains("story/webread/6 "));
		tap(profile, story);
		assertEquals("6", follow(profile, StoryTimelineActivity.class).getIntent().getStringExtra("story_id"));

		// the newest paragraph: its comments and its share link
		View paragraph = ((ViewGroup) paragraphs).getChildAt(0);
		// The time view's parent is the button row: child 1 toggles the comments, child 2 shares
		// the paragraph.
		ViewGroup buttons = (ViewGroup) paragraph.findViewWithTag("Paragraph Time").getParent();
		tap(profile, buttons.getChildAt(1));
		await("its comments", () -> paragraph.findViewWithTag("Comment") != null);
		// The first comment shown is the first one posted, so comments are listed oldest first.
		assertEquals("自己评一下", ((TextView) paragraph.findViewWithTag("Comment")).getText().toString());
		assertEquals(View.GONE, paragraph.findViewWithTag("Write Comment").getVisibility());
		tap(profile, buttons.getChildAt(2));
		click(profile.findViewById(R.id.share_weixin_session));
		assertTrue(lastShare(), lastShare().contains("story/webread/1/6 "));

		tap(profile, buttons.getChildAt(1));
		assertEquals(View.GONE, paragraph.findViewWithTag("Comment Zone").getVisibility());
		// reopened, the comments page on from the first page again
		tap(profile, buttons.getChildAt(1));
		awaitReply(profile);
		View comments = paragraph.findViewWithTag("Comment List");
		// This button turns to the next comment page; with four comments that page holds only the
		// fourth, so the first page held three and turning the page replaces the list instead of
		// adding to it.
		tap(profile, ((ViewGroup) ((ViewGroup) comments.getParent()).getChildAt(1)).getChildAt(1));
		await("the page after the first", () -> texts(comments, "Comment").equals(Arrays.asList("四评")));
		// Child 3 beside the wrapper collapses the story list and hides its more button as well.
		click(((ViewGroup) profile.findViewById(R.id.my_story_list_wrapper).getParent()).getChildAt(3));
		assertEquals(View.GONE, stories.getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.my_list_more).getVisibility());
	}

	@Test
	public void failedRequestsHideTheLoaderAndSaySo() throws Exception {
		signedIn("dan");
		createStory("dan", "丹的故事", "public");
		// One story, one paragraph and one comment, so every action below has an item to act on.
		comment("dan", append("dan", 1, "丹的一段"), "评论");
		ProfileActivity profile = open(ProfileActivity.class, new Intent());
		View paragraphs = profile.findViewById(R.id.my_para_list);
		await("the profile", () -> text(profile, R.id.num_paras).equals("1")
				&& profile.findViewById(R.id.my_story_list).findViewWithTag(1) != null && texts(paragraphs, "Paragraph Content").size() == 1);

		server.failing(true);
		tap(profile, profile.findViewById(R.id.my_story_list).findViewWithTag(1).findViewWithTag("Privacy Button"));
		awaitFailure(profile);
		click(profile.findViewById(R.id.my_list_more));
		awaitFailure(profile);
		click(profile.findViewById(R.id.my_para_more));
		awaitFailure(profile);
		tap(profile, ((ViewGroup) paragraphs.findViewWithTag("Paragraph Time").getParent()).getChildAt(1));
		awaitFailure(profile);
		((EditText) profile.findViewById(R.id.edit_password)).setText("newsecret");
		((EditText) profile.findViewById(R.id.edit_password_again)).setText("newsecret");
		// Child 2 of the password zone is its submit button; both fields match, so only the server
		// can refuse.
		click(((ViewGroup) profile.findViewById(R.id.password_zone)).getChildAt(2));
		awaitFailure(profile);
		((EditText) profile.findViewById(R.id.email_zone).findViewWithTag("Email Address")).setText("dan@mail.example");
		click(((ViewGroup) profile.findViewById(R.id.email_zone)).getChildAt(1));
		awaitFailure(profile);
	}

	@Test
	public void changesThePassword() throws Exception {
		signedIn("dan");
		// Kept so the wait below can tell when the new token has been stored.
		String oldToken = prefs().getString("acc_token", null);
		ProfileActivity profile = open(ProfileActivity.class, new Intent());
		EditText password = (EditText) profile.findViewById(R.id.edit_password);
		EditText again = (EditText) profile.findViewById(R.id.edit_password_again);
		View submit = ((ViewGroup) profile.findViewById(R.id.password_zone)).getChildAt(2);

		password.setText("newsecret");
		again.setText("newsecre7");
		click(submit);
		// Two entries that differ in one character are refused locally.
		assertEquals("两次密码不一致", toast());
		password.setText("short");
		again.setText("short");
		click(submit);
		assertEquals("密码长度在6到256之间", toast());

		password.setText("newsecret");
		again.setText("newsecret");
		click(submit);
		await("the new token", () -> !oldToken.equals(prefs().getString("acc_token", null)));
		assertEquals("密码修改成功", toast());
		// Login code 0 for the new password and 1 for the old one set at sign-up shows that the
		// server now accepts only the new password.
		assertEquals(0, post("user/login", "mode", "signin", "username", "dan", "password", "newsecret").getInt("code"));
		assertEquals(1, post("user/login", "mode", "signin", "username", "dan", "password", "secret1").getInt("code"));
	}

	@Test
	public void asksForTheVerificationMailOnceAMinute() throws Exception {
		signedIn("dan");
		ProfileActivity profile = open(ProfileActivity.class, new Intent());
		click(profile.findViewById(R.id.btn_email_verify));
		View zone = profile.findViewById(R.id.email_zone);
		assertEquals(View.VISIBLE, zone.getVisibility());
		EditText address = (EditText) zone.findViewWithTag("Email Address");
		View send = ((ViewGroup) zone).getChildAt(1);

		address.setText("not-an-address");
		click(send);
		// An address without an @ is refused before any request.
		assertEquals("请输入正确的邮箱地址", toast());
		address.setText("dan@mail.example");
		click(send);
		awaitReply(profile);
		assertEquals("验证邮件已发送至dan@mail.example", toast());
		click(send);
		// A second send right after the first is refused by toast, with no request, so no reply is
		// awaited.
		assertEquals("请勿在1分钟内重复发送验证请求", toast());

		open(StoryListActivity.class, new Intent());
		// The verified state is fetched when the story list opens; a profile opened afterwards
		// shows it.
		await("acc_verified", () -> prefs().getBoolean("acc_verified", false));
		assertEquals("(邮箱已验证)", text(open(ProfileActivity.class, new Intent()), R.id.hint_verified));
	}
}
