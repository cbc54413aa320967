/*
 * Checks that a ResultClient survives a round trip through a Parcel. The copy must equal the
 * original and keep its supported action codes. A send on the copy must reach the original's
 * onReceiveResult only once the main looper runs, through the Handler the client was built with.
 */
package com.mireno.os;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultClientTest {

	@Test
	public void aParcelledCopyDeliversTheResultToTheHandler() {
		// This one-element array lets the anonymous subclass store the bundle it gets; it stays
		// null until the looper runs.
		final Bundle[] received = new Bundle[1];
		ResultClient client = new ResultClient(new Handler(getMainLooper()), new int[] {1, 2}) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				resultData.putInt("code", resultCode);
				received[0] = resultData;
			}
		};
		Parcel parcel = Parcel.obtain();
		client.writeToParcel(parcel, 0);
		// Rewinds to the start so that createFromParcel reads what writeToParcel just wrote.
		parcel.setDataPosition(0);
		ResultClient copy = ResultClient.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(client, copy);
		assertTrue(copy.isActionSupported(2));
		assertFalse(copy.isActionSupported(3));

		Bundle data = new Bundle();
		data.putString("photo", "1.jpg");
		copy.send(2, data);
		// Nothing is delivered at the call itself; the result waits as a message on the main
		// looper.
		assertNull(received[0]);
		shadowOf(getMainLooper()).idle();
		assertEquals("1.jpg", received[0].getString("photo"));
		assertEquals(2, received[0].getInt("code"));
	}
}
