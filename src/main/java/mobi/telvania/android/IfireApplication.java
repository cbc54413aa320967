/*
 * Holds the app-wide services: location lookup, network checks, a home directory, and a file
 * cacher and HTTP client that are each built on first use. onCreate sets up the location criteria
 * and the location manager, which getLocation, checkLocationable and onTerminate all read, so they
 * fail if called before onCreate. getHttpClient builds its client on the file cacher, and the
 * cacher sits in the directory from getHome. Each of the three objects is created once and then
 * reused, so later arguments to getHome or getFileCacher are ignored.
 */
package mobi.telvania.android;

import android.app.Application;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

public class IfireApplication extends Application {

	private Criteria criteria;

	private HttpClient httpClient;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	};

	private LocationManager locationManager = null;
	
	private File home;
	
	private FileCacher fileCacher;

	public boolean checkLocationable() {
		boolean locationable = false;
		List<String> providers = locationManager.getAllProviders();
		// Every enabled provider is logged, but the passive provider alone never makes the result
		// true; with only passive enabled, the result is false.
		for (String p : providers) {
			if (locationManager.isProviderEnabled(p)) {
				Log.i(Constants.APPLICATION, "GPS provider: " + p);
				if (LocationManager.PASSIVE_PROVIDER.equals(p)) {
					continue;
				}
				locationable = true;
			}
		}
		return locationable;
	}

	public boolean checkNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo returns null, so the method answers false
		// before the second call dereferences it.
		if (manager.getActiveNetworkInfo() == null) {
			return false;
		}
		return manager.getActiveNetworkInfo().isAvailable();
	}
	
	public boolean isWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	protected void finalize() throws Throwable {
		if (httpClient != null) {
			httpClient.shutdown();
		}
		super.finalize();
	}

	public File getHome(String name) {
		// The first call fixes home, and later calls return the same File whatever name they pass.
		if(home == null) {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				home = new File(Environment.getExternalStorageDirectory(), name);
				if(!home.exists()) {
					// Only the external-storage branch creates the directory; the cache-dir branch
					// returns the File without creating it.
					home.mkdirs();
				}
			} else {
				home = new File(getCacheDir(), name) ;
			}
		}
		return home;
	}
	
	public FileCacher getFileCacher(String directory) {
		if(fileCacher == null) {
			if(directory == null) {
				directory = Constants.APPLICATION;
			}
			fileCacher = new FileCacher(getHome(directory));
		}
		return fileCacher;
	}
	
	public HttpClient getHttpClient() {
		if (httpClient == null) {
			// If getFileCacher already ran with another directory, that cacher is reused and this
			// name has no effect.
			httpClient = new HttpClient(getFileCacher("weixiangben"));
		}
		return httpClient;
	}

	public Location getLocation() {
		// The true flag limits the choice to enabled providers that fit the criteria; with none,
		// null is returned rather than a stale fix.
		String provider = locationManager.getBestProvider(criteria, true);
		return provider == null ? null : locationManager
				.getLastKnownLocation(provider);
	}

	@Override
	public void onCreate() {
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Zero minimum time and distance asks for every update, but the listener ignores them
			// all; getLocation reads the last known fix instead.
			locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
		super.onCreate();
		Log.i(Constants.APPLICATION, "Application Created");
	}

	@Override
	public void onTerminate() {
		Log.i(Constants.APPLICATION, "Application Terminated");
		// Runs whether or not onCreate requested updates.
		locationManager.removeUpdates(locationListener);
		super.onTerminate();
	}

}
