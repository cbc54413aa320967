/*
 * Exercises SelectAlbumPhotoActivity end to end. A web page follows a photo link, which starts the
 * picker for a result, and the test opens a folder and taps or ticks photos. The picker uploads
 * only what the server lacks, matched by file md5, then finishes. The page then receives a
 * getAppPhotos javascript call with the stored paths. Photos are JPEGs written into a
 * MediaStoreStandIn registered as "media", newest first in the grid. The request field carries the
 * started intent from openPicker to backToPage, so openPicker must run first in each test.
 */
package com.mireno.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mireno.LocalPhotoManager;
import com.mireno.R;
import com.mireno.StoreJobs;
import com.mireno.WXBWebActivity;
import com.mireno.bin.Folder;
import com.mireno.net.Download;
import com.mireno.util.Constants;
import com.mireno.util.MD5Util;
import com.solmenex.MakerJobs;
import com.solmenex.MakerJobs.MediaStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static com.mireno.StoreJobs.follow;
import static com.mireno.StoreJobs.lastLoaded;
import static com.mireno.StoreJobs.openPage;
import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectAlbumPhotoActivityTest {

	/**
	 * View ids of the four cells in one grid row; cell() picks by index % 4, so index 5 is the
	 * second cell of the second row.
	 */
	private static final int[] IMG = { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
	/**
	 * Tick-box ids, matching IMG cell for cell.
	 */
	private static final int[] TICK = { R.id.selected1, R.id.selected2, R.id.selected3, R.id.selected4 };

	private MediaStoreStandIn media;
	/**
	 * Gives each photo a colour of its own, so its md5 differs from the photos the server has
	 * seen.
	 */
	private final Random random = new Random();
	/**
	 * Set by openPicker and read by backToPage, so the result goes back against the same request
	 * intent.
	 */
	private IntentForResult request;

	@Before
	public void setUp() {
		StoreJobs.newProcess();
		// Registers the provider under the authority media, so the app's MediaStore queries reach
		// this test's rows.
		media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
	}

	@Test
	public void aTappedPhotoTheServerDoesNotKnowIsUploadedAndItsPathGoesToThePage() throws Exception {
		File photo = photo();
		// Precondition: the new random photo is unknown to the server.
		assertEquals(0, serverPhotos(photo).length());
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photo", SelectAlbumPhotoActivity.SAPTypeSingle);
		// A single pick hides the bottom bar with its preview and make buttons; a tap on a photo
		// ends the pick directly.
		assertEquals(View.GONE, picker.findViewById(R.id.bottom_layout).getVisibility());
		cell(picker, 0, IMG).performClick();
		String js = backToPage(page, picker);
		JSONObject stored = serverPhotos(photo).getJSONObject(0);
		// The server stored the upload with the JPEG's 640-pixel width.
		assertEquals(640, stored.getInt("width"));
		// A single pick sends a JSON array of bare path strings.
		assertEquals("javascript:getAppPhotos('[\"" + stored.getString("path") + "\"]')", js);
	}

	@Test
	public void aPhotoTheServerKnowsIsNotUploadedAgain() throws Exception {
		File photo = photo();
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("length", Long.toString(photo.length()));
		// Uploads the file beforehand with its length and md5, as the app does, so the server
		// already holds it.
		fields.put("md5", MD5Util.toFileMD5(photo.getPath()));
		String known = new JSONObject(Download.getResponseForPostFile(Constants.APP_HOST + "photo", fields, photo)
				.getResult()).getJSONObject("data").getString("path");
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		// The meiji scheme opens the same single picker as valbum.
		SelectAlbumPhotoActivity picker = openPicker(page, "meiji://photo", SelectAlbumPhotoActivity.SAPTypeSingle);
		cell(picker, 0, IMG).performClick();
		assertEquals("javascript:getAppPhotos('[\"" + known + "\"]')", backToPage(page, picker));
		// There is still one record for this md5, so the picker reused the known path instead of
		// uploading again.
		assertEquals(1, serverPhotos(photo).length());
	}

	@Test
	public void theTicksAndThePreviewsTickDecideWhichPhotosGoToThePage() throws Exception {
		File older = photo();
		File newer = photo();
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photos", SelectAlbumPhotoActivity.SAPTypeMultiple);
		// Ticks the first two grid cells; the grid is newest first, so cell 0 is the newer photo
		// and cell 1 the older.
		cell(picker, 0, TICK).performClick();
		cell(picker, 1, TICK).performClick();
		Button preview = picker.findViewById(R.id.preview);
		// The preview button counts the ticked photos.
		assertEquals("预览(2)", preview.getText().toString());
		preview.performClick();
		idle();
		assertEquals(View.VISIBLE, picker.findViewById(R.id.selected_viewpager).getVisibility());
		assertEquals("1/2", ((TextView) picker.findViewById(R.id.photo_position)).getText().toString());
		picker.findViewById(R.id.selected).performClick(); // unticks the newest, shown first
		picker.findViewById(R.id.viewpager_goback).performClick();
		// After the untick in the preview, the count falls from 2 to 1.
		assertEquals("预览(1)", preview.getText().toString());
		picker.findViewById(R.id.tomake).performClick();
		String js = backToPage(page, picker);
		// The unticked newer photo was never uploaded.
		assertEquals(0, serverPhotos(newer).length());
		JSONObject stored = serverPhotos(older).getJSONObject(0);
		// A multiple pick sends objects with path, width and height instead of bare paths.
		assertEquals("javascript:getAppPhotos('[{\"path\":\"" + stored.getString("path") + "\",\"width\":640,\"height\":480}]')", js);
	}

	@Test
	public void aPhotoTickedInTheLargeViewGoesToThePage() throws Exception {
		File photo = photo();
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photos", SelectAlbumPhotoActivity.SAPTypeMultiple);
		cell(picker, 0, IMG).performClick(); // the large view opens at the pager's current item
		// Ticks the photo the large view shows; back returns to the grid with it still ticked.
		picker.findViewById(R.id.selected).performClick();
		picker.onBackPressed();
		picker.findViewById(R.id.tomake).performClick();
		String js = backToPage(page, picker);
		assertEquals("javascript:getAppPhotos('[{\"path\":\"" + serverPhotos(photo).getJSONObject(0).getString("path")
				+ "\",\"width\":640,\"height\":480}]')", js);
	}

	@Test
	public void aSinglePickThatCameBackEmptyIsNotSentWithTheNextPick() throws Exception {
		File other = photo();
		File copying = photo(); // the newest, first in the grid: still empty, as while it is copied in
		// Truncates the file to zero bytes, so its upload fails and the picker stays open.
		new FileOutputStream(copying).close();
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photo", SelectAlbumPhotoActivity.SAPTypeSingle);
		cell(picker, 0, IMG).performClick();
		// Waits until the dialog shown for the failed upload closes.
		waitFor("the empty upload", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(picker.isFinishing());
		MakerJobs.writePhoto(copying, 0xFF336699); // the copy has ended
		// Cell 1 is the other photo; the result must hold only its path, not the empty one picked
		// before.
		cell(picker, 1, IMG).performClick();
		String js = backToPage(page, picker);
		assertEquals("javascript:getAppPhotos('[\"" + serverPhotos(other).getJSONObject(0).getString("path") + "\"]')", js);
	}

	@Test
	public void theFoldersFooterOpensNothingAndTheLargeViewShowsTheFolderAsItIsNow() throws Exception {
		photo();
		photo();
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		SelectAlbumPhotoActivity picker = openPicker(page, "valbum://photos", SelectAlbumPhotoActivity.SAPTypeMultiple);
		cell(picker, 0, IMG).performClick(); // the large view, on the newest
		idle();
		picker.onBackPressed();
		picker.onBackPressed(); // back to the folders
		ListView folders = picker.findViewById(R.id.folder_listview);
		folders.performItemClick(folders.getChildAt(1), 1, 1); // the footer under the last folder
		File shot = photo(); // taken meanwhile; the phone's photos are read again
		LocalPhotoManager.getInstance().refresh();
		// The rescan found the photo written after the picker loaded, so the first folder now
		// holds three.
		waitFor("the new scan", () -> LocalPhotoManager.getInstance().getFolders().get(0).getPhotos().size() == 3);
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		idle();
		// Opening the large view again must show the folder as it is now, including the new shot,
		// whose path is the tag of one pager child.
		cell(picker, 0, IMG).performClick();
		idle();
		ViewGroup pager = picker.findViewById(R.id.image_viewpager);
		Set<Object> shown = new HashSet<Object>();
		for (int i = 0; i < pager.getChildCount(); i++) shown.add(pager.getChildAt(i).getTag());
		assertTrue(shown.toString(), shown.contains(shot.getPath()));
	}

	@Test
	public void aRescanListsEveryFolderAndAPhotoWithoutABucketNameCounts() {
		photo();
		MakerJobs.writePhoto(media.row("IMG_", "", null), 0xFF336699); // at the storage's root
		openPage(Constants.STORE_HOST);
		LocalPhotoManager manager = LocalPhotoManager.getInstance();
		// Two folders are expected: Camera, and the root photo with its null bucket name.
		waitFor("the MediaStore scan", () -> manager.getFolders().size() == 2);
		MakerJobs.writePhoto(media.row("IMG_", "Pictures/Screenshots", "Screenshots"), 0xFF996633);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the scan runs now; its result waits on the looper
		try {
			manager.refresh();
		} finally {
			// Restores the default executor even if refresh throws, so later tasks run normally.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		assertEquals(0, manager.getPhotos(1, 10).size()); // the UI thread takes the scan's photos in its own turn
		idle();
		List<String> names = new ArrayList<String>();
		for (Folder folder : manager.getFolders()) {
			names.add(folder.getName());
			assertEquals(1, folder.getPhotos().size());
		}
		// Folders come newest first: Screenshots was written last, then the root folder with its
		// null name, then Camera, and each holds one photo.
		assertEquals(Arrays.asList("Screenshots", null, "Camera"), names);
		assertEquals(2, manager.getPhotos(1, 10).size());
	}

	/** The page asks for photos; the picker opens on the folders, and the test opens the first. */
	private SelectAlbumPhotoActivity openPicker(WXBWebActivity page, String link, int type) {
		// The folder list stays empty until LocalPhotoManager's MediaStore scan has run, so the
		// picker must wait for it.
		waitFor("the MediaStore scan", () -> !LocalPhotoManager.getInstance().getFolders().isEmpty());
		follow(page, link);
		request = shadowOf(page).getNextStartedActivityForResult();
		// The page passes the pick type as an intent extra; -1 means the extra was absent.
		assertEquals(type, request.intent.getIntExtra(SelectAlbumPhotoActivity.SAPTYPE_KEY, -1));
		SelectAlbumPhotoActivity picker = Robolectric.buildActivity(SelectAlbumPhotoActivity.class, request.intent)
				.setup().get();
		// Runs posted work, so the folder list is laid out before its children are read.
		idle();
		ListView folders = picker.findViewById(R.id.folder_listview);
		View camera = folders.getChildAt(0);
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.name)).getText().toString());
		// Opens the Camera folder, where every photo() file goes, then idles so its grid is laid
		// out.
		folders.performItemClick(camera, 0, 0);
		idle();
		return picker;
	}

	private static View cell(SelectAlbumPhotoActivity picker, int index, int[] ids) {
		ListView grid = picker.findViewById(R.id.select_photo_listview);
		// index / 4 picks the grid row and index % 4 the cell in it; index 5 is row 1, second
		// cell. Only rows already laid out as children can be reached.
		return grid.getChildAt(index / 4).findViewById(ids[index % 4]);
	}

	/** The picker uploads, finishes with its result, and the page gets it as WXBWebActivity does. */
	private String backToPage(WXBWebActivity page, SelectAlbumPhotoActivity picker) {
		// The picker finishes only after its uploads, so waitFor polls until then.
		waitFor("the upload", picker::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Feeds the picker's result intent back to the page through the original request, as on a
		// real return.
		shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The page answers by loading a javascript URL, which lastLoaded returns.
		return lastLoaded(page);
	}

	/** The stand-in's photo records with the file's md5, found as the app finds them. */
	private static JSONArray serverPhotos(File photo) throws Exception {
		// Filters the server's records by the file's md5, so an empty array means the photo was
		// never stored.
		String query = "{\"md5\":\"" + MD5Util.toFileMD5(photo.getPath()) + "\"}";
		String answer = Download.getResponseForGet(Constants.APP_HOST + "photo", Collections.singletonMap("query", query))
				.getResult();
		return new JSONObject(answer).getJSONArray("data");
	}

	private static void idle() {
		// Runs the messages queued on the main looper, such as posted results and layout passes.
		shadowOf(getMainLooper()).idle();
	}

	/** A JPEG of a colour of its own (so of an md5 that the stand-in has not seen) in the MediaStore, the newest. */
	private File photo() {
		File file = media.row("IMG_");
		// Forces opaque alpha over a random 24-bit RGB colour.
		MakerJobs.writePhoto(file, 0xFF000000 | random.nextInt(0x1000000));
		return file;
	}
}
