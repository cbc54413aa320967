/*
 * Robolectric tests that drive the video album maker screen by screen, from its launcher entry to
 * a built, shared and listed album, against StandInServer. Each test starts a fresh process state
 * in setUp, then walks the screens in order: the start screen, templates, photo sorting and
 * picking, cropping, naming, mobile number, building and sharing. Each next screen is taken with
 * MakerJobs.next, and results are handed back with returnResult. Asynchronous loading and
 * downloads are awaited with waitFor, and the main looper is idled by hand. Further tests cover
 * demo video caching, the photo count and cover rules, a picker recreated during a camera shot,
 * and album name checks.
 */
package com.brimelio.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.mireno.StoreJobs;
import com.mireno.standin.StandInServer;
import com.solmenex.MakerJobs;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.VideoModel;
import com.solmenex.net.Download;
import com.solmenex.utils.FileManager;
import com.solmenex.utils.MD5Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import static com.mireno.StoreJobs.waitFor;
import static com.solmenex.MakerJobs.next;
import static com.solmenex.MakerJobs.returnResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video maker (微动像) from its launcher entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoAlbumMakerTest {

	private static final String MAKER = "com.brimelio.ui.VideoAlbumMaker";
	/**
	 * The four tick views of one picker row; tick maps a photo index to row index / 4 and to the
	 * tick at index % 4.
	 */
	private static final int[] TICK = { R.id.selected1, R.id.selected2, R.id.selected3, R.id.selected4 };

	@Before
	public void setUp() {
		// Resets the shared process state before each test, so SolmeNex's upload info and earlier
		// screens do not carry over.
		MakerJobs.newProcess();
	}

	@Test
	public void aTemplateAndSevenPhotosMakeAVideoAlbumThatIsSharedAndListed() throws Exception {
		// Six gallery photos; the seventh comes from the camera below, so exactly seven reach the
		// upload info.
		MakerJobs.givePhotos(6);
		Activity start = MakerJobs.openMaker(MAKER);
		start.findViewById(R.id.bottom_layout).performClick();
		VideoModelActivity models = next(start);
		AdapterView<?> grid = (AdapterView<?>) models.findViewById(R.id.model_gridview);
		// Waits for three cells, and for the covers of cells 1 and 2 to have been decoded into
		// bitmaps.
		waitFor("the templates and their covers", () -> grid.getChildCount() == 3
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable
				&& ((ImageView) grid.getChildAt(2).findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable);
		VideoModel model = (VideoModel) grid.getItemAtPosition(1);
		assertEquals("青春纪念", ((TextView) grid.getChildAt(1).findViewById(R.id.name)).getText().toString());
		Bitmap cover = ((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.cover)).getDrawable()).getBitmap();
		// The decoded cover's centre pixel must match a fixed opaque colour, so the cell shows the
		// downloaded image itself.
		assertEquals(0xFF64B5F6, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));

		// Play: the demo is downloaded into MP4_TEMP_PATH and played from there.
		grid.getChildAt(1).findViewById(R.id.play).performClick();
		ViewGroup cell = (ViewGroup) grid.getChildAt(1).findViewById(R.id.video_model_item_layout);
		VideoView video = (VideoView) cell.getChildAt(0);
		// Waits until the VideoView has a path and is playing.
		waitFor("the demo to play", () -> shadowOf(video).getVideoPath() != null && video.isPlaying());
		File cached = new File(shadowOf(video).getVideoPath());
		// MP4_TEMP_PATH ends with "/", so the cached file's parent directory plus "/" must equal
		// it.
		assertEquals(FileManager.MP4_TEMP_PATH, cached.getParent() + "/");
		// The cached file must hold the same bytes as a fresh download of the demo url.
		assertArrayEquals(bytes(model.getDemoPath()), Files.readAllBytes(cached.toPath()));
		// After the player reports that it is prepared, the cell's progress bar must be hidden.
		prepared(video);
		assertEquals(View.GONE, cell.findViewById(R.id.progressbar).getVisibility());

		models.findViewById(R.id.next_layout).performClick();
		// Going on with no template chosen is refused with a toast; after selecting cell 1, the
		// template is stored in the upload info.
		assertEquals("请选择模板！", ShadowToast.getTextOfLatestToast());
		grid.getChildAt(1).findViewById(R.id.select).performClick();
		models.findViewById(R.id.next_layout).performClick();
		assertEquals(model.getId(), SolmeNex.getInstance().getUploadInfo().getVideoModel().getId());

		// Photos: six ticked in the gallery and a seventh from the camera, then a cover.
		WDXSortActivity sort = next(models);
		WDXSelectPhotoActivity picker = openPicker(sort);
		for (int i = 0; i < 6; i++) tick(picker, i);
		MakerJobs.shoot(picker, 0xFFFFEB3B);
		returnResult(picker, sort);
		assertEquals(7, SolmeNex.getInstance().getUploadInfo().getPhotosPath().size());
		AdapterView<?> photos = (AdapterView<?>) sort.findViewById(R.id.gridview);
		idle();
		// Clicking the third photo makes it the cover that the crop screen loads.
		photos.performItemClick(photos.getChildAt(2), 2, 2);
		sort.findViewById(R.id.next_layout).performClick();

		// Crop, name, mobile.
		WDXCutAvatarActivity cut = next(sort);
		ImageView preview = (ImageView) cut.findViewById(R.id.preview_imageview);
		waitFor("the cover to crop", () -> preview.getDrawable() != null);
		cut.findViewById(R.id.next_layout).performClick();
		Bitmap crop = SolmeNex.getInstance().getAvatarBitmap();
		assertTrue(new File(SolmeNex.getInstance().getUploadInfo().getAvatar()).length() > 0);
		assertEquals(crop.getWidth(), crop.getHeight());
		// The expected colour of the cropped centre is compared on each 8-bit channel with a
		// tolerance of 8: shift 0 checks bits 0 to 7, 8 checks bits 8 to 15, and 16 checks bits 16
		// to 23.
		int colour = 3 * 0x3D5B79 + 0x204080, got = crop.getPixel(crop.getWidth() / 2, crop.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8) assertEquals(colour >> shift & 0xFF, got >> shift & 0xFF, 8);
		SetWDXNameActivity name = next(cut);
		((EditText) name.findViewById(R.id.name_edit)).setText("我们的夏天");
		name.findViewById(R.id.next_layout).performClick();
		WDXSetMobileActivity mobile = next(name);
		((EditText) mobile.findViewById(R.id.phone_edit)).setText("13912345678");
		mobile.findViewById(R.id.next_layout).performClick();

		// Build on the stand-in.
		BuildWDXActivity build = next(mobile);
		// The build screen finishes asynchronously; SolmeNex's state turning STATE_SUCCESS is what
		// the test waits on.
		waitFor("the build", () -> SolmeNex.getInstance().getState() == SolmeNex.STATE_SUCCESS);
		assertEquals("下载我的微动像", ((TextView) build.findViewById(R.id.uploading_textview)).getText().toString());
		// The first album the server lists for this device must carry the name, template, seven
		// photos, a cover and the mobile number entered above.
		JSONObject album = listed(SolmeNex.getInstance().getUploadInfo().getDeviceId()).getJSONObject(0);
		assertEquals("我们的夏天", album.getString("name"));
		assertTrue(album.getBoolean("video"));
		assertEquals(model.getId(), album.getJSONObject("template").getString("_id"));
		assertEquals("青春纪念", album.getJSONObject("template").getString("name"));
		assertEquals(7, album.getJSONArray("photos").length());
		assertFalse(album.getString("avatar").isEmpty());
		assertEquals("13912345678", album.getJSONArray("mobile").getString(0));

		// The share screen opens and every step below it closes.
		build.findViewById(R.id.uploading_layout).performClick();
		WDXShareActivity share = next(build);
		assertEquals("我们的夏天", ((TextView) share.findViewById(R.id.name)).getText().toString());
		// Screens from the newest to the oldest; each one returns its result to the one before it,
		// so the close spreads down to the start screen.
		Activity[] chain = { build, mobile, name, cut, sort, models, start };
		for (int i = 1; i < chain.length; i++) returnResult(chain[i - 1], chain[i]);
		assertTrue(start.isFinishing());
		share.findViewById(R.id.bottom_layout).performClick();

		// Opened again, the maker lists the album.
		Activity again = MakerJobs.openMaker(MAKER);
		AdapterView<?> albums = (AdapterView<?>) again.findViewById(R.id.valbum_gridview);
		waitFor("the album list", () -> albums.getChildCount() == 1);
		assertEquals("我们的夏天", ((TextView) albums.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void demosLongerThanTheReadyMarkPlayOneAfterAnother() throws Exception {
		Activity start = MakerJobs.openMaker(MAKER);
		start.findViewById(R.id.bottom_layout).performClick();
		VideoModelActivity models = next(start);
		AdapterView<?> grid = (AdapterView<?>) models.findViewById(R.id.model_gridview);
		waitFor("the templates", () -> grid.getChildCount() == 3);
		// Cells 0 and 2 get a 2,100,000-byte demo file on the server, and each must play from its
		// cached path.
		for (int i : new int[] { 0, 2 }) {
			String demo = ((VideoModel) grid.getItemAtPosition(i)).getDemoPath();
			StandInServer.start().putFile(new URL(demo).getPath(), new byte[2100 * 1000]);
			grid.getChildAt(i).findViewById(R.id.play).performClick();
			VideoView video = (VideoView) ((ViewGroup) grid.getChildAt(i).findViewById(R.id.video_model_item_layout)).getChildAt(0);
			// The maker's cache name is the MD5 of the demo url plus ".mp4", inside MP4_TEMP_PATH.
			String cached = FileManager.MP4_TEMP_PATH + MD5Util.toMD5(demo) + ".mp4";
			waitFor("demo " + i + " to play", () -> cached.equals(shadowOf(video).getVideoPath()) && video.isPlaying());
		}
	}

	@Test
	public void aCacheFileThePlayerCannotReadIsFetchedAgainWhole() throws Exception {
		Activity start = MakerJobs.openMaker(MAKER);
		start.findViewById(R.id.bottom_layout).performClick();
		AdapterView<?> grid = (AdapterView<?>) next(start).findViewById(R.id.model_gridview);
		waitFor("the templates", () -> grid.getChildCount() == 3);
		String demo = ((VideoModel) grid.getItemAtPosition(0)).getDemoPath();
		byte[] bytes = new byte[300 * 1000];
		new Random().nextBytes(bytes);
		StandInServer server = StandInServer.start();
		server.putFile(new URL(demo).getPath(), bytes);
		// The cache file already exists with 100,000 zero bytes, so the player first finds a
		// partial file.
		File cached = new File(FileManager.MP4_TEMP_PATH + MD5Util.toMD5(demo) + ".mp4");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[100 * 1000]); // broken, left from an earlier time
		server.holdFiles(true); // the first 64 KB come, the rest waits
		try {
			grid.getChildAt(0).findViewById(R.id.play).performClick();
			VideoView video = (VideoView) ((ViewGroup) grid.getChildAt(0).findViewById(R.id.video_model_item_layout)).getChildAt(0);
			// The download appends to the old file, so its length passes 100,000 before the player
			// fails on it.
			waitFor("the download to resume", () -> cached.length() > 100 * 1000);
			shadowOf(video).getOnErrorListener().onError(null, 1, -1007); // the player cannot read the file
			server.holdFiles(false);
			// After the error, the file must be fetched again from the start: exactly the server's
			// random bytes, with no leftover zeros.
			waitFor("the demo fetched again", () -> cached.length() == bytes.length && Arrays.equals(bytes, read(cached)));
		} finally {
			server.holdFiles(false);
		}
	}

	@Test
	public void theStoresPlayerCachesAtItsMd5PathAndFinishesAPartlyLoadedFile() throws Exception {
		Activity page = StoreJobs.openPage(com.mireno.util.Constants.STORE_HOST).get(); // the store's FileManager paths
		byte[] demo = new byte[300 * 1000];
		new Random().nextBytes(demo);
		String url = "http://app.sample-host.example/video/store-demo.mp4";
		StandInServer.start().putFile("video/store-demo.mp4", demo);
		VideoView video = new VideoView(page);
		com.mireno.util.VideoPlayCtr player = new com.mireno.util.VideoPlayCtr(page, video, url, null, new ProgressBar(page), new Handler(), 0);
		player.init();
		player.playvideo();
		// The store's player names the cache file by the MD5 of the url alone, with no extension,
		// under VIDEO_PATH.
		String cached = com.mireno.util.FileManager.VIDEO_PATH + "/" + com.mireno.util.MD5Util.toMD5(url);
		waitFor("the demo to play", () -> cached.equals(shadowOf(video).getVideoPath()) && video.isPlaying());
		assertArrayEquals(demo, read(new File(cached)));
		player.stopVideo();
		idle();
		assertFalse(((Handler) ReflectionHelpers.getField(player, "mHandler")).hasMessages(0)); // nor its 1 s poll

		// A partly loaded copy, the first 100,000 of 300,000 bytes, is given to the player as its
		// local file.
		File part = new File(page.getCacheDir(), "part.mp4");
		Files.write(part.toPath(), Arrays.copyOf(demo, 100 * 1000));
		VideoView again = new VideoView(page);
		player = new com.mireno.util.VideoPlayCtr(page, again, url, part.getPath(), new ProgressBar(page), new Handler(), 0);
		player.init();
		player.playvideo();
		assertTrue(again.isPlaying()); // the part plays at once, until its data runs out
		// An unknown error, as when the data runs out, must make the player load the rest and play
		// again.
		shadowOf(again).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		waitFor("the rest of the file", () -> part.length() == demo.length && again.isPlaying());
		assertArrayEquals(demo, read(part));
		player.stopVideo();
	}

	@Test
	public void onlySevenPhotosWithACoverGoOn() {
		// Eight gallery photos, one more than an album can take.
		MakerJobs.givePhotos(8);
		Activity start = MakerJobs.openMaker(MAKER);
		start.findViewById(R.id.bottom_layout).performClick();
		VideoModelActivity models = next(start);
		AdapterView<?> grid = (AdapterView<?>) models.findViewById(R.id.model_gridview);
		waitFor("the templates", () -> grid.getChildCount() == 3);
		grid.getChildAt(0).findViewById(R.id.select).performClick();
		models.findViewById(R.id.next_layout).performClick();
		WDXSortActivity sort = next(models);

		WDXSelectPhotoActivity picker = openPicker(sort);
		// The eighth tick is refused with a toast, so seven stay ticked.
		for (int i = 0; i < 8; i++) tick(picker, i);
		assertEquals("最多添加7张照片", ShadowToast.getTextOfLatestToast());
		// Going back with seven ticked is refused with a toast, and no screen is started.
		picker.findViewById(R.id.goback).performClick();
		assertEquals("只能添加7张照片！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(picker).getNextStartedActivity());
		// Unticking photo 0 leaves six, which the sort screen refuses to go on with.
		tick(picker, 0);
		picker.findViewById(R.id.tomake).performClick();
		returnResult(picker, sort);
		sort.findViewById(R.id.next_layout).performClick();
		assertEquals("请选择7找照片！", ShadowToast.getTextOfLatestToast());

		sort.findViewById(R.id.select_photo_button).performClick();
		picker = openPicker(sort);
		// Ticking the eighth gallery photo brings the total back to seven; asking for more photos
		// is then refused.
		tick(picker, 7);
		picker.findViewById(R.id.tomake).performClick();
		returnResult(picker, sort);
		assertEquals(7, SolmeNex.getInstance().getUploadInfo().getPhotosPath().size());
		sort.findViewById(R.id.select_photo_button).performClick();
		assertEquals("只能添加7张照片", ShadowToast.getTextOfLatestToast());
		// Seven photos but no cover: a dialog asks for a cover, and no next screen opens.
		sort.findViewById(R.id.next_layout).performClick();
		assertEquals("您必须选择一张照片，这张照片将作为相册封面",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(sort).getNextStartedActivity());
	}

	@Test
	public void aShotComesBackToAPickerRecreatedMeanwhile() {
		MakerJobs.givePhotos(1);
		MakerJobs.openMaker(MAKER);
		// An empty photo list, then a picker built directly rather than from the sort screen, as
		// when it is recreated during a shot.
		SolmeNex.getInstance().setPhotosPath(new java.util.ArrayList<com.solmenex.bean.ThumbBean>());
		ActivityController<WDXSelectPhotoActivity> picker = Robolectric.buildActivity(WDXSelectPhotoActivity.class).setup();
		TextView footer = (TextView) picker.get().findViewById(R.id.photo_count_textview);
		waitFor("the gallery", () -> footer.getText().toString().startsWith("共"));
		MakerJobs.shoot(picker, 0xFFFFEB3B);
		// The shot must still land in the upload info as its only photo.
		assertEquals(1, SolmeNex.getInstance().getUploadInfo().getPhotosPath().size());
	}

	@Test
	public void anEmptyNameOrOneWithASensitiveWordIsRefused() {
		SetWDXNameActivity name = Robolectric.buildActivity(SetWDXNameActivity.class).setup().get();
		EditText edit = (EditText) name.findViewById(R.id.name_edit);
		// A name of only spaces counts as empty.
		edit.setText("  ");
		name.findViewById(R.id.next_layout).performClick();
		assertEquals("请输入微相本名称", ShadowToast.getTextOfLatestToast());
		// A name containing a listed word is refused with a toast that names the word.
		edit.setText("周末赌博之夜");
		name.findViewById(R.id.next_layout).performClick();
		assertEquals("微相本名称不得包含敏感词\"赌博\"", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(name).getNextStartedActivity());
	}

	/** The sort screen opens the picker; the gallery is loaded. */
	private static WDXSelectPhotoActivity openPicker(WDXSortActivity sort) {
		WDXSelectPhotoActivity picker = next(sort);
		TextView footer = (TextView) picker.findViewById(R.id.photo_count_textview);
		// The footer text starting with "共" marks the gallery as loaded; the idle afterwards lets
		// the rows be laid out before tick looks for them.
		waitFor("the gallery", () -> footer.getText().toString().startsWith("共"));
		idle();
		return picker;
	}

	private static void tick(WDXSelectPhotoActivity picker, int index) {
		ViewGroup list = (ViewGroup) picker.findViewById(R.id.select_photo_listview);
		// Example: index 6 is row 1, tick TICK[2].
		list.getChildAt(index / 4).findViewById(TICK[index % 4]).performClick();
	}

	/** The VideoView's player has the file ready (the host's part). */
	private static void prepared(VideoView video) throws Exception {
		String path = shadowOf(video).getVideoPath();
		// Registers a 3000 ms duration for the path with ShadowMediaPlayer, so prepare succeeds on
		// the new player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(path);
		player.prepare();
		// Calls the VideoView's prepared listener with that player; the app's listener must start
		// it, as the check below asserts.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		idle();
		assertTrue(player.isPlaying());
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			// A failed read becomes a test failure without a checked exception, so the call fits
			// inside waitFor conditions.
			throw new AssertionError(e);
		}
	}

	private static byte[] bytes(String url) throws Exception {
		// Downloads the url directly, giving the expected bytes of the cached demo.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The stand-in's built video albums of this phone. */
	private static JSONArray listed(String device) throws Exception {
		HashMap<String, String> query = new HashMap<String, String>();
		// The query is a JSON string filtering by device and by video albums only.
		query.put("query", "{\"device\":\"" + device + "\",\"video\":true}");
		return new JSONObject(Download.getResponseForGet("http://app.service.example/album", query)).getJSONArray("data");
	}

	private static void idle() {
		// Runs the tasks waiting on the main looper, such as posted layouts and callbacks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
