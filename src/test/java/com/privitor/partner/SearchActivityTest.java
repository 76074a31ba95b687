/*
 * Checks the search screen started from the story list: results come five at a time, a new keyword
 * replaces them, a collected result is handed back so the list refetches its favourites, and
 * failed collect and paging requests are reported. Sharing and opening a result need no server.
 */
package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class SearchActivityTest extends ScreenTest {

	@Test
	public void searchesFromTheListScreenCollectsAndOpensResults() throws Exception {
		signedIn("amy");
		for (int i = 1; i <= 6; i++) {
			createStory("amy", "龙的故事" + i, "public");
		}
		int other = createStory("amy", "海边", "public");
		StoryListActivity list = open(StoryListActivity.class, new Intent());
		// The favourite tab is chosen first, so the refetch after the search screen closes shows
		// up there.
		click(list.findViewById(R.id.btn_fav_list));

		click(list.findViewById(R.id.header).findViewWithTag("Search Icon"));
		((EditText) list.findViewById(R.id.search_keyword)).setText("龙");
		// Child 1 of the search zone starts the search screen for a result; the test opens that
		// screen with the same intent.
		click(((ViewGroup) list.findViewById(R.id.searchzone)).getChildAt(1));
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		SearchActivity search = open(SearchActivity.class, started);
		View results = search.findViewById(R.id.search_story_list);
		// Six titles hold the keyword, so five show and the more button adds the sixth; the
		// seventh story does not match.
		await("the first page", () -> texts(results, "Story Title").size() == 5);
		click(search.findViewById(R.id.search_list_more));
		await("the next page", () -> texts(results, "Story Title").size() == 6);

		EditText keyword = (EditText) search.findViewById(R.id.search_keyword);
		View searchButton = ((ViewGroup) search.findViewById(R.id.searchzone)).getChildAt(1);
		keyword.setText("没有的词");
		click(searchButton);
		awaitReply(search);
		assertEquals("没有找到匹配故事", toast());
		keyword.setText("海");
		click(searchButton);
		// The new keyword replaces the list rather than adding to it.
		await("a fresh list", () -> texts(results, "Story Title").equals(Arrays.asList("海边")));

		View result = results.findViewWithTag(other);
		TextView collectText = (TextView) result.findViewWithTag("Button Text");
		tap(search, result.findViewWithTag("Button Collect"));
		await("collected", () -> collectText.getText().toString().equals("取消收藏"));
		search.finish();
		// Handing the search screen's result back to the list is what makes the list fetch its
		// favourites again.
		shadowOf(list).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		await("the fav list refetched", () -> list.findViewById(R.id.fav_story_list).findViewWithTag(other) != null);

		server.failing(true);
		tap(search, result.findViewWithTag("Button Collect"));
		awaitFailure(search);
		click(search.findViewById(R.id.search_list_more));
		awaitFailure(search);

		// Child 4 of the node opens the share box, which needs no request and so still opens while
		// the server fails.
		tap(search, ((ViewGroup) result.findViewWithTag("Actual Node")).getChildAt(4));
		assertEquals(View.VISIBLE, search.findViewById(R.id.sharebox).getVisibility());
		tap(search, result);
		assertEquals("海边", follow(search, StoryTimelineActivity.class).getIntent().getStringExtra("story_title"));
	}
}
