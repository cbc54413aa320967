/*
 * Runs the photo-album maker from its launcher entry through each screen against the test server.
 * The main path picks photos plus a camera shot, sorts them and chooses a cover, then crops it. It
 * names the album, chooses music and a mobile number, builds, shares, and sees the album listed on
 * the next start. Other tests cover a resumed build, the mobile-network prompt and retry, refused
 * input, cover recycling, the large view's tick, a shot returning to a recreated picker, and crop
 * geometry under a status bar. Screens are reached with MakerJobs.next and hand results back with
 * returnResult, and state between screens lives in the SolmeNex singleton.
 */
package com.solmenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimelio.ui.WDXCutAvatarActivity;
import com.brimelio.ui.WDXSetMobileActivity;
import com.solmenex.image.ImageManager;
import com.solmenex.net.Download;
import com.solmenex.ui.BuildVAlbumActivity;
import com.solmenex.ui.SetMusicActivity;
import com.solmenex.ui.share.ShareActivity;
import com.solmenex.view.ClipView;
import com.solmenex.view.CutCoverImageView;
import com.solmenex.view.GalleryFrame;
import com.solmenex.view.RectHorizontalProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.mireno.StoreJobs.waitFor;
import static com.solmenex.MakerJobs.next;
import static com.solmenex.MakerJobs.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo-album maker (微相本) from its launcher entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoAlbumMakerTest {

	/**
	 * The launcher alias that MakerJobs.openMaker opens through MakerStartActivity.
	 */
	private static final String MAKER = "com.solmenex.PhotoAlbumMaker";

	@Before
	public void setUp() {
		// Clears singletons, prefs and the device id, so albums from one test never show in
		// another.
		MakerJobs.newProcess();
	}

	@Test
	public void photosCoverNameMusicAndMobileMakeAnAlbumThatIsSharedAndListed() throws Exception {
		// Three photos, listed newest first in the gallery.
		MakerJobs.givePhotos(3);
		Activity start = MakerJobs.openMaker(MAKER);
		// The sort screen opens the picker at once, so next(sort) yields SelectPhotosActivity.
		SortActivity sort = openSort(start);
		SelectPhotosActivity select = next(sort);
		ListView gallery = (ListView) select.findViewById(R.id.select_photo_listview);
		// The gallery fills only after the photo scan, so the test waits for its first row.
		waitFor("the gallery", () -> gallery.getChildCount() > 0);
		// Ticks the third and second cells of the first row and leaves the newest unticked.
		gallery.getChildAt(0).findViewById(R.id.selected3).performClick();
		gallery.getChildAt(0).findViewById(R.id.selected2).performClick();
		MakerJobs.shoot(select, 0xFFFFEB3B); // the camera adds its shot to the two ticked
		// Hands the picker's result to the sort screen, which then holds the two ticked photos and
		// the shot.
		returnResult(select, sort);
		GridView grid = (GridView) sort.findViewById(R.id.gridview);
		idle();
		assertEquals(3, grid.getCount());
		// Taps the second photo before next. With none tapped, next shows the cover tip instead of
		// the crop screen, as noCoverABadNameAndABadMobileAreRefused checks.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		sort.findViewById(R.id.next_layout).performClick();

		// The cover: dragged, the preview follows; next stores the crop as the avatar.
		CutCoverActivity cut = next(sort);
		ImageView preview = (ImageView) cut.findViewById(R.id.preview_imageview);
		// The preview is set only after the image loads off the UI thread.
		waitFor("the cover", () -> preview.getDrawable() != null);
		Bitmap before = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
		CutCoverImageView cover = (CutCoverImageView) cut.findViewById(R.id.cut_cover_imageview);
		// A 100-pixel drag to the right; each touch idles the looper, so the preview is redrawn.
		touch(cover, MotionEvent.ACTION_DOWN, 300, 500);
		touch(cover, MotionEvent.ACTION_MOVE, 400, 500);
		touch(cover, MotionEvent.ACTION_UP, 400, 500);
		Bitmap dragged = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
		// Compares identity: the preview must have a new bitmap object after the drag.
		assertFalse(before == dragged);
		int width = cover.getWidth();
		pinch(cover, 100, 200); // two fingers spread: the image grows
		assertTrue(cover.getWidth() > width);
		assertFalse(dragged == ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap());
		cut.findViewById(R.id.next_layout).performClick();
		// Next writes the crop to the path kept as the avatar; a non-empty file shows it was
		// saved.
		assertTrue(new java.io.File(SolmeNex.getInstance().getUploadInfo().getAvatar()).length() > 0);

		SetWXBNameActivity name = next(cut);
		((EditText) name.findViewById(R.id.name_edit)).setText("我的相册");
		name.findViewById(R.id.next_layout).performClick();
		SetMusicActivity music = next(name);
		ListView tracks = (ListView) music.findViewById(R.id.music_list);
		// The server supplies the track list, which must hold three entries.
		waitFor("the music", () -> tracks.getChildCount() == 3);
		tracks.performItemClick(tracks.getChildAt(1), 1, 1);
		music.findViewById(R.id.next_layout).performClick();
		// Keeps the chosen track id to compare with the built album.
		String track = SolmeNex.getInstance().getUploadInfo().getMusicId();
		WDXSetMobileActivity mobile = next(music);
		((EditText) mobile.findViewById(R.id.phone_edit)).setText("13912345678");
		mobile.findViewById(R.id.next_layout).performClick();

		BuildVAlbumActivity build = next(mobile);
		// The build screen finishes itself when the upload and album creation are done.
		waitFor("the build", build::isFinishing);
		ShareActivity share = next(build);
		assertEquals("我的相册", ((TextView) share.findViewById(R.id.name)).getText().toString());
		// listed() returns this device's photo albums; the only one is the album just built.
		JSONObject album = listed().getJSONObject(0);
		assertEquals("我的相册", album.getString("name"));
		assertEquals(3, album.getJSONArray("photos").length());
		assertEquals(track, album.getString("music"));
		assertEquals("13912345678", album.getJSONArray("mobile").getString(0));
		assertFalse(album.getString("avatar").isEmpty());
		// The customer made for the mobile number must have come over TLS, which the server
		// records in its tls flag.
		String customer = Download.getResponseForGet("http://app.photobook.example/v1/mobile/13912345678", null);
		assertTrue("the customer came over TLS", new JSONObject(customer).getJSONObject("data").getBoolean("tls"));

		// Screens run from the latest back to the start, each handing its result to the one that
		// started it, so the start screen ends up finishing.
		Activity[] chain = { build, mobile, music, name, cut, sort, start };
		for (int i = 1; i < chain.length; i++) returnResult(chain[i - 1], chain[i]);
		assertTrue(start.isFinishing());
		share.findViewById(R.id.bottom_layout).performClick();
		Activity again = MakerJobs.openMaker(MAKER);
		GridView albums = (GridView) again.findViewById(R.id.valbum_gridview);
		// The new start screen lists the built album as its only cell.
		waitFor("the album list", () -> albums.getChildCount() == 1);
		assertEquals("我的相册", ((TextView) albums.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aBuildLeftHalfWayIsOfferedAgainAndCompletes() throws Exception {
		MakerJobs.givePhotos(2);
		SolmeNex maker = SolmeNex.getInstance();
		Activity start = MakerJobs.openMaker(MAKER);
		// Fills the upload state directly with both camera photos, in place of the picking
		// screens.
		java.util.ArrayList<com.solmenex.bean.ThumbBean> photos = new java.util.ArrayList<com.solmenex.bean.ThumbBean>();
		for (java.io.File file : new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles())
			photos.add(new com.solmenex.bean.ThumbBean(0, file.getPath(), file.getPath()));
		maker.setPhotosPath(photos);
		maker.setAvatar(photos.get(0).getLarge_image_path());
		maker.setTitle("旅行");
		maker.setMobile("13700000000");
		// Takes the first track the server lists.
		String track = new JSONObject(Download.getResponseForGet("http://app.photobook.example/v2/music", null))
				.getJSONArray("data").getJSONObject(0).getString("_id");
		maker.setMusicId(track);
		BuildVAlbumActivity build = Robolectric.buildActivity(BuildVAlbumActivity.class).setup().get();
		build.onBackPressed(); // at once: the build stops after its first call to the server
		// Confirms the leave dialog; the build stops and clears the title, which the wait checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the build to stop", () -> maker.getUploadInfo().getTitle() == null);
		// Finishes the first start screen, so the next openMaker starts afresh and finds the
		// unfinished build.
		start.finish();

		Activity again = MakerJobs.openMaker(MAKER);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// On start, an unfinished build is offered again with this message.
		assertEquals(again.getString(R.string.solmenex_valbum_continue_build_tips), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the offer starts BuildVAlbumActivity again with the kept state.
		BuildVAlbumActivity resumed = next(again);
		waitFor("the build", resumed::isFinishing);
		JSONArray albums = listed();
		// There is exactly one album, so the stopped build left no second one.
		assertEquals(1, albums.length());
		assertEquals("旅行", albums.getJSONObject(0).getString("name"));
		assertEquals(2, albums.getJSONObject(0).getJSONArray("photos").length());
		assertEquals(track, albums.getJSONObject(0).getString("music"));
	}

	@Test
	public void theBuildsProgressBarAndTheGalleryFrameDrawOnACanvasOfTheirOwn() {
		for (View view : new View[] { new RectHorizontalProgressBar(RuntimeEnvironment.getApplication(), null),
				new GalleryFrame(RuntimeEnvironment.getApplication(), null) }) {
			// Lays the view out at 200x100 to match the bitmap it draws into.
			view.layout(0, 0, 200, 100);
			Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap)); // no earlier save: a restore of its own would underflow
			// The top-right pixel must be painted, so not 0 (transparent black).
			assertTrue(view + " paints its corner", bitmap.getPixel(199, 0) != 0);
		}
	}

	@Test
	public void onAMobileNetworkTheBuildAsksFirstAndAFailedBuildOffersARetry() {
		MakerJobs.givePhotos(1);
		MakerJobs.openMaker(MAKER);
		android.net.ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
		// Switches to a mobile connection after newProcess set Wi-Fi, so the build asks before
		// uploading.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
		SolmeNex maker = SolmeNex.getInstance();
		java.util.ArrayList<com.solmenex.bean.ThumbBean> photos = new java.util.ArrayList<com.solmenex.bean.ThumbBean>();
		// A photo path that points at no file.
		photos.add(new com.solmenex.bean.ThumbBean(0, "/nowhere.jpg", "/nowhere.jpg"));
		maker.setPhotosPath(photos);
		maker.setTitle("旅行");
		maker.setAvatar("/nowhere.jpg");
		maker.setMobile(""); // the server refuses a customer without one
		BuildVAlbumActivity build = Robolectric.buildActivity(BuildVAlbumActivity.class).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The first dialog is the mobile-network prompt.
		assertEquals(build.getString(R.string.solmenex_dialog_3gtips), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until a new dialog replaces the prompt; that one is the failure dialog.
		waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(build.getString(R.string.solmenex_build_error_tips), shadowOf(failed).getMessage().toString());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // retry: asks again on this network
		idle();
		assertEquals(build.getString(R.string.solmenex_dialog_3gtips),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Retrying keeps the build screen open.
		assertFalse(build.isFinishing());
	}

	@Test
	public void noCoverABadNameAndABadMobileAreRefused() {
		MakerJobs.givePhotos(2);
		SortActivity sort = openSort(MakerJobs.openMaker(MAKER));
		SelectPhotosActivity select = next(sort);
		ListView gallery = (ListView) select.findViewById(R.id.select_photo_listview);
		waitFor("the gallery", () -> gallery.getChildCount() > 0);
		gallery.getChildAt(0).findViewById(R.id.selected1).performClick();
		gallery.getChildAt(0).findViewById(R.id.selected2).performClick();
		// Ends the pick with the two ticked photos, but no photo is tapped on the sort screen
		// afterwards.
		select.findViewById(R.id.tomake).performClick();
		returnResult(select, sort);
		GridView grid = (GridView) sort.findViewById(R.id.gridview);
		// Next with no photo tapped shows the cover tip and starts nothing.
		sort.findViewById(R.id.next_layout).performClick();
		assertEquals(sort.getString(R.string.solmenex_select_photo_for_avatar_tips),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(sort).getNextStartedActivity());
		// Tapping a photo and deleting it leaves one in the grid.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		sort.findViewById(R.id.delete_photo_button).performClick();
		idle();
		assertEquals(1, grid.getCount());
		// Pads the upload state's list to 40 entries with made-up paths.
		java.util.ArrayList<com.solmenex.bean.ThumbBean> chosen = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		while (chosen.size() < 40) chosen.add(new com.solmenex.bean.ThumbBean(0, "/p" + chosen.size(), "/p" + chosen.size()));
		// At 40 photos, adding more shows the limit toast and opens no picker.
		sort.findViewById(R.id.select_photo_button).performClick();
		assertEquals(sort.getString(R.string.solmenex_max_40_photos), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sort).getNextStartedActivity());

		SetWXBNameActivity name = Robolectric.buildActivity(SetWXBNameActivity.class).setup().get();
		EditText edit = (EditText) name.findViewById(R.id.name_edit);
		// An empty name is refused with the toast that asks for a name.
		name.findViewById(R.id.next_layout).performClick();
		assertEquals(name.getString(R.string.solmenex_input_valbum_name), ShadowToast.getTextOfLatestToast());
		// This name is refused with the name-rule toast, and nothing is started.
		edit.setText("my album!");
		name.findViewById(R.id.next_layout).performClick();
		assertEquals(name.getString(R.string.solmenex_valbum_name_tips), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(name).getNextStartedActivity());

		WDXSetMobileActivity mobile = Robolectric.buildActivity(WDXSetMobileActivity.class).setup().get();
		((EditText) mobile.findViewById(R.id.phone_edit)).setText("1391234567");
		// Ten digits are refused as a mobile number, while the eleven digits used in the first
		// test were accepted.
		mobile.findViewById(R.id.next_layout).performClick();
		assertEquals(mobile.getString(R.string.solmenex_mobile_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mobile).getNextStartedActivity());
	}

	@Test
	public void backOnTheStartScreenRecyclesTheCachedCovers() throws Exception {
		// Builds an album directly on the server; the start screen loads its cover from a URL made
		// of the avatar id and the size 100.
		String url = "http://app.albumservice.example/" + MakerJobs.builtAlbum("旅行", false).getString("avatar") + "/100";
		Activity start = MakerJobs.openMaker(MAKER);
		GridView albums = (GridView) start.findViewById(R.id.valbum_gridview);
		waitFor("the album list", () -> albums.getChildCount() == 1);
		ImageView cover = (ImageView) albums.getChildAt(0).findViewById(R.id.avatar);
		// Waits until the cover shows exactly the bitmap that ImageManager caches for that URL.
		waitFor("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap() == ImageManager.getInstance().getCacheBitmap(url));
		Bitmap cached = ImageManager.getInstance().getCacheBitmap(url);
		// Back on the start screen must recycle the cached bitmap.
		start.onBackPressed();
		idle();
		assertTrue(cached.isRecycled());
	}

	@Test
	public void theLargeViewTicksThePhotoItShows() {
		List<File> photos = MakerJobs.givePhotos(3); // the gallery lists them newest first
		SelectPhotosActivity select = next(openSort(MakerJobs.openMaker(MAKER)));
		ListView gallery = (ListView) select.findViewById(R.id.select_photo_listview);
		waitFor("the gallery", () -> gallery.getChildCount() > 0);
		View row = gallery.getChildAt(0);
		// givePhotos returns oldest first while the gallery shows newest first, so cell 2 is
		// photos.get(1) and cell 3 is photos.get(0).
		row.findViewById(R.id.selected2).performClick();
		row.findViewById(R.id.selected3).performClick();
		row.findViewById(R.id.img1).performClick(); // the newest, not ticked, large
		idle();
		select.onBackPressed();
		select.findViewById(R.id.preview).performClick(); // the ticked ones from the first: the pager is on page 0 already
		idle();
		// The preview page at position 0 is tagged 0; its image's tag is the first ticked photo's
		// path, photos.get(1).
		View page = select.findViewById(R.id.viewpager).findViewWithTag(0);
		assertEquals(photos.get(1).getPath(), page.findViewById(R.id.imageView2).getTag());
		select.findViewById(R.id.selected).performClick(); // unticks it
		select.onBackPressed();
		select.findViewById(R.id.tomake).performClick();
		List<com.solmenex.bean.ThumbBean> kept = SolmeNex.getInstance().getUploadInfo().getPhotosPath();
		assertEquals(1, kept.size());
		// After the untick, only photos.get(0) is kept.
		assertEquals(photos.get(0).getPath(), kept.get(0).getImage_path());
	}

	@Test
	public void aShotComesBackToAPickerRecreatedMeanwhile() {
		MakerJobs.givePhotos(1);
		MakerJobs.openMaker(MAKER);
		// Empties the selection, so the one photo afterwards must be the camera's.
		SolmeNex.getInstance().setPhotosPath(new java.util.ArrayList<com.solmenex.bean.ThumbBean>());
		// Keeps the controller, so shoot can recreate the picker while the camera is in front.
		ActivityController<SelectPhotosActivity> select = Robolectric.buildActivity(SelectPhotosActivity.class).setup();
		ListView gallery = (ListView) select.get().findViewById(R.id.select_photo_listview);
		waitFor("the gallery", () -> gallery.getChildCount() > 0);
		MakerJobs.shoot(select, 0xFFFFEB3B);
		assertEquals(1, SolmeNex.getInstance().getUploadInfo().getPhotosPath().size());
	}

	@Test
	public void theCoverIsWhatTheFrameHoldsUnderAStatusBar() throws Exception {
		// Turns the status bar on, which moves the window content down, so crop coordinates must
		// allow for it; the finally turns it off for later tests.
		statusBar("STANDARD_STATUS_BAR");
		try {
			File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.jpg");
			MakerJobs.writePhoto(photo, 0xFF2080C0);
			// Both crop screens are checked the same way.
			for (Class<? extends Activity> type : java.util.Arrays.asList(CutCoverActivity.class, WDXCutAvatarActivity.class)) {
				SolmeNex.getInstance().setAvatar(photo.getPath());
				// A plain activity starts the crop screen, so next builds it with that intent.
				Activity from = Robolectric.buildActivity(Activity.class).setup().get();
				from.startActivity(new android.content.Intent(from, type));
				Activity cut = next(from);
				ImageView preview = (ImageView) cut.findViewById(R.id.preview_imageview);
				waitFor("the cover", () -> preview.getDrawable() != null);
				cut.findViewById(R.id.next_layout).performClick();
				// The crop saved as the avatar bitmap, and the decor view's drawing cache as the
				// screen.
				Bitmap crop = SolmeNex.getInstance().getAvatarBitmap(), screen = cut.getWindow().getDecorView().getDrawingCache();
				ClipView clip = (ClipView) cut.findViewById(R.id.clipview);
				int[] at = new int[2];
				// Window coordinates of the clip view, which include the status bar's height.
				clip.getLocationInWindow(at);
				// Column 9 of the crop must match, row by row, the screen pixel at the clip
				// frame's inner top-left corner plus (9, y); so the crop is exactly what the frame
				// holds.
				for (int y = 0; y < crop.getHeight(); y++)
					assertEquals(screen.getPixel(at[0] + clip.getClipPaddingLeft() + 9, at[1] + clip.getClipPaddingTop() + y), crop.getPixel(9, y));
			}
		} finally {
			statusBar("NO_STATUS_BAR");
		}
	}

	/** Robolectric's stand-in status bar (its SystemUi is not public): STANDARD_STATUS_BAR, or NO_STATUS_BAR as by default. */
	private static void statusBar(String behavior) throws Exception {
		// Loads SystemUi by name and sets the default display's status bar behaviour through
		// reflection.
		Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
		java.lang.reflect.Field kind = ui.getField(behavior);
		// systemUiForDefaultDisplay is static, so it is invoked with null; its result receives
		// setStatusBarBehavior.
		java.lang.reflect.Method of = ui.getMethod("systemUiForDefaultDisplay"), set = ui.getMethod("setStatusBarBehavior", kind.getType());
		kind.setAccessible(true);
		of.setAccessible(true);
		set.setAccessible(true);
		set.invoke(of.invoke(null), kind.get(null));
	}

	/** "make" on the start screen: the sort step, which opens the picker at once. */
	private static SortActivity openSort(Activity start) {
		// The bottom button of the start screen starts the sort step.
		start.findViewById(R.id.bottom_layout).performClick();
		return next(start);
	}

	/** The stand-in's photo albums of this phone that are built. */
	private static JSONArray listed() throws Exception {
		HashMap<String, String> query = new HashMap<String, String>();
		// Asks for this device's albums whose video flag is not true, in the query syntax the
		// server takes.
		query.put("query", "{\"device\":\"" + SolmeNex.getInstance().getUploadInfo().getDeviceId() + "\",\"video\":{\"$ne\":true}}");
		return new JSONObject(Download.getResponseForGet("http://app.albumservice.example/album", query)).getJSONArray("data");
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A one-pointer event at (x, y), stamped with the current uptime.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Idles after each event, so redraws and posted work happen before the next touch.
		idle();
	}

	/** Two fingers put down span pixels apart, then moved to spread pixels apart, then lifted. */
	private static void pinch(View view, float span, float spread) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The second pointer needs an id of its own; the first keeps id 0.
		fingers[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 100;
		// Both fingers lie on the row at y 300, with the first at x 100.
		at[0].y = at[1].y = 300;
		// Encodes pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP };
		for (int action : actions) {
			// The second finger is span pixels right of the first, except in the move, where it is
			// spread pixels; with 100 and 200 it goes from x 200 to x 300.
			at[1].x = 100 + (action == MotionEvent.ACTION_MOVE ? spread : span);
			// DOWN and UP carry one pointer; the other actions carry both.
			int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Runs what the gesture posted, so size changes are applied before the test reads them.
		idle();
	}

	private static void idle() {
		// Runs the messages queued on the main looper.
		shadowOf(getMainLooper()).idle();
	}
}
