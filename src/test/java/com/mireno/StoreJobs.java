package com.mireno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mireno.net.Download;
import com.mireno.standin.StandInServer;
import com.mireno.util.FileManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the store page's jobs share: the stand-in server, a fresh start of the app's
 * process, and the page's part (the links it follows, the loads it finishes).
 */
public final class StoreJobs {

	private StoreJobs() {
	}

	/**
	 * Starts the stand-in server and forgets what an earlier test left in the app's statics, as a new
	 * process would (Robolectric keeps one class loader across tests). The phone has its SD card in.
	 */
	public static StandInServer newProcess() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		warmUpGraphics();
		FileManager.ROOT_PATH = null;
		Download.mContext = null;
		LocalPhotoManager.getInstance().clear();
		return StandInServer.start();
	}

	/**
	 * Loads the native graphics and codecs on this thread: first used at once by the app's image
	 * tasks, Robolectric's native runtime can abort the JVM or stall it in a safepoint.
	 */
	private static void warmUpGraphics() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.getByteCount())); // JNI's class cache
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
	}

	/** Opens a store page as the app does: WXBWebActivity with the "weburl" extra. */
	public static ActivityController<WXBWebActivity> openPage(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXBWebActivity.class).putExtra("weburl", url);
		return Robolectric.buildActivity(WXBWebActivity.class, intent).setup();
	}

	public static WebView webView(Activity page) {
		return page.findViewById(R.id.shop_webview);
	}

	public static WebViewClient client(Activity page) {
		return shadowOf(webView(page)).getWebViewClient();
	}

	/** The page follows a link: the web view hands it to its client. */
	public static void follow(Activity page, String link) {
		client(page).shouldOverrideUrlLoading(webView(page), link);
		shadowOf(getMainLooper()).idle();
	}

	public static String lastLoaded(Activity page) {
		return shadowOf(webView(page)).getLastLoadedUrl();
	}

	/**
	 * Runs the main looper until the condition holds, while background work goes on (at most 15 s;
	 * counted in rounds, as Robolectric's clock stands still in the tests' own code).
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		for (int round = 0;; round++) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (round == 750) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
