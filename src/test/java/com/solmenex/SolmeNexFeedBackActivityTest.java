/*
 * Robolectric tests of the feedback screen opened from the maker's start screen. One test sends
 * valid feedback and checks what the server records. The other checks that three kinds of invalid
 * input are each refused with a toast, while the screen stays open and nothing is sent. Each test
 * gets a new server from MakerJobs.newProcess in setUp. The open, fill and last helpers are
 * shared, and the form must be filled before submit is clicked.
 */
package com.solmenex;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SolmeNexFeedBackActivityTest {

	/**
	 * Replaced before every test, so one test's received feedback is never counted in the next.
	 */
	private com.mireno.standin.StandInServer server;

	@Before
	public void setUp() {
		server = MakerJobs.newProcess();
	}

	@Test
	public void feedbackFromThePhotoMakersLinkReachesTheServer() {
		// The nanoTime suffix makes the text unique to this run, so the last received item can be
		// matched to it exactly.
		String text = "制作时希望能加字幕 " + System.nanoTime();
		SolmeNexFeedBackActivity feedback = open();
		fill(feedback, text, "13912345678", "");
		// The counter reads typed length over 70, counted by String.length, so each Chinese
		// character counts as one.
		assertEquals(text.length() + "/70", ((TextView) feedback.findViewById(R.id.textedit_count)).getText().toString());
		feedback.findViewById(R.id.btn_submit).performClick();
		// Sending completes asynchronously. Waiting until the screen is finishing ensures the
		// toast and the server's record exist before they are read.
		waitFor("the feedback to be sent", feedback::isFinishing);
		assertEquals("提交成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());
		Map<String, Object> kept = last(server.feedbackReceived());
		assertEquals(text, kept.get("content"));
		// String.valueOf lets the check pass whether the server stored the phone as a string or as
		// another type.
		assertEquals("13912345678", String.valueOf(kept.get("phone")));
		// An empty mail field must be left out of the request entirely, not sent as an empty
		// value.
		assertFalse(kept.containsKey("email"));
		assertEquals("studio01", ((Map<?, ?>) kept.get("shop")).get("shop_id"));
		assertEquals(true, kept.get("tls"));
	}

	@Test
	public void noTextNoContactAndABadMailAreRefused() {
		// Baseline count, so the final check proves none of the refused submissions reached the
		// server.
		int before = server.feedbackReceived().size();
		SolmeNexFeedBackActivity feedback = open();
		// Each row holds content, phone, mail and the expected toast. The rows cover missing
		// content, no contact at all, and a mail without an @.
		String[][] cases = { { "", "13912345678", "", "请输入反馈内容" },
				{ "很好用", "", "", "请留下您的手机号码或邮箱，方便我们联系您" },
				{ "很好用", "", "someone.example.com", "请输入正确的邮箱地址" } };
		// One screen is reused for every row. fill overwrites all three fields, so a previous
		// row's input never carries over.
		for (String[] c : cases) {
			fill(feedback, c[0], c[1], c[2]);
			feedback.findViewById(R.id.btn_submit).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(feedback.isFinishing());
		assertEquals(before, server.feedbackReceived().size());
	}

	/**
	 * Opens the maker by its class name, taps the feedback tip, and takes the activity that the
	 * tap started.
	 */
	private static SolmeNexFeedBackActivity open() {
		StartActivity start = (StartActivity) MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker");
		start.findViewById(R.id.feedback_tips).performClick();
		return MakerJobs.next(start);
	}

	private static void fill(SolmeNexFeedBackActivity feedback, String text, String phone, String mail) {
		((EditText) feedback.findViewById(R.id.feedback_content)).setText(text);
		((EditText) feedback.findViewById(R.id.feedback_phone)).setText(phone);
		((EditText) feedback.findViewById(R.id.feedback_mail)).setText(mail);
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty, which fails the test if nothing was
	 * received.
	 */
	private static Map<String, Object> last(List<Map<String, Object>> items) {
		return items.get(items.size() - 1);
	}
}
