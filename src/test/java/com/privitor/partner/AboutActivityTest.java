/*
 * Checks the about screen: each section's text is present once the screen is set up, opening one
 * section closes the one open before, and feedback is sent when it has text, dropped when blank,
 * and reported when the server fails.
 */
package com.privitor.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

public class AboutActivityTest extends ScreenTest {

	@Test
	public void sectionsShowTheAssetTextsOneAtATime() {
		AboutActivity about = open(AboutActivity.class, new Intent());
		View info = about.findViewById(R.id.app_info);
		View guide = about.findViewById(R.id.use_guide);
		View contact = about.findViewById(R.id.contact_us);
		// These checks come before any click, so the section texts are filled in while the screen
		// is set up, not when a section opens.
		assertTrue(((TextView) info.findViewWithTag("Content")).getText().toString().contains("和好友一起写故事"));
		assertTrue(((TextView) contact.findViewWithTag("Content")).getText().toString().contains("helpdesk@mail.example"));

		click(info);
		assertEquals(View.VISIBLE, info.findViewWithTag("Content Wrapper").getVisibility());
		click(guide);
		// Opening the guide closes the info section, so at most one content wrapper shows at a
		// time; clicking an open section again closes it.
		assertEquals(View.GONE, info.findViewWithTag("Content Wrapper").getVisibility());
		assertEquals(View.VISIBLE, guide.findViewWithTag("Content Wrapper").getVisibility());
		click(guide);
		assertEquals(View.GONE, guide.findViewWithTag("Content Wrapper").getVisibility());
	}

	@Test
	public void feedbackIsSentAndBlankFeedbackDropped() {
		AboutActivity about = open(AboutActivity.class, new Intent());
		View section = about.findViewById(R.id.feedback);
		View send = section.findViewWithTag("Button");
		click(section);
		assertEquals(View.VISIBLE, send.getVisibility());

		((EditText) about.findViewById(R.id.feedback_text)).setText("   ");
		// Three spaces count as blank: the loader never shows and no toast appears, so the text is
		// refused before any request.
		click(send);
		assertEquals(View.GONE, about.findViewById(R.id.loader).getVisibility());
		assertNull(toast());

		((EditText) about.findViewById(R.id.feedback_text)).setText("多一些分类吧");
		click(send);
		awaitReply(about);
		assertEquals("感谢您的反馈", toast());
		// The same send against the failing server must hide the loader and show the failure
		// toast.
		server.failing(true);
		click(send);
		awaitFailure(about);
	}
}
