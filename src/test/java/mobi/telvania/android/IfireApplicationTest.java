/*
 * Checks, under Robolectric, three services of the running IfireApplication: the shared HTTP
 * client with its file cache, the network state read from the active connection, and the last
 * location fix. Each test sets up Android's system services through Robolectric shadows, then
 * reads the answer back through the application's own methods.
 */
package mobi.telvania.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IfireApplicationTest {

	/**
	 * The runner's application instance, cast so its methods can be called; the cast fails if the
	 * manifest names another application class.
	 */
	private final IfireApplication app = (IfireApplication) RuntimeEnvironment.getApplication();

	@Test
	public void httpClientCachesUnderTheHomeNamedByTheFirstCall() {
		HttpClient client = app.getHttpClient();
		assertSame(client, app.getHttpClient());
		// The cacher stays the one made by the first call: asking for the cacher of "other" still
		// yields the client's cacher object.
		assertSame(client.getCacher(), app.getFileCacher("other"));
		File home = app.getHome("other");
		assertEquals("weixiangben", home.getName());
		// Cache paths resolve under that home directory, so "photo/1.jpg" maps to
		// home/photo/1.jpg.
		assertEquals(new File(home, "photo/1.jpg"), client.getCacher().getFile("photo/1.jpg"));
	}

	@Test
	public void checkNetworkAndIsWifiFollowTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network makes both checks true, a connected mobile network counts as
		// connected but not Wi-Fi, and no active network makes both false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(app.checkNetwork());
		assertTrue(app.isWifi());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(app.checkNetwork());
		assertFalse(app.isWifi());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(app.checkNetwork());
		assertFalse(app.isWifi());
	}

	@Test
	public void getLocationGivesTheLastFixOfAnEnabledProvider() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9);
		fix.setLongitude(116.4);
		// A simulated GPS fix at 39.9, 116.4 becomes the last known location; the latitude is
		// compared within 1e-9.
		shadowOf(lm).simulateLocation(fix);
		assertEquals(39.9, app.getLocation().getLatitude(), 1e-9);

		// With all three providers disabled the application reports no location, even though a fix
		// was recorded before.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		assertNull(app.getLocation());
	}
}
