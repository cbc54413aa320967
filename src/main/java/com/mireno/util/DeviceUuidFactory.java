package com.mireno.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID that stays the same for this device: made once from ANDROID_ID (or at random when that is
 * missing or the value known to be shared by many devices) and kept in the app's preferences.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	/** ANDROID_ID returned by a batch of devices, so it identifies none of them. */
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	private static volatile UUID uuid;

	public DeviceUuidFactory(Context context) {
		// Double-checked locking on a volatile field: the first constructor call sets uuid for the
		// whole process, and later calls skip the preferences.
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null) {
						// A stored id always wins, so the value stays the same even if ANDROID_ID
						// changes or the first pick was random.
						uuid = UUID.fromString(id);
					} else {
						String androidId = Settings.Secure.getString(context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						if (androidId != null && androidId.length() > 0 && !SHARED_ANDROID_ID.equals(androidId)) {
							// This is a name-based UUID, so the same ANDROID_ID always gives the
							// same UUID.
							uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
						} else {
							uuid = UUID.randomUUID();
						}
						// commit writes synchronously, before the constructor returns.
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
