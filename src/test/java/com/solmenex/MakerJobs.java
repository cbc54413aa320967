package com.solmenex;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;

import com.mireno.StoreJobs;
import com.mireno.standin.StandInServer;
import com.mireno.util.DeviceUuidFactory;
import com.mireno.util.MD5Util;
import com.solmenex.image.ImageManager;
import com.solmenex.net.Download;
import com.solmenex.ui.MakerStartActivity;
import com.solmenex.utils.ToastManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the album makers' jobs share (see com.mireno.StoreJobs for waiting). */
public final class MakerJobs {

	/** A fresh process (StoreJobs.newProcess) on Wi-Fi, with the makers' state and "uploading" prefs cleared. */
	public static StandInServer newProcess() {
		StandInServer server = StoreJobs.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		// The makers see an active, connected Wi-Fi network.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		forget(SolmeNex.class, "INSTANCE"); // an earlier test's build may have left it building
		// commit writes synchronously, so the prefs are empty before the test goes on.
		app.getSharedPreferences("uploading", 0).edit().clear().commit();
		forget(ImageManager.class, "INSTANCE"); // its home is the last test's external storage
		forget(ToastManager.class, "TOAST");
		forget(DeviceUuidFactory.class, "uuid"); // each test is another phone, with albums of its own
		// A random ANDROID_ID, together with the forgotten cached uuid, keeps one test's device id
		// from reaching the next.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, java.util.UUID.randomUUID().toString());
		return server;
	}

	/**
	 * Sets a static field to null. A wrong field name fails the test rather than being ignored.
	 */
	private static void forget(Class<?> type, String field) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens a maker's launcher entry through MakerStartActivity; returns the maker's start screen. */
	public static Activity openMaker(String alias) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), alias);
		// MakerStartActivity starts the maker's screen, and next builds that screen.
		return next(Robolectric.buildActivity(MakerStartActivity.class, launcher).setup().get());
	}

	/** count JPEG photos (640x480, each of its own colour) on external storage, in a MediaStore stand-in. */
	public static List<File> givePhotos(int count) {
		MediaStoreStandIn media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < count; i++) {
			File file = media.row("IMG_");
			// & binds tighter than |, so the RGB is masked before the alpha is added. i = 0 gives
			// 0xFF204080, and i = 1 gives 0xFF5D9BF9.
			writePhoto(file, 0xFF000000 | (i * 0x3D5B79 + 0x204080) & 0xFFFFFF);
			files.add(file);
		}
		return files;
	}

	/** Writes a 640x480 JPEG of one colour, e.g. the camera's result at the path of the inserted row. */
	public static void writePhoto(File file, int color) {
		// The row's folder need not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The camera's part: a photo of one colour taken from picker's camera button (goback) into the row it inserted. */
	public static void shoot(Activity picker, int color) {
		shoot(picker, color, null);
	}

	/** shoot, with the picker recreated while the camera is in front, as on a rotation or in low memory. */
	public static void shoot(ActivityController<? extends Activity> picker, int color) {
		shoot(picker.get(), color, picker);
	}

	private static void shoot(Activity picker, int color, ActivityController<? extends Activity> recreated) {
		picker.findViewById(com.solmenex.R.id.goback).performClick();
		Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
		// The camera gets the row the picker inserted. Its DATA column is the path the photo is
		// written to.
		Uri row = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		try (Cursor c = picker.getContentResolver().query(row, new String[] { Media.DATA }, null, null, null)) {
			c.moveToFirst();
			writePhoto(new File(c.getString(0)), color);
		}
		// The recreated instance, not the first one, must take the camera's result.
		Activity back = recreated == null ? picker : recreated.recreate().get();
		shadowOf(back).receiveResult(camera, Activity.RESULT_OK, null);
		// The picker finishes once it has handled the photo.
		StoreJobs.waitFor("the camera's photo", back::isFinishing);
	}

	/** The activity that from started last, built with its intent and set up. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		shadowOf(android.os.Looper.getMainLooper()).idle(); // a dialog's button starts it from a message
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
		// Its tasks start once its window is laid out, as on a phone, where its first layout comes
		// before any task's result: Robolectric runs the looper between the lifecycle's steps.
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks started during setup are held here instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			// The override is cleared first. The held tasks then go to the serial executor in the
			// order they were started.
			for (Runnable task : held) AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
	}

	/** Closes child and hands its result to parent, which started it for a result. */
	public static void returnResult(Activity child, Activity parent) {
		// finish is called only if the child has not finished itself.
		if (!child.isFinishing()) child.finish();
		// The request is matched by the child's own intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** An album built on the stand-in for this phone as the app builds one; returns its record. */
	public static JSONObject builtAlbum(String name, boolean video) throws Exception {
		// Registers a customer by mobile number, then an album for this device with one photo at
		// index 0, then applies for it.
		String api = "http://app.photobook.example/customer";
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("mobile", "13800000000");
		String customer = new JSONObject(Download.getResponseForPost(api, fields)).getJSONObject("data").getString("_id");
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		// The colour comes from the name's hash, so one name always gives the same photo and md5.
		writePhoto(photo, 0xFF000000 | name.hashCode() & 0xFFFFFF);
		fields.put("name", name);
		// The album belongs to this test's phone, whose uuid newProcess made new.
		fields.put("device", new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString());
		fields.put("video", String.valueOf(video));
		JSONObject album = new JSONObject(Download.getResponseForPostFile(api + "/" + customer + "/album", fields, photo)).getJSONObject("data");
		api += "/" + customer + "/album/" + album.getString("_id");
		// The photo upload carries only index, length and md5.
		fields.clear();
		fields.put("index", "0");
		fields.put("length", String.valueOf(photo.length()));
		fields.put("md5", MD5Util.toFileMD5(photo.getPath()));
		Download.getResponseForPostFile(api + "/photo", fields, photo);
		return new JSONObject(Download.getResponseForPost(api + "/application", null)).getJSONObject("data");
	}

	/** The host's MediaStore: images newest first; an insert adds a camera row whose file the test writes. No thumbnails yet. */
	public static class MediaStoreStandIn extends ContentProvider {
		private static final String[] COLUMNS = { Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DISPLAY_NAME,
				Media.DATA, Media.DATE_ADDED, Media.ORIENTATION, Media.MIME_TYPE, Media.WIDTH, Media.HEIGHT };
		private final List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();

		/** A row for a new image in DCIM/Camera, the newest; the caller writes its file. */
		public File row(String prefix) {
			return row(prefix, "DCIM/Camera", "Camera");
		}

		/** A row for a new image in folder (on external storage) of bucket name bucket, the newest. */
		public File row(String prefix, String folder, String bucket) {
			// Ids are 1-based and grow with each row. The third row's file is, for example,
			// IMG_3.jpg.
			int id = images.size() + 1;
			File dir = new File(Environment.getExternalStorageDirectory(), folder);
			File file = new File(dir, prefix + id + ".jpg");
			// The bucket id is the folder path's hash, so rows of one folder share a bucket. Later
			// rows get a larger DATE_ADDED.
			Object[] values = { id, dir.getPath().hashCode(), bucket, file.getName(), file.getPath(), 1700000000 + id, 0, "image/jpeg", 640, 480 };
			Map<String, Object> image = new HashMap<String, Object>();
			for (int i = 0; i < values.length; i++) image.put(COLUMNS[i], values[i]);
			// Inserted at the front, so query returns the newest first.
			images.add(0, image);
			return file;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Thumbnail queries always get an empty cursor.
			if (uri.getPath().contains("thumbnails")) return cursor;
			// The id comes from an "_id=N" selection or a numeric last path segment, so "_id=3"
			// gives "3". With neither, every row is returned.
			String id = selection != null && selection.startsWith("_id=") ? selection.substring(4)
					: uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : null;
			for (Map<String, Object> image : images) {
				if (id != null && !id.equals(String.valueOf(image.get(Media._ID)))) continue;
				Object[] row = new Object[projection.length];
				// Projected columns not in COLUMNS come back null.
				for (int i = 0; i < row.length; i++) row[i] = image.get(projection[i]);
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			row("CAM_");
			// After row(), the new row's id equals the list size, so the URI ends with that id.
			return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, images.size());
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Only query and insert are supported. Deleting or updating fails the test.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
		@Override public int update(Uri uri, ContentValues values, String s, String[] args) { throw new UnsupportedOperationException(); }
	}
}
