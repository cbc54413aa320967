package com.brimelio.ui;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.solmenex.MakerJobs;
import com.solmenex.R;
import com.solmenex.SolmeNex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending the built album's link by SMS to contacts of the phone (its contacts provider is the test's). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WDXSendContactActivityTest.SentTexts.class)
public class WDXSendContactActivityTest {

	private static final String URL = "http://short.example/a1b2c3";
	private WDXSendContactActivity screen;
	private ListView list;

	@Before
	public void setUp() {
		MakerJobs.newProcess();
		SentTexts.sent.clear();
		// The default SmsManager outlives a test: an earlier one gave it Robolectric's own shadow.
		ReflectionHelpers.setField(SmsManager.getDefault(), "__robo_data__", new SentTexts());
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		SolmeNex.getInstance().setShareUrl(URL);
		screen = Robolectric.buildActivity(WDXSendContactActivity.class).setup().get();
		list = (ListView) screen.findViewById(R.id.contact_listview);
		waitFor("the contacts", () -> list.getChildCount() == 3);
	}

	@Test
	public void theChosenContactsAreSentTheAlbumsLink() {
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(2), 2, 2);
		screen.findViewById(R.id.bottom_layout).performClick();
		String text = SolmeNex.getInstance().getUploadInfo().getShareMessage() + URL;
		assertEquals(Arrays.asList("13800000001:" + text, "13800000003:" + text), SentTexts.sent);
		assertEquals(screen.getString(R.string.solmenex_short_message_send_success), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sendingToNobodyIsRefused() {
		screen.findViewById(R.id.bottom_layout).performClick();
		assertEquals(screen.getString(R.string.solmenex_dialog_no_select_friends),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(SentTexts.sent.isEmpty());
		assertFalse(screen.isFinishing());
	}

	/** The phone's contacts: one phone number each. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String[][] rows = { { "张伟", "13800000001" }, { "李娜", "13800000002" }, { "王芳", "13800000003" } };
			for (String[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = projection[i].equals(Phone.DISPLAY_NAME) ? row[0] : projection[i].equals(Phone.NUMBER) ? row[1] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/** Robolectric keeps only the last text sent; this keeps each one as "number:text". */
	@Implements(SmsManager.class)
	public static class SentTexts extends ShadowSmsManager {
		static final List<String> sent = new ArrayList<String>();

		@Implementation
		@Override
		protected void sendTextMessage(String to, String center, String text, PendingIntent sentIntent, PendingIntent delivered) {
			sent.add(to + ":" + text);
			super.sendTextMessage(to, center, text, sentIntent, delivered);
		}
	}
}
