package com.mireno;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.TextView;

import com.mireno.net.Download;
import com.mireno.standin.StandInServer;
import com.mireno.util.Constants;
import com.mireno.util.DeviceUuidFactory;
import com.mireno.util.FileManager;
import com.mireno.util.MD5Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.mireno.StoreJobs.follow;
import static com.mireno.StoreJobs.lastLoaded;
import static com.mireno.StoreJobs.openPage;
import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXBWebActivityTest {

	private StandInServer server;

	@Before
	public void setUp() {
		server = StoreJobs.newProcess();
	}

	@Test
	public void aLoadedPageRegistersTheDeviceOnceAndGetsItsShortId() throws Exception {
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		waitFor("the store page", () -> Constants.STORE_HOST.equals(lastLoaded(page)));
		StoreJobs.client(page).onPageFinished(StoreJobs.webView(page), Constants.STORE_HOST);
		SharedPreferences prefs = page.getSharedPreferences("bind_dev", Context.MODE_PRIVATE);
		waitFor("the server's short id", () -> prefs.contains("short"));
		String shortId = prefs.getString("short", null);
		assertTrue(shortId, shortId.matches("[A-Za-z0-9]{4}"));
		assertEquals("javascript:getMeijiDevice('" + shortId + "')", lastLoaded(page));
		// the phone gives no IMEI here: the app sent DeviceUuidFactory's id, the one the server knows
		Map<String, String> again = Collections.singletonMap("uuid", new DeviceUuidFactory(page).getDeviceUuid().toString());
		String known = Download.getResponseForPost(Constants.APP_HOST + "device", again).getResult();
		assertEquals(shortId, new JSONObject(known).getJSONObject("data").getString("short"));

		// the next page gets the kept id at once, without asking the server
		StoreJobs.webView(page).loadUrl(Constants.STORE_HOST + "my");
		StoreJobs.client(page).onPageFinished(StoreJobs.webView(page), Constants.STORE_HOST + "my");
		assertEquals("javascript:getMeijiDevice('" + shortId + "')", lastLoaded(page));
	}

	@Test
	public void withoutThePluginTheAppAsksForIt() {
		WXBWebActivity page = openPage(Constants.STORE_HOST).get();
		choosePayment(page, server.createOrder("纪念相册", 19.99), R.id.alipay_layout);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("使用此功能需要先安装微相本插件，是否现在下载安装？", shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void alipayGetsASignedOrderAndThePaidOrderChecksOut() throws Exception {
		installPlugin("com.weixiangben.plugin.ALIPAY");
		ActivityController<WXBWebActivity> controller = openPage(Constants.STORE_HOST);
		WXBWebActivity page = controller.get();
		String order = server.createOrder("纪念相册", 19.99);
		choosePayment(page, order, R.id.alipay_layout);
		waitFor("the Alipay plugin", () -> shadowOf(page).peekNextStartedActivity() != null);
		Intent pay = shadowOf(page).getNextStartedActivity();
		assertEquals("com.weixiangben.plugin.ALIPAY", pay.getAction());
		String info = pay.getStringExtra("orderinfo");
		int cut = info.indexOf("&sign=\"");
		String content = info.substring(0, cut);
		assertTrue(content, content.contains("out_trade_no=\"" + order + "\"") && content.contains("total_fee=\"19.99\""));
		assertTrue(info.endsWith("\"&sign_type=\"RSA\""));
		String sign = URLDecoder.decode(info.substring(cut + 7, info.indexOf('"', cut + 7)), "UTF-8");
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(merchantPublicKey()));
		verifier.update(content.getBytes(StandardCharsets.UTF_8));
		assertTrue("the signature checks with the shipped key", verifier.verify(Base64.getDecoder().decode(sign)));

		// back from the plugin, the order is checked until the server says it is paid
		server.markOrderPaid(order, "TRADE_SUCCESS");
		controller.pause().resume();
		Dialog check = ShadowDialog.getLatestDialog();
		assertEquals("正在验证订单信息，请稍候", ((TextView) check.findViewById(R.id.message)).getText().toString());
		waitFor("the check", () -> !check.isShowing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void wechatGetsAPrepayIdAndAnUnpaidOrderEndsInFailure() {
		installPlugin("com.weixiangben.plugin.PAY_WECHAT");
		ActivityController<WXBWebActivity> controller = openPage(Constants.STORE_HOST);
		WXBWebActivity page = controller.get();
		choosePayment(page, server.createOrder("纪念相册", 19.99), R.id.weixinpay_layout);
		waitFor("the WeChat plugin", () -> shadowOf(page).peekNextStartedActivity() != null);
		Intent pay = shadowOf(page).getNextStartedActivity();
		assertEquals("com.weixiangben.plugin.PAY_WECHAT", pay.getAction());
		assertTrue(pay.getStringExtra("prepayid"), pay.getStringExtra("prepayid").matches("wx[0-9a-f]{30}"));
		assertTrue(pay.getStringExtra("noncestr").matches("[0-9a-f]{32}"));
		assertTrue(pay.getLongExtra("timestamp", 0) > 0);

		controller.pause().resume();
		Dialog check = ShadowDialog.getLatestDialog();
		assertTrue(check.isShowing());
		controller.pause().stop().destroy();
		waitFor("the failure", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anApkLinkOnThePageIsDownloadedAndOfferedAlsoWithoutALength() throws Exception {
		byte[] apk = bytes(200 * 1000);
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> { // a length of 0 sends the answer chunked, without Content-Length
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(apk);
			ex.close();
		});
		site.start();
		try {
			WXBWebActivity page = openPage(Constants.STORE_HOST).get();
			follow(page, "http://127.0.0.1:" + site.getAddress().getPort() + "/mireno-2.1.apk");
			waitFor("the install", () -> shadowOf(page).peekNextStartedActivity() != null);
			Intent install = shadowOf(page).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void stopPressedBeforeTheAnswerEndsTheDownloadQuietly() {
		String url = Constants.APP_HOST + "apk/mireno-2.0-small.apk";
		server.putFile("v2/apk/mireno-2.0-small.apk", bytes(1 << 16));
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the page's tasks wait until stop is pressed
		WXBWebActivity page;
		try {
			page = openPage(url).get();
			waitFor("the progress", () -> ShadowDialog.getLatestDialog() instanceof com.mireno.view.ProgressDialog);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		for (Runnable task : held) task.run();
		shadowOf(getMainLooper()).idle();
		assertFalse(progress.isShowing());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void anApkLinkIsDownloadedWithProgressAndOfferedForInstall() throws Exception {
		String url = Constants.APP_HOST + "apk/mireno-2.0.apk";
		byte[] apk = bytes(1 << 20);
		server.putFile("v2/apk/mireno-2.0.apk", apk);
		server.holdFiles(true); // the first 64 KB come, the rest waits
		try {
			WXBWebActivity page = openPage(url).get();
			waitFor("the progress", () -> ShadowDialog.getLatestDialog() instanceof com.mireno.view.ProgressDialog
					&& progressText().matches("0\\.\\d\\dMB/1\\.00MB"));
			server.holdFiles(false);
			waitFor("the install", () -> shadowOf(page).peekNextStartedActivity() != null);
			Intent install = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File file = new File(install.getData().getPath());
			assertEquals(new File(FileManager.APK_PATH, MD5Util.toMD5(url) + ".apk"), file);
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.holdFiles(false);
		}
	}

	private static String progressText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progress_number)).getText().toString();
	}

	@Test
	public void stopEndsTheDownloadWithoutInstalling() {
		String url = Constants.APP_HOST + "apk/mireno-2.0-slow.apk";
		int size = 1 << 20;
		server.putFile("v2/apk/mireno-2.0-slow.apk", bytes(size));
		server.holdFiles(true); // the first 64 KB come, the rest waits
		try {
			WXBWebActivity page = openPage(url).get();
			File file = new File(FileManager.APK_PATH, MD5Util.toMD5(url) + ".apk");
			waitFor("the first bytes", () -> file.length() > 0);
			AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
			Button stop = progress.getButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("停止", stop.getText().toString());
			stop.performClick();
			shadowOf(getMainLooper()).idle();
			server.holdFiles(false);
			waitFor("the download to end", () -> !progress.isShowing());
			assertNull(shadowOf(page).getNextStartedActivity());
			assertTrue(file.length() < size);
		} finally {
			server.holdFiles(false);
		}
	}

	private static void choosePayment(WXBWebActivity page, String order, int payment) {
		waitFor("the store page", () -> Constants.STORE_HOST.equals(lastLoaded(page))); // the order link is on it
		follow(page, "valbum://order/" + order);
		Dialog types = ShadowDialog.getLatestDialog();
		assertTrue(types.isShowing());
		types.findViewById(payment).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(types.isShowing());
	}

	/** Only a test's own call installs a package: the plugin app, handling one of its actions. */
	private static void installPlugin(String action) {
		ResolveInfo plugin = new ResolveInfo();
		plugin.activityInfo = new ActivityInfo();
		plugin.activityInfo.packageName = "com.weixiangben.plugin";
		plugin.activityInfo.name = "com.weixiangben.plugin.PayActivity";
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), plugin);
	}

	/** The public half of the merchant key the app ships (assets/merchant_key.pem). */
	private static RSAPublicKeySpec merchantPublicKey() throws Exception {
		String pem;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("merchant_key.pem")) {
			pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
		String base64 = pem.replaceAll("(?s).*-----BEGIN PRIVATE KEY-----|-----END PRIVATE KEY-----.*", "").replaceAll("\\s", "");
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
		return new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
	}

	private static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 'A');
		bytes[0] = 'P';
		bytes[1] = 'K';
		return bytes;
	}
}
