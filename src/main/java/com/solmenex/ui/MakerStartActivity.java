package com.solmenex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mireno.util.DeviceUuidFactory;
import com.solmenex.SolmeNex;

/**
 * The makers' launcher entry (the manifest's activity-aliases point here). It fills SolmeNex's host
 * settings from the application's meta-data (solmenex.*) and the device id, then opens the maker
 * class named by the alias's meta-data "solmenex.maker".
 */
public class MakerStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle settings;
		String maker;
		try {
			PackageManager pm = getPackageManager();
			// Each solmenex.* key that is missing reaches its setter as null.
			settings = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			// Every alias needs a "solmenex.maker" meta-data naming a class in this package.
			// Without any meta-data, metaData is null and this line throws.
			maker = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData.getString("solmenex.maker");
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package and component: always found.
			throw new IllegalStateException(e);
		}
		SolmeNex nex = SolmeNex.getInstance();
		nex.setShopId(settings.getString("solmenex.shop_id"));
		nex.setShopName(settings.getString("solmenex.shop_name"));
		nex.setSourceCustomerId(settings.getString("solmenex.source_customer_id"));
		nex.setSourceCustomerName(settings.getString("solmenex.source_customer_name"));
		nex.setShareSDK(settings.getString("solmenex.share_sdk"));
		nex.setAppId(settings.getString("solmenex.app_id"));
		nex.setAppName(settings.getString("solmenex.app_name"));
		nex.setDeviceId(new DeviceUuidFactory(this).getDeviceUuid().toString());

		// The settings are filled before the maker starts, so it finds them in SolmeNex.
		startActivity(new Intent().setClassName(this, maker));
		// Finished at once, so this screen is never returned to.
		finish();
	}
}
