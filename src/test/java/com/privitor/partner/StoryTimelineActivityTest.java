package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StoryTimelineActivityTest extends ScreenTest {

	static StoryTimelineActivity read(int story, String title) {
		return open(StoryTimelineActivity.class, new Intent().putExtra("story_id", "" + story).putExtra("story_title", title));
	}

	static StoryTimelineActivity readAll(int story, int paragraphs) {
		StoryTimelineActivity timeline = read(story, "故事");
		await("the paragraphs", () -> texts(timeline.findViewById(R.id.paragraph_list), "Paragraph Content").size() == paragraphs);
		return timeline;
	}

	/** A paragraph's button, four levels below the item: 0 comments, 1 shares. */
	static View button(View paragraph, int which) {
		return ((ViewGroup) paragraph.findViewWithTag("Paragraph Time").getParent()).getChildAt(1 + which);
	}

	/** Taps a paragraph's 评论 and waits for its comments, which a reply shows all at once; returns their list. */
	static View openComments(StoryTimelineActivity timeline, View paragraph) throws Exception {
		tap(timeline, button(paragraph, 0));
		await("the comments", () -> paragraph.findViewWithTag("Comment") != null);
		return paragraph.findViewWithTag("Comment List");
	}

	static JSONArray serverParagraphs(int story) throws Exception {
		return post("story/read", "story_id", "" + story, "offset", "0", "mode", "DESC").getJSONArray("data");
	}

	@Test
	public void createsAStoryAndLandsReadyToWrite() throws Exception {
		signedIn("amy");
		NewStoryActivity create = open(NewStoryActivity.class, new Intent());
		((EditText) create.findViewById(R.id.new_story_title)).setText("雨夜");
		((RadioButton) create.findViewById(R.id.privateStory)).setChecked(true);
		click(((ViewGroup) create.findViewById(R.id.storyinfo)).getChildAt(2));
		awaitReply(create);
		StoryTimelineActivity timeline = follow(create, StoryTimelineActivity.class);
		assertEquals("雨夜", ((TextView) timeline.findViewById(R.id.story_title)).getText().toString());
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.append_box).getVisibility());
		JSONObject mine = post("story/liststories", "offset", "0", "list", "my", "username", "amy").getJSONArray("data").getJSONObject(0);
		assertEquals("private", mine.getString("privacy"));
		assertEquals(0, post("story/liststories", "offset", "0", "list", "all").getJSONArray("data").length());

		// the new story's timeline reads like any other
		click(timeline.findViewById(R.id.btn_cancel));
		click(timeline.findViewById(R.id.switch_ascending));
		awaitReply(timeline);
		assertEquals("没有更多段落", toast());

		NewStoryActivity untitled = open(NewStoryActivity.class, new Intent());
		click(((ViewGroup) untitled.findViewById(R.id.storyinfo)).getChildAt(2));
		awaitReply(untitled);
		assertEquals("一个新的故事", follow(untitled, StoryTimelineActivity.class).getIntent().getStringExtra("new_story_title"));
		server.failing(true);
		click(((ViewGroup) untitled.findViewById(R.id.storyinfo)).getChildAt(2));
		awaitFailure(untitled);
	}

	@Test
	public void readsCachedThenServedParagraphsInBothOrders() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "长故事", "public");
		for (int i = 1; i <= 7; i++) {
			append("amy", story, "第" + i + "段");
		}
		StoryTimelineActivity timeline = readAll(story, 5);
		View paragraphs = timeline.findViewById(R.id.paragraph_list);
		assertEquals(Arrays.asList("第1段", "第2段", "第3段", "第4段", "第5段"), texts(paragraphs, "Paragraph Content"));
		click(timeline.findViewById(R.id.read_more));
		await("read more", () -> texts(paragraphs, "Paragraph Content").size() == 7);
		assertEquals("第7段", texts(paragraphs, "Paragraph Content").get(6));

		click(timeline.findViewById(R.id.switch_ascending));
		await("newest first", () -> texts(paragraphs, "Paragraph Content").size() == 5);
		assertEquals(Arrays.asList("第7段", "第6段", "第5段", "第4段", "第3段"), texts(paragraphs, "Paragraph Content"));
		click(timeline.findViewById(R.id.switch_ascending));
		await("oldest first", () -> texts(paragraphs, "Paragraph Content").size() == 5
				&& texts(paragraphs, "Paragraph Content").get(0).equals("第1段"));
		server.failing(true);
		click(timeline.findViewById(R.id.read_more));
		awaitFailure(timeline);
		server.failing(false);
		click(timeline.findViewById(R.id.read_more));
		await("read more after a failure", () -> texts(paragraphs, "Paragraph Content").size() == 7);

		// the server cannot answer while the test holds it: what shows comes from SQLite
		synchronized (server) {
			assertEquals(Arrays.asList("第1段", "第2段", "第3段", "第4段", "第5段", "第6段", "第7段"),
					texts(read(story, "长故事").findViewById(R.id.paragraph_list), "Paragraph Content"));
		}
	}

	@Test
	public void appendsAParagraphAfterTheLatest() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "接龙", "public");
		int first = append("amy", story, "开头");
		StoryTimelineActivity timeline = readAll(story, 1);

		click(timeline.findViewById(R.id.btn_append));
		EditText box = (EditText) timeline.findViewById(R.id.append_box);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText("  ");
		click(timeline.findViewById(R.id.btn_submit));
		assertEquals(View.GONE, timeline.findViewById(R.id.loader).getVisibility());

		box.setText("接着写");
		click(timeline.findViewById(R.id.btn_submit));
		ViewGroup paragraphs = (ViewGroup) timeline.findViewById(R.id.paragraph_list);
		View added = paragraphs.getChildAt(1);
		assertEquals("接着写", ((TextView) added.findViewWithTag("Paragraph Content")).getText().toString());
		assertEquals(timeline.getResources().getColor(R.color.ir_white_red),
				((ColorDrawable) added.findViewWithTag("Story Paragraph").getBackground()).getColor());
		TextView time = (TextView) added.findViewWithTag("Paragraph Time");
		await("the server's confirmation", () -> time.getText().toString().endsWith("(发表成功)"));
		JSONObject latest = serverParagraphs(story).getJSONObject(0);
		assertEquals("接着写", latest.getString("content"));
		assertEquals(first, latest.getInt("parent_id"));
		assertEquals(latest.getInt("id"), added.getTag());

		// the server fails: the paragraph stays unconfirmed, with no id for comments or a share link yet
		server.failing(true);
		click(timeline.findViewById(R.id.btn_append));
		box.setText("又一段");
		click(timeline.findViewById(R.id.btn_submit));
		awaitFailure(timeline);
		View unconfirmed = paragraphs.getChildAt(2);
		tap(timeline, button(unconfirmed, 0));
		assertEquals("请稍候...", toast());
		tap(timeline, button(unconfirmed, 1));
		assertEquals(View.GONE, timeline.findViewById(R.id.sharebox).getVisibility());

		// the order switched before the server confirms: the list is read again
		server.failing(false);
		synchronized (server) {
			click(timeline.findViewById(R.id.btn_append));
			click(timeline.findViewById(R.id.btn_submit));
			click(timeline.findViewById(R.id.switch_ascending));
		}
		await("both replies", () -> "发表成功".equals(toast()) && paragraphs.getChildCount() > 0);
	}

	@Test
	public void appendingOrCommentingSignedOutAsksForLogin() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "接龙", "public");
		append("amy", story, "开头");
		comment("amy", 1, "好");
		prefs().edit().clear().commit();
		StoryTimelineActivity timeline = readAll(story, 1);
		click(timeline.findViewById(R.id.btn_append));
		follow(timeline, LoginActivity.class);

		View paragraph = ((ViewGroup) timeline.findViewById(R.id.paragraph_list)).getChildAt(0);
		openComments(timeline, paragraph);
		View write = paragraph.findViewWithTag("Write Comment");
		tap(timeline, ((ViewGroup) write).getChildAt(0));
		assertEquals("请先登录", toast());
		follow(timeline, LoginActivity.class);
	}

	@Test
	public void pagesThroughCommentsAndWritesOne() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "有评论的故事", "public");
		int para = append("amy", story, "开头");
		for (int i = 1; i <= 4; i++) {
			comment("amy", para, "评论" + i);
		}
		StoryTimelineActivity timeline = readAll(story, 1);
		View paragraph = ((ViewGroup) timeline.findViewById(R.id.paragraph_list)).getChildAt(0);
		View comments = openComments(timeline, paragraph);
		assertEquals(3, texts(comments, "Comment").size());
		ViewGroup pager = (ViewGroup) comments.getParent();
		ViewGroup pageButtons = (ViewGroup) pager.getChildAt(1);

		tap(timeline, pageButtons.getChildAt(1));
		await("the next page", () -> texts(comments, "Comment").equals(Arrays.asList("评论4")));
		tap(timeline, pageButtons.getChildAt(1));
		awaitReply(timeline);
		assertEquals("已无更多评论", toast());
		tap(timeline, pageButtons.getChildAt(0));
		await("back", () -> texts(comments, "Comment").get(0).equals("评论1"));
		tap(timeline, pageButtons.getChildAt(0));
		awaitReply(timeline);
		assertEquals("已无更多评论", toast());

		tap(timeline, ((ViewGroup) paragraph.findViewWithTag("Write Comment")).getChildAt(0));
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.comment_box).getVisibility());
		((EditText) timeline.findViewById(R.id.comment_box)).setText("写得好");
		click(timeline.findViewById(R.id.btn_comment));
		awaitReply(timeline);
		assertEquals("评论成功", toast());
		assertEquals("写得好", post("story/listcomments", "paragraph", "" + para, "page", "1", "forward", "true")
				.getJSONArray("data").getJSONObject(1).getString("comment"));

		tap(timeline, button(paragraph, 0));
		assertEquals(View.GONE, pager.getVisibility());
		// reopened, the comments page on from the first page again
		tap(timeline, button(paragraph, 0));
		awaitReply(timeline);
		tap(timeline, pageButtons.getChildAt(1));
		await("the page after the first", () -> texts(comments, "Comment").equals(Arrays.asList("评论4", "写得好")));
		server.failing(true);
		tap(timeline, pageButtons.getChildAt(1));
		awaitFailure(timeline);
	}

	@Test
	public void opensTheCommentsOfOneParagraphAfterAnother() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "两段", "public");
		int first = append("amy", story, "第一段");
		for (int i = 1; i <= 3; i++) {
			comment("amy", first, "评论" + i);
		}
		StoryTimelineActivity timeline = readAll(story, 1);
		ViewGroup list = (ViewGroup) timeline.findViewById(R.id.paragraph_list);
		View paragraph = list.getChildAt(0);
		View comments = openComments(timeline, paragraph);
		assertEquals(3, texts(comments, "Comment").size());

		// the next paragraph's id stands on a comment shown too
		int second = append("amy", story, "第二段");
		comment("amy", second, "第二段的评论");
		assertTrue(comments.findViewWithTag(second) != null);
		click(timeline.findViewById(R.id.read_more));
		await("the second paragraph", () -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("第二段的评论"), texts(openComments(timeline, list.getChildAt(1)), "Comment"));
		View firstZone = paragraph.findViewWithTag("Comment Zone");
		View secondZone = list.getChildAt(1).findViewWithTag("Comment Zone");
		assertEquals(View.GONE, firstZone.getVisibility());

		// one tap opens the first again, and only one list shows at a time
		tap(timeline, button(paragraph, 0));
		awaitReply(timeline);
		assertEquals(View.VISIBLE, firstZone.getVisibility());
		assertEquals(View.GONE, secondZone.getVisibility());
		int third = append("amy", story, "第三段");
		comment("amy", third, "第三段的评论");
		click(timeline.findViewById(R.id.read_more));
		await("the third paragraph", () -> list.getChildCount() == 3);
		assertEquals(Arrays.asList("第三段的评论"), texts(openComments(timeline, list.getChildAt(2)), "Comment"));
		assertEquals(View.GONE, firstZone.getVisibility());
		assertEquals(View.GONE, secondZone.getVisibility());
	}

	@Test
	public void sharesAParagraph() throws Exception {
		signedIn("amy");
		int story = createStory("amy", "分享段落", "public");
		int para = append("amy", story, "很长的一段开头");
		StoryTimelineActivity timeline = readAll(story, 1);
		tap(timeline, button(((ViewGroup) timeline.findViewById(R.id.paragraph_list)).getChildAt(0), 1));
		assertEquals(View.VISIBLE, timeline.findViewById(R.id.sharebox).getVisibility());
		click(timeline.findViewById(R.id.share_weixin_timeline));
		String link = System.getProperty("partner.server") + "story/webread/" + story + "/" + para;
		assertTrue(lastShare(), lastShare().matches("scene=1 title=.*很长的一段开头 .* link=" + link + " thumb=[1-9].*"));
	}
}
