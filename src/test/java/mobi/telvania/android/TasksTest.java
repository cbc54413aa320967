package mobi.telvania.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solmenex.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static mobi.telvania.android.TestServer.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	private static TestServer server;

	private final IfireApplication app = (IfireApplication) RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TestServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static Map<String, String> params(String name, String value) {
		return Collections.singletonMap(name, value);
	}

	@Test
	public void getAnswersJsonWithTheParamsInTheQuery() throws Exception {
		IfireHttpGetAsyncTask task = new IfireHttpGetAsyncTask(app, server.url("/echo")) {};
		task.execute(params("name", "微相本"));
		JSONObject json = finish(task);
		assertTrue(json.getBoolean("success"));
		assertEquals("GET", json.getString("method"));
		assertEquals("name=微相本", json.getString("query"));
	}

	@Test
	public void getAnswersANon200AsFailureWithItsCodeAndFreesTheConnection() throws Exception {
		for (int i = 0; i < 2; i++) { // the pool holds two connections a host
			IfireHttpGetAsyncTask task = new IfireHttpGetAsyncTask(app, server.url("/missing")) {};
			task.execute();
			JSONObject json = finish(task);
			assertEquals(false, json.getBoolean("success"));
			assertEquals(404, json.getInt("code"));
		}
		IfireHttpGetAsyncTask next = new IfireHttpGetAsyncTask(app, server.url("/echo")) {};
		next.execute();
		assertTrue(next.get(10, TimeUnit.SECONDS).getBoolean("success")); // not after the pool's 60 s
	}

	@Test
	public void postSendsTheParamsAsAForm() throws Exception {
		IfireHttpPostAsyncTask task = new IfireHttpPostAsyncTask(app, server.url("/echo")) {};
		task.execute(params("name", "张三"));
		JSONObject json = finish(task);
		assertEquals("POST", json.getString("method"));
		assertEquals("name=张三", json.getString("body"));
	}

	@Test
	public void putSendsAPutWithOrWithoutAForm() throws Exception {
		IfireHttpPutAsyncTask task = new IfireHttpPutAsyncTask(app, server.url("/echo")) {};
		task.execute(params("title", "旅行"));
		JSONObject json = finish(task);
		assertEquals("PUT", json.getString("method"));
		assertEquals("title=旅行", json.getString("body"));

		IfireHttpPutAsyncTask bare = new IfireHttpPutAsyncTask(app, server.url("/echo")) {};
		bare.execute();
		assertEquals("PUT", finish(bare).getString("method"));
	}

	@Test
	public void aFailedCallToastsTheNetworkError() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
		socket.close();

		IfireHttpPostAsyncTask post = new IfireHttpPostAsyncTask(app, closed) {};
		post.execute(params("a", "1"));
		assertNull(finish(post));
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		IfireHttpGetAsyncTask get = new IfireHttpGetAsyncTask(app, closed) {};
		get.execute();
		JSONObject json = finish(get);
		assertEquals(500, json.getInt("code"));
		assertEquals(app.getString(R.string.system_error), json.getString("msg"));
	}

	@Test
	public void downloadTaskFetchesAFileIntoTheCache() throws Exception {
		server.files.put("/files/download.txt", "下载".getBytes("UTF-8"));
		File file = finish(new DownloadAsyncTask(activity()).execute(server.url("/files/download.txt")));
		assertEquals(app.getHttpClient().getCacher().getFile("/files/download.txt"), file);
		assertEquals("下载", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void fileTaskFetchesAFileIntoTheCache() throws Exception {
		server.files.put("/files/plain.txt", "plain".getBytes("UTF-8"));
		File file = finish(new FileAsyncTask(activity()).execute(server.url("/files/plain.txt")));
		assertEquals(app.getHttpClient().getCacher().getFile("/files/plain.txt"), file);
		assertEquals("plain", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void imageTaskShowsTheImage() throws Exception {
		server.files.put("/files/wide.png", png(40, 20));
		Activity activity = activity();
		ImageView view = new ImageView(activity);
		finish(new ImageAsyncTask(activity, view).execute(server.url("/files/wide.png")));
		assertSize(40, 20, view);
	}

	@Test
	public void cropTaskShowsASquareAndLeavesTheOriginalCached() throws Exception {
		server.files.put("/files/wide-crop.png", png(40, 20));
		String url = server.url("/files/wide-crop.png");
		Activity activity = activity();
		ImageView square = new ImageView(activity);
		finish(new ImageCropAsyncTask(activity, square).execute(url));
		assertSize(20, 20, square);

		ImageView plain = new ImageView(activity);
		finish(new ImageAsyncTask(activity, plain).execute(url));
		assertSize(40, 20, plain);
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static void assertSize(int width, int height, ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
