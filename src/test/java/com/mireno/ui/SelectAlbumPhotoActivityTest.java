package com.mireno.ui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.LocalPhotoManager;
import com.mireno.R;
import com.mireno.StoreJobs;
import com.mireno.WXBWebActivity;
import com.mireno.net.Download;
import com.mireno.util.Constants;
import com.mireno.util.MD5Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static android.os.Looper.getMainLooper;
import static com.mireno.StoreJobs.follow;
import static com.mireno.StoreJobs.lastLoaded;
import static com.mireno.StoreJobs.openPage;
import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectAlbumPhotoActivityTest {

	private static final int[] IMG = { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
	private static final int[] TICK = { R.id.selected1, R.id.selected2, R.id.selected3, R.id.selected4 };

	private MediaStoreStandIn media;
	private IntentForResult request;

	@Before
	public void setUp() {
		StoreJobs.newProcess();
		media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
	}

	@Test
	public void aTappedPhotoTheServerDoesNotKnowIsUploadedAndItsPathGoesToThePage() throws Exception {
		File photo = media.add("Camera", "IMG_0001.jpg");
		assertEquals(0, serverPhotos(photo).length());
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photo", SelectAlbumPhotoActivity.SAPTypeSingle);
		assertEquals(View.GONE, picker.findViewById(R.id.bottom_layout).getVisibility());
		cell(picker, 0, IMG).performClick();
		String js = backToPage(page, picker);
		JSONObject stored = serverPhotos(photo).getJSONObject(0);
		assertEquals(640, stored.getInt("width"));
		assertEquals("javascript:getAppPhotos('[\"" + stored.getString("path") + "\"]')", js);
	}

	@Test
	public void aPhotoTheServerKnowsIsNotUploadedAgain() throws Exception {
		File photo = media.add("Camera", "IMG_0002.jpg");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("length", Long.toString(photo.length()));
		fields.put("md5", MD5Util.toFileMD5(photo.getPath()));
		String known = new JSONObject(Download.getResponseForPostFile(Constants.APP_HOST + "photo", fields, photo)
				.getResult()).getJSONObject("data").getString("path");
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "meiji://photo", SelectAlbumPhotoActivity.SAPTypeSingle);
		cell(picker, 0, IMG).performClick();
		assertEquals("javascript:getAppPhotos('[\"" + known + "\"]')", backToPage(page, picker));
		assertEquals(1, serverPhotos(photo).length());
	}

	@Test
	public void theTicksAndThePreviewsTickDecideWhichPhotosGoToThePage() throws Exception {
		File older = media.add("Camera", "IMG_0003.jpg");
		File newer = media.add("Camera", "IMG_0004.jpg");
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photos", SelectAlbumPhotoActivity.SAPTypeMultiple);
		cell(picker, 0, TICK).performClick();
		cell(picker, 1, TICK).performClick();
		Button preview = (Button) picker.findViewById(R.id.preview);
		assertEquals("预览(2)", preview.getText().toString());
		preview.performClick();
		idle();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.selected_viewpager).getVisibility());
		assertEquals("1/2", ((TextView) picker.findViewById(R.id.photo_position)).getText().toString());
		picker.findViewById(R.id.selected).performClick(); // unticks the newest, shown first
		picker.findViewById(R.id.viewpager_goback).performClick();
		assertEquals("预览(1)", preview.getText().toString());
		picker.findViewById(R.id.tomake).performClick();
		String js = backToPage(page, picker);
		assertEquals(0, serverPhotos(newer).length());
		JSONObject stored = serverPhotos(older).getJSONObject(0);
		assertEquals("javascript:getAppPhotos('[{\"path\":\"" + stored.getString("path") + "\",\"width\":640,\"height\":480}]')", js);
	}

	/** The page asks for photos; the picker opens on the folders, and the test opens the first. */
	private SelectAlbumPhotoActivity openPicker(WXBWebActivity page, String link, int type) {
		waitFor("the MediaStore scan", () -> !LocalPhotoManager.getInstance().getFolders().isEmpty());
		follow(page, link);
		request = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(type, request.intent.getIntExtra(SelectAlbumPhotoActivity.SAPTYPE_KEY, -1));
		SelectAlbumPhotoActivity picker = Robolectric.buildActivity(SelectAlbumPhotoActivity.class, request.intent)
				.setup().get();
		idle();
		ListView folders = (ListView) picker.findViewById(R.id.folder_listview);
		View camera = folders.getChildAt(0);
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.name)).getText().toString());
		folders.performItemClick(camera, 0, 0);
		idle();
		return picker;
	}

	private static View cell(SelectAlbumPhotoActivity picker, int index, int[] ids) {
		ListView grid = (ListView) picker.findViewById(R.id.select_photo_listview);
		return grid.getChildAt(index / 4).findViewById(ids[index % 4]);
	}

	/** The picker uploads, finishes with its result, and the page gets it as WXBWebActivity does. */
	private String backToPage(WXBWebActivity page, SelectAlbumPhotoActivity picker) {
		waitFor("the upload", picker::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return lastLoaded(page);
	}

	/** The stand-in's photo records with the file's md5, found as the app finds them. */
	private static JSONArray serverPhotos(File photo) throws Exception {
		String query = "{\"md5\":\"" + MD5Util.toFileMD5(photo.getPath()) + "\"}";
		String answer = Download.getResponseForGet(Constants.APP_HOST + "photo", Collections.singletonMap("query", query))
				.getResult();
		return new JSONObject(answer).getJSONArray("data");
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The host's MediaStore (Robolectric has none): image rows, newest first, over JPEG files that the
	 * test writes to external storage, each of its own colour.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		private final List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
		private final Random random = new Random();

		File add(String bucket, String name) throws IOException {
			File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
			dir.mkdirs();
			File file = new File(dir, name);
			Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(0xFF000000 | random.nextInt(0x1000000));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			Map<String, Object> image = new HashMap<String, Object>();
			image.put(Media._ID, images.size() + 1);
			image.put(Media.BUCKET_ID, dir.getPath().hashCode());
			image.put(Media.BUCKET_DISPLAY_NAME, bucket);
			image.put(Media.DISPLAY_NAME, name);
			image.put(Media.DATA, file.getPath());
			image.put(Media.DATE_ADDED, 1700000000 + images.size());
			image.put(Media.ORIENTATION, 0);
			images.add(0, image);
			return file;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Map<String, Object> image : images) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = image.get(projection[i]);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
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
}
