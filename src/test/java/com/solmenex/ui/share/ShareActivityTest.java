/*
 * Robolectric tests of ShareActivity and WDXShareActivity and of the screens their buttons start:
 * QR code, Weibo, Facebook, QZone, SMS, WeChat plugin, other apps, album page and completion. An
 * album is either made with MakerJobs.builtAlbum and passed in as listed extras, or made by build
 * through the SolmeNex singleton, in which case the share screen gets no extras. open waits until
 * the short link and the avatar are ready. click then returns the intent a button started, and
 * decode reads its image files back as QR codes with ZXing.
 */
package com.solmenex.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimelio.ui.WDXShareActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.mireno.StoreJobs;
import com.mireno.WXBWebActivity;
import com.solmenex.MakerJobs;
import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.ThumbBean;
import com.solmenex.bean.VideoModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareActivityTest {

	/**
	 * Used both for built and listed albums, and checked against name views on several screens.
	 */
	public static final String TITLE = "海边的夏天";

	private String message;

	@Before
	public void setUp() {
		MakerJobs.newProcess();
		MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker"); // the host's settings, e.g. the share key
		// The expected share texts below begin with this message. For SMS, other apps and moments,
		// the short link follows it.
		message = SolmeNex.getInstance().getUploadInfo().getShareMessage();
	}

	/** The share screen set up, once its link is short and its avatar loaded. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup runs create, start and resume, so the screen's views and its loading work have
		// started.
		T share = Robolectric.buildActivity(type, intent).setup().get();
		// If the field is still null, url returns "null", which fails startsWith rather than
		// throwing, so polling continues.
		waitFor("the short link and the avatar", () -> url(share).startsWith("http://short.example/")
				&& getField(share, "mAvatarBitmap") != null);
		return share;
	}

	/** An album built on the stand-in for this phone, shared from its cell in the maker's list. */
	public static <T extends Activity> T openListed(Class<T> type, String name, boolean video) throws Exception {
		JSONObject album = MakerJobs.builtAlbum(name, video);
		// Passes the same avatar address the grid cell passes, with the 100 size suffix.
		return open(type, listed(type, album, "http://app.albumservice.example/" + album.getString("avatar") + "/100"));
	}

	public static String url(Activity share) {
		// The Object cast selects valueOf(Object). Otherwise the generic result could be inferred
		// as char[] and the String field cast to it at run time.
		return String.valueOf((Object) getField(share, "mShareUrl"));
	}

	/** What a listed album's cell passes to the share screen. */
	public static Intent listed(Class<?> type, JSONObject album, String avatarUrl) throws Exception {
		// The three extras the start screen's cell puts, as StartActivityTest asserts for a real
		// tap.
		return new Intent(RuntimeEnvironment.getApplication(), type)
				.putExtra("share_url", "http://app.album.example/app/" + album.getJSONObject("application").getString("public"))
				.putExtra("share_avatar_path", avatarUrl).putExtra("share_album_name", album.getString("name"));
	}

	/** Builds an album of two photos through SolmeNex's build, as the build screen does; the upload info stays as it leaves it. */
	public static List<File> build(Activity start, VideoModel model) {
		// Photo 0 is the one the Weibo poster check compares against. Photo 1 becomes the avatar,
		// scaled to 200 by 200.
		List<File> photos = MakerJobs.givePhotos(2);
		ArrayList<ThumbBean> beans = new ArrayList<ThumbBean>();
		for (File photo : photos) beans.add(new ThumbBean(0, photo.getPath(), photo.getPath()));
		SolmeNex nex = SolmeNex.getInstance();
		nex.setPhotosPath(beans);
		nex.setTitle(TITLE);
		nex.setMobile("13800000000");
		nex.setAvatar(photos.get(1).getPath());
		nex.setAvatarBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(photos.get(1).getPath()), 200, 200, true));
		nex.setVideoModel(model);
		// A null model selects build; any model selects buildWdx.
		if (model == null) nex.build(start); else nex.buildWdx(start);
		waitFor("the build", () -> nex.getState() == SolmeNex.STATE_SUCCESS);
		return photos;
	}

	public static Intent click(Activity share, int id) {
		share.findViewById(id).performClick();
		// Idling runs work posted by the click. getNextStartedActivity then removes the started
		// intent, or returns null when nothing was started.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(share).getNextStartedActivity();
	}

	/** The QR code in (part of) an image file, read back; the multi reader tries every trio of finder patterns, so it reads the codes whose first guess the plain reader gets wrong. */
	public static String decode(String path, int x, int y, int size) throws Exception {
		Bitmap image = BitmapFactory.decodeFile(path);
		// A size of 0 reads the whole image; otherwise a size-by-size square is read. For example,
		// decode(poster, 400, 530, 300) reads the 300-pixel square whose corner is at (400, 530).
		int w = size > 0 ? size : image.getWidth(), h = size > 0 ? size : image.getHeight();
		int[] pixels = new int[w * h];
		// Stride w matches the crop width, so the rows pack densely into pixels.
		image.getPixels(pixels, 0, w, x, y, w, h);
		BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		// Takes the first code found. If none is found, ZXing throws NotFoundException and the
		// test fails.
		return new QRCodeMultiReader().decodeMultiple(bits, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))[0].getText();
	}

	/**
	 * Sums the red, green and blue differences, ignoring alpha, and allows under 40. For example,
	 * 0x102030 against 0x152A30 gives 5 + 10 + 0 = 15, which passes.
	 */
	public static void assertNear(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
				Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
						+ Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	/** Where a short link leads. */
	public static String target(String shortUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
		// With redirects off, the 302 and its Location header stay visible instead of being
		// followed.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	/** A composer's send, answered by its stand-in: the toast it ends in. */
	public static String send(Activity composer) {
		composer.findViewById(R.id.btn_send).performClick();
		// Idling lets the send's reply post its toast before the toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aListedAlbumsQrCodeReadsAsItsShortLinkWithTheAvatarInItsMiddle() throws Exception {
		JSONObject album = MakerJobs.builtAlbum(TITLE, false);
		Activity start = MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker");
		GridView grid = (GridView) start.findViewById(R.id.valbum_gridview);
		waitFor("the listed album", () -> grid.getChildCount() > 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ShareActivity share = open(ShareActivity.class, shadowOf(start).getNextStartedActivity());
		assertEquals(TITLE, ((TextView) share.findViewById(R.id.name)).getText().toString());
		// The short link must redirect to the album's app url. The empty avatar argument does not
		// affect share_url.
		assertEquals(listed(ShareActivity.class, album, "").getStringExtra("share_url"), target(url(share)));

		Intent intent = click(share, R.id.qrcode);
		String path = intent.getStringExtra("share_image_path");
		assertEquals(url(share), decode(path, 0, 0, 0));
		Bitmap qr = BitmapFactory.decodeFile(path);
		// 288 is half of 576, so the avatar's pixel at (50, 50) must appear at the QR image's
		// centre.
		assertEquals(576, qr.getWidth());
		Bitmap avatar = getField(share, "mAvatarBitmap");
		assertNear(avatar.getPixel(50, 50), qr.getPixel(288, 288));

		// The QR screen is built from the same intent the button produced, so it shows that image
		// and name.
		QcodeActivity qcode = Robolectric.buildActivity(QcodeActivity.class, intent).setup().get();
		assertEquals("二维码", ((TextView) qcode.findViewById(R.id.top_title)).getText().toString());
		assertEquals(TITLE, ((TextView) qcode.findViewById(R.id.custom_name)).getText().toString());
		assertEquals("BY 示例影楼", ((TextView) qcode.findViewById(R.id.photostudio)).getText().toString());
		ImageView shown = (ImageView) qcode.findViewById(R.id.imageView);
		assertEquals(576, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		ImageView custom = (ImageView) qcode.findViewById(R.id.custom_avatar);
		waitFor("the avatar", () -> custom.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aListedVideoAlbumsScreenGivesItsQrCodeUnderItsNameAndSendsItsLink() throws Exception {
		WDXShareActivity share = openListed(WDXShareActivity.class, "宝宝周岁", true);
		Intent intent = click(share, R.id.qrcode);
		assertEquals(url(share), decode(intent.getStringExtra("share_image_path"), 0, 0, 0));
		QcodeActivity qcode = Robolectric.buildActivity(QcodeActivity.class, intent).setup().get();
		assertEquals("宝宝周岁", ((TextView) qcode.findViewById(R.id.custom_name)).getText().toString());
		// The same share screen also gives SMS and the chooser the message followed by the short
		// link.
		assertEquals(message + url(share), click(share, R.id.sms).getStringExtra("sms_body"));
		Intent send = click(share, R.id.others).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(message + url(share), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void weiboPostsTheJustBuiltAlbumsPosterOfFirstPhotoQrCodeAndMessage() throws Exception {
		// build leaves the album in SolmeNex's upload info, so the share screen below is opened
		// with no extras.
		List<File> photos = build(MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker"), null);
		ShareActivity share = open(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));
		Intent intent = click(share, R.id.weibo);
		assertEquals(WeiboActivity.class.getName(), intent.getComponent().getClassName());
		String poster = intent.getStringExtra("share_image_path");
		Bitmap image = BitmapFactory.decodeFile(poster);
		assertEquals(700, image.getWidth());
		// The poster is 700 wide and 510 + 30 + 300 = 840 high. Photo 0's pixel at (320, 240) must
		// appear at (350, 260).
		assertEquals(510 + 30 + 300, image.getHeight());
		assertNear(BitmapFactory.decodeFile(photos.get(0).getPath()).getPixel(320, 240), image.getPixel(350, 260));
		assertEquals(url(share), decode(poster, 400, 530, 300));
		assertEquals(message, intent.getStringExtra("share_message"));

		WeiboActivity weibo = Robolectric.buildActivity(WeiboActivity.class, intent).setup().get();
		TextView counter = (TextView) weibo.findViewById(R.id.textView);
		// The remaining count is 140 minus the lengths of the link and the message. For example, a
		// 30-character link and a 20-character message leave 90.
		assertEquals(weibo.getString(R.string.solmenex_text_prompt_message, 140 - url(share).length() - message.length()),
				counter.getText().toString());
		assertNotNull(((ImageView) weibo.findViewById(R.id.imageView)).getDrawable());
		assertEquals(weibo.getString(R.string.solmenex_share_success), send(weibo));
		assertTrue(weibo.isFinishing());

		// A new screen whose text is the message four times. The counter must turn red, the send
		// must end in the error toast, and the screen must stay open.
		weibo = Robolectric.buildActivity(WeiboActivity.class, intent).setup().get();
		((EditText) weibo.findViewById(R.id.editText)).setText(message + message + message + message);
		counter = (TextView) weibo.findViewById(R.id.textView);
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertEquals(weibo.getString(R.string.solmenex_share_error), send(weibo));
		assertFalse(weibo.isFinishing());
	}

	@Test
	public void facebookPostsAListedAlbumsQrCode() throws Exception {
		ShareActivity share = openListed(ShareActivity.class, TITLE, false);
		Intent intent = click(share, R.id.facebook);
		assertEquals(url(share), decode(intent.getStringExtra("share_image_path"), 0, 0, 0));

		FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
		assertEquals(facebook.getString(R.string.solmenex_share_facebook), ((TextView) facebook.findViewById(R.id.title)).getText().toString());
		assertEquals(facebook.getString(R.string.solmenex_text_prompt_message, 140 - url(share).length() - message.length()),
				((TextView) facebook.findViewById(R.id.textView)).getText().toString());
		assertEquals(facebook.getString(R.string.solmenex_share_success), send(facebook));
		assertTrue(facebook.isFinishing());
	}

	@Test
	public void qzonePostsTheJustBuiltAlbumsPosterUnderItsName() throws Exception {
		build(MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker"), null);
		ShareActivity share = open(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));
		Intent intent = click(share, R.id.qzone);
		assertEquals(TITLE, intent.getStringExtra("share_album_name"));
		assertEquals(url(share), decode(intent.getStringExtra("share_image_path"), 400, 530, 300));

		QQActivity qq = Robolectric.buildActivity(QQActivity.class, intent).setup().get();
		// Unlike Weibo and Facebook, QZone's count is 70 minus the message alone, with no link
		// length subtracted.
		assertEquals(qq.getString(R.string.solmenex_text_prompt_message, 70 - message.length()),
				((TextView) qq.findViewById(R.id.textView)).getText().toString());
		assertEquals(qq.getString(R.string.solmenex_share_success), send(qq));
		assertTrue(qq.isFinishing());
	}

	@Test
	public void smsOpensTheComposerWithMessageAndLink() throws Exception {
		ShareActivity share = openListed(ShareActivity.class, TITLE, false);
		Intent sms = click(share, R.id.sms);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(message + url(share), sms.getStringExtra("sms_body"));
	}

	@Test
	public void wechatAsksForThePluginThenHandsItMessageLinkAndThumb() throws Exception {
		ShareActivity share = openListed(ShareActivity.class, TITLE, false);
		// Without the plugin, no activity is started. A dialog whose message mentions the plugin
		// appears instead.
		assertNull(click(share, R.id.weixin));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("插件"));

		// Once the plugin's action resolves, the same button starts it.
		installPlugin();
		Intent weixin = click(share, R.id.weixin);
		assertEquals("com.weixiangben.plugin.SHARE_WECHAT", weixin.getAction());
		// which is 0 for a chat and 1 for moments. A chat sends the message and link as separate
		// extras, while moments puts both in msg.
		assertEquals(0, weixin.getIntExtra("which", -1));
		assertEquals(message, weixin.getStringExtra("msg"));
		assertEquals(TITLE, weixin.getStringExtra("showmsg_title"));
		assertEquals(url(share), weixin.getStringExtra("showmsg_url"));
		byte[] thumb = weixin.getByteArrayExtra("showmsg_thumb_data");
		// The thumbnail travels as encoded bytes that must decode to a 100-pixel-wide image.
		assertEquals(100, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

		Intent moments = click(share, R.id.wchat_friends);
		assertEquals(1, moments.getIntExtra("which", -1));
		assertEquals(message + url(share), moments.getStringExtra("msg"));
	}

	/**
	 * Registers an activity for the plugin's share action in Robolectric's package manager, so the
	 * share screen's lookup finds it.
	 */
	public static void installPlugin() {
		ResolveInfo plugin = new ResolveInfo();
		plugin.activityInfo = new ActivityInfo();
		plugin.activityInfo.packageName = "com.weixiangben.plugin";
		plugin.activityInfo.name = "com.weixiangben.plugin.ShareActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.weixiangben.plugin.SHARE_WECHAT"), plugin);
	}

	@Test
	public void othersOffersTheAppsThatSendText() throws Exception {
		ShareActivity share = openListed(ShareActivity.class, TITLE, false);
		Intent chooser = click(share, R.id.others);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(message + url(share), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadOpensTheAlbumsPage() throws Exception {
		ShareActivity share = openListed(ShareActivity.class, TITLE, false);
		Intent page = click(share, R.id.download);
		assertEquals(WXBWebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(url(share), page.getStringExtra("weburl"));
		WXBWebActivity web = Robolectric.buildActivity(WXBWebActivity.class, page).setup().get();
		// Polls until the web screen has loaded the short link itself.
		waitFor("the page", () -> url(share).equals(StoreJobs.lastLoaded(web)));
	}

	@Test
	public void completeForgetsTheBuiltAlbumAndCloses() {
		build(MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker"), null);
		ShareActivity share = open(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));
		// Completing must clear the title and share url from SolmeNex's upload info, so a later
		// share screen cannot reuse them.
		share.findViewById(R.id.bottom_layout).performClick();
		assertTrue(share.isFinishing());
		assertNull(SolmeNex.getInstance().getUploadInfo().getTitle());
		assertNull(SolmeNex.getInstance().getUploadInfo().getShareUrl());
	}
}
