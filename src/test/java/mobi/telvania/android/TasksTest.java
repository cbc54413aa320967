/*
 * Runs the application's HTTP tasks against a local TestServer and checks what each returns: GET,
 * POST and PUT answers as JSON, error and failure cases, downloads kept in the client's file
 * cache, images shown in an ImageView, and cookie handling by HttpSessionCallback. Each task is
 * started with execute and awaited with TestServer.finish, which pumps the main looper until the
 * task is finished. One server serves the whole class, started before the first test and stopped
 * after the last; each file test registers its bytes under its own paths in the server's files
 * map.
 */
package mobi.telvania.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.solmenex.R;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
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
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static mobi.telvania.android.TestServer.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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

	/**
	 * Wraps one name and value as the single-entry parameter map the tasks take.
	 */
	private static Map<String, String> params(String name, String value) {
		return Collections.singletonMap(name, value);
	}

	@Test
	public void getAnswersJsonWithTheParamsInTheQuery() throws Exception {
		IfireHttpGetAsyncTask task = new IfireHttpGetAsyncTask(app, server.url("/echo")) {};
		// The echoed query is the server's decoded view of the URL, so the Chinese value must come
		// back unchanged after encoding.
		task.execute(params("name", "微相本"));
		JSONObject json = finish(task);
		assertTrue(json.getBoolean("success"));
		assertEquals("GET", json.getString("method"));
		assertEquals("name=微相本", json.getString("query"));
	}

	@Test
	public void getAnswersANon200AsFailureWithItsCodeAndFreesTheConnection() throws Exception {
		// Each round gets a 404, which the task reports as JSON with success false and the code;
		// running as many failing rounds as the pool allows and then a good request shows that
		// failed answers give their connection back.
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
		// The form body arrives URL-encoded and the server decodes it before echoing, so plain
		// "name=张三" is expected.
		assertEquals("name=张三", json.getString("body"));
	}

	@Test
	public void putSendsAPutWithOrWithoutAForm() throws Exception {
		IfireHttpPutAsyncTask task = new IfireHttpPutAsyncTask(app, server.url("/echo")) {};
		task.execute(params("title", "旅行"));
		JSONObject json = finish(task);
		assertEquals("PUT", json.getString("method"));
		assertEquals("title=旅行", json.getString("body"));

		// A PUT with no parameters must still be sent with the PUT method.
		IfireHttpPutAsyncTask bare = new IfireHttpPutAsyncTask(app, server.url("/echo")) {};
		bare.execute();
		assertEquals("PUT", finish(bare).getString("method"));
	}

	@Test
	public void aFailedCallToastsTheNetworkError() throws Exception {
		// Binding port 0 takes a free port; closing the socket leaves that port with nothing
		// listening, so connecting to it fails.
		ServerSocket socket = new ServerSocket(0);
		String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
		socket.close();

		IfireHttpPostAsyncTask post = new IfireHttpPostAsyncTask(app, closed) {};
		post.execute(params("a", "1"));
		// The failed POST yields null and shows the network_error toast, while the failed GET
		// below yields JSON instead, with code 500 and the system_error text.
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
		// The file must land at the cacher's path for the URL's path "/files/download.txt" and
		// hold the served bytes.
		File file = finish(new DownloadAsyncTask(activity()).execute(server.url("/files/download.txt")));
		assertEquals(app.getHttpClient().getCacher().getFile("/files/download.txt"), file);
		assertEquals("下载", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void fileTaskFetchesAFileIntoTheCache() throws Exception {
		server.files.put("/files/plain.txt", "plain".getBytes("UTF-8"));
		// FileAsyncTask is held to the same cache location and content as DownloadAsyncTask.
		File file = finish(new FileAsyncTask(activity()).execute(server.url("/files/plain.txt")));
		assertEquals(app.getHttpClient().getCacher().getFile("/files/plain.txt"), file);
		assertEquals("plain", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void imageTaskShowsTheImage() throws Exception {
		// A 40 by 20 image, wider than tall, so a crop to a square shows in the sizes.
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
		// The crop task shows a 20 by 20 square, the shorter side; the plain task then still gets
		// the full 40 by 20 image for the same URL.
		finish(new ImageCropAsyncTask(activity, square).execute(url));
		assertSize(20, 20, square);

		ImageView plain = new ImageView(activity);
		finish(new ImageAsyncTask(activity, plain).execute(url));
		assertSize(40, 20, plain);
	}

	@Test
	public void sessionCallbackSendsOnlyTheLatestValueOfEachCookie() {
		HttpSessionCallback session = new HttpSessionCallback();
		// Three responses set sid twice and lang once; the next request must carry one Cookie
		// header per name, with the latest value sid=2 and without the Path attribute.
		for (String cookie : new String[] {"sid=1; Path=/", "lang=zh", "sid=2; Path=/"}) {
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
			response.addHeader("Set-Cookie", cookie);
			session.after(response);
		}
		HttpGet next = new HttpGet(server.url("/echo"));
		session.before(next);
		List<String> sent = new ArrayList<String>();
		for (Header h : next.getHeaders("Cookie")) {
			sent.add(h.getValue());
		}
		// Sorted so the order of the Cookie headers plays no part in the comparison.
		Collections.sort(sent);
		assertEquals(Arrays.asList("lang=zh", "sid=2"), sent);
	}

	@Test
	public void fileTaskCachesNeitherACutOffBodyNorAnErrorAnswer() throws Exception {
		// A body cut short and a 404 both give null, and neither leaves a file at its cache path.
		assertNull(finish(new FileAsyncTask(activity()).execute(cutOff("/cut/file.txt"))));
		assertFalse(app.getHttpClient().getCacher().getFile("/cut/file.txt").exists());
		assertNull(finish(new FileAsyncTask(activity()).execute(server.url("/gone/file.txt"))));
		assertFalse(app.getHttpClient().getCacher().getFile("/gone/file.txt").exists());
	}

	@Test
	public void storeClientCountsTheBytesOfOneDownloadAndCachesNoCutOffBody() throws Exception {
		// Uses the FileCacher and HttpClient of com.mireno.imagecache directly, with a cache
		// directory of its own under the app's cache dir.
		com.mireno.imagecache.FileCacher cacher = new com.mireno.imagecache.FileCacher(new File(app.getCacheDir(), "store"));
		com.mireno.imagecache.HttpClient client = new com.mireno.imagecache.HttpClient(cacher);
		byte[] png = png(40, 20);
		// progress[0] receives the size passed to initProgress, progress[1] the latest count
		// passed to showProgress.
		int[] progress = new int[2];
		com.mireno.imagecache.HttpClient.ProgressCallBack callback = new com.mireno.imagecache.HttpClient.ProgressCallBack() {
			public void initProgress(int size) {
				progress[0] = size;
			}

			public void showProgress(int size) {
				progress[1] = size;
			}
		};
		// Three downloads, one more than the pool holds, so each must give its connection back;
		// after each, the last count must equal the announced size, which equals the PNG's length.
		for (int i = 0; i < 3; i++) { // the pool holds two connections a host
			server.files.put("/files/progress" + i + ".png", png);
			assertTrue(client.getImageFile(new HttpGet(server.url("/files/progress" + i + ".png")), "photos", callback).isFile());
			assertEquals(png.length + " of " + png.length, progress[1] + " of " + progress[0]);
		}
		// A cut-off body makes getFile throw IOException, and nothing is left at the cache path
		// under "files".
		assertThrows(IOException.class, () -> client.getFile(new HttpGet(cutOff("/cut/store.txt")), "files"));
		assertFalse(cacher.getFile("/cut/store.txt", "files").exists());
	}

	/** A one-time server that answers a body of 10 bytes, sends 3 of them and closes. */
	private static String cutOff(String path) throws IOException {
		// Port 0 picks a free port; a background thread accepts one connection, reads the request
		// with a single read of up to 8192 bytes, and try-with-resources closes both sockets after
		// the short answer, so the client meets end of stream seven bytes early.
		ServerSocket socket = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket s = socket; Socket c = s.accept()) {
				c.getInputStream().read(new byte[8192]);
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes("UTF-8"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).start();
		return "http://127.0.0.1:" + socket.getLocalPort() + path;
	}

	private static Activity activity() {
		// A fresh activity, created, started and resumed through setup, for the tasks that need
		// one.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An all-black RGB image of the given size, encoded as PNG bytes.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static void assertSize(int width, int height, ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Width and height are compared as one "WxH" string so a failure shows both.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}
}
