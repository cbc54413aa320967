/*
 * Drives FeedbackActivity under Robolectric. Reached from the web page's feedback link, its send
 * button wraps a mailto SENDTO intent in a chooser. The mail text is the trimmed input followed by
 * the app's details. Input that is only blank shows a toast and starts nothing.
 */
package com.mireno.ui;

import android.content.Intent;
import android.widget.EditText;

import com.mireno.R;
import com.mireno.StoreJobs;
import com.mireno.WXBWebActivity;
import com.mireno.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Before
	public void setUp() {
		// Resets the shared process state, so each test starts from a fresh app and page.
		StoreJobs.newProcess();
	}

	@Test
	public void theFeedbackLinkOpensAMailWithTheTextAndTheAppsDetails() {
		WXBWebActivity page = StoreJobs.openPage(Constants.STORE_HOST).get();
		StoreJobs.follow(page, "valbum://feedback");
		// Following the link must start FeedbackActivity; that intent is then used to build the
		// activity with the same extras.
		Intent opened = shadowOf(page).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), opened.getComponent().getClassName());
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, opened).setup().get();
		((EditText) feedback.findViewById(R.id.content)).setText("  希望能多一些模板  ");
		feedback.findViewById(R.id.top_right_button).performClick();

		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The spaces around the typed text must be trimmed before the three line breaks and the
		// details block, which must hold the version line.
		assertTrue(body, body.startsWith("希望能多一些模板\n\n\n名称：") && body.contains("版本：1.0\n"));
	}

	@Test
	public void anEmptyFeedbackIsRefusedWithAToast() {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.content)).setText("   ");
		feedback.findViewById(R.id.top_right_button).performClick();
		assertEquals("请输入您的宝贵建议", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedback).getNextStartedActivity());
	}
}
