/*
 * Exercises the gallery widgets and the paged list adapter inside a Robolectric activity. Gallery
 * tests set an adapter, move the selection and poll with waitFor until the dot of the selected
 * item is checked; the autorotation tests also count threads to see when its rotation loop runs.
 * The list tests page /list from a TestServer of their own through Rows, a small IfireListAdapter
 * subclass, and check the queries sent, the rows kept and the progress bar.
 */
package mobi.telvania.android.widget;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solmenex.R;

import mobi.telvania.android.IfireApplication;
import mobi.telvania.android.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * A new activity per test, created, started and resumed, used as context and as the window the
	 * widgets are attached to.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private BaseAdapter items() {
		// Three distinct items so positions and dots can be told apart; each call returns a new
		// adapter.
		return new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"春", "夏", "秋"});
	}

	/**
	 * Polls the condition every 20 ms, advancing the main looper's clock by the same 20 ms so
	 * posted and delayed messages run, and fails with "timed out" once the time is used up.
	 */
	private static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static boolean dotChecked(DottedGallery gallery, int index) {
		// The gallery's nth dot is the nth child of its radioGroup, read as a RadioButton.
		return ((RadioButton) gallery.radioGroup.getChildAt(index)).isChecked();
	}

	@Test
	public void dottedGalleryHasOneDotPerItemFollowingTheSelection() throws Exception {
		DottedGallery gallery = new DottedGallery(activity, null);
		activity.setContentView(gallery);
		gallery.setAdapter(items());
		// Selecting position 2 must check the third dot; after a two-item adapter replaces the
		// first, the group holds two dots and the first is checked.
		gallery.gallery.setSelection(2);
		waitFor(1000, () -> dotChecked(gallery, 2) && gallery.gallery.getSelectedView() != null);
		assertEquals(3, gallery.radioGroup.getChildCount());
		assertEquals("秋", text(gallery.gallery.getSelectedView()));
		gallery.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"冬", "春"}));
		waitFor(1000, () -> dotChecked(gallery, 0));
		assertEquals(2, gallery.radioGroup.getChildCount());
	}

	@Test
	public void cyclingGalleryRepeatsTheItemsInOrder() throws Exception {
		CyclingGallery gallery = new CyclingGallery(activity, null);
		activity.setContentView(gallery);
		gallery.setAdapter(items());
		BaseAdapter cycling = gallery.getAdapter();
		// The cycling adapter reports Integer.MAX_VALUE items, and position 4 shows 夏, item 4 mod
		// 3 = 1.
		assertEquals(Integer.MAX_VALUE, cycling.getCount());
		assertEquals("春", text(cycling.getView(0, null, gallery.gallery)));
		assertEquals("夏", text(cycling.getView(4, null, gallery.gallery)));
		gallery.gallery.setSelection(4);
		// Selecting position 4 checks dot 1, by the same 4 mod 3.
		waitFor(1000, () -> dotChecked(gallery, 1));
		assertEquals(3, gallery.radioGroup.getChildCount());
	}

	@Test
	public void cyclingGalleryStartsMidwaySoItScrollsBackToo() throws Exception {
		CyclingGallery gallery = new CyclingGallery(activity, null);
		activity.setContentView(gallery);
		gallery.setAdapter(items());
		// The starting selection shows the first item, and one step back from it must check the
		// last dot, 2, so positions exist on both sides of the start.
		int start = gallery.gallery.getSelectedItemPosition();
		assertEquals("春", text(gallery.getAdapter().getView(start, null, gallery.gallery)));
		gallery.gallery.setSelection(start - 1);
		waitFor(1000, () -> dotChecked(gallery, 2));
	}

	@Test
	public void cyclingGalleryTakesOneItemOrNone() throws Exception {
		CyclingGallery gallery = new CyclingGallery(activity, null);
		activity.setContentView(gallery);
		gallery.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"春"}));
		waitFor(1000, () -> gallery.gallery.getSelectedView() != null);
		// Scrolling 100 pixels with a single item must bring in a second, distinct view of it; an
		// empty adapter afterwards leaves no child views.
		gallery.gallery.onScroll(null, null, 100, 0); // drags the next copy in beside it
		assertEquals(2, gallery.gallery.getChildCount());
		assertNotSame(gallery.gallery.getChildAt(0), gallery.gallery.getChildAt(1));
		gallery.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[0]));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, gallery.gallery.getChildCount());
	}

	@Test
	public void autorotationGalleryAdvancesByItselfAndLeavesOtherTasksRunning() throws Exception {
		AutorotationGallery gallery = new AutorotationGallery(activity, null);
		activity.setContentView(gallery);
		gallery.setAdapter(items());
		int start = gallery.gallery.getSelectedItemPosition();
		// An unrelated AsyncTask must still finish while the rotation runs, and the selection must
		// then move one step by itself within eight seconds.
		AsyncTask<Void, Void, Void> other = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... voids) {
				return null;
			}
		}.execute();
		waitFor(3000, () -> other.getStatus() == AsyncTask.Status.FINISHED);
		waitFor(8000, () -> gallery.gallery.getSelectedItemPosition() == start + 1);
		waitFor(1000, () -> dotChecked(gallery, 1));
		activity.setContentView(new View(activity)); // ends the rotation
	}

	@Test
	public void autorotationGalleryRunsOneLoopAndOnlyInAWindow() throws Exception {
		AutorotationGallery gallery = new AutorotationGallery(activity, null);
		activity.setContentView(gallery);
		// Setting the adapter twice must not start a second loop; the count follows attachment:
		// zero when detached, one when attached, zero again after detaching.
		gallery.setAdapter(items());
		gallery.setAdapter(items());
		activity.setContentView(new View(activity));
		waitFor(3000, () -> rotationLoops() == 0);
		activity.setContentView(gallery);
		waitFor(3000, () -> rotationLoops() == 1);
		activity.setContentView(new View(activity));
		waitFor(3000, () -> rotationLoops() == 0);
	}

	/** How many threads run an AutorotationGallery's loop. */
	private static long rotationLoops() {
		// Counts live threads whose stack holds any frame of AutorotationGallery or of its nested
		// or anonymous classes, whose names all start with the outer class's name.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(frame -> frame.getClassName().startsWith(AutorotationGallery.class.getName()))).count();
	}

	@Test
	public void loadableGridViewPagesTheListWhileShowingProgress() throws Exception {
		// Each list test starts its own server, so listQueries holds only that test's requests.
		TestServer server = new TestServer();
		try {
			Rows rows = new Rows(server.url("/list"), (IfireApplication) activity.getApplication());
			LoadableGridView grid = new LoadableGridView(activity, null);
			activity.setContentView(grid);
			grid.setAdapter(rows);
			// The progress bar shows while the first page loads; pages are then asked for with
			// offsets 0, 10 and 20 until the server's 25 rows are in, after which the bar is gone.
			assertEquals(View.VISIBLE, grid.findViewById(R.id.progressBar).getVisibility());
			waitFor(10000, () -> rows.isFinished() && !rows.isBusy());
			assertEquals(Arrays.asList("offset=0&limit=10", "offset=10&limit=10", "offset=20&limit=10"),
					server.listQueries);
			assertEquals(25, rows.getCount());
			assertEquals("item 24", rows.getData().get(24).get("name"));
			assertEquals(View.GONE, grid.findViewById(R.id.progressBar).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void listAdapterReloadDropsThePageStillLoadingAndSetDataShowsTheNewRows() throws Exception {
		TestServer server = new TestServer();
		try {
			Rows rows = new Rows(server.url("/list"), (IfireApplication) activity.getApplication());
			ListView list = new ListView(activity);
			list.setAdapter(rows);
			rows.load();
			// After the first page, a second load is started and reload is called at once; the
			// list empties straight away, and the dropped page must not be added when it arrives.
			waitFor(10000, () -> rows.getCount() == 10 && !rows.isBusy());
			rows.load(); // the second page is still loading when the list starts over
			rows.reload();
			assertEquals(0, list.getCount());
			// Waiting for this task lets the answers of the earlier requests arrive; only the 10
			// rows of the reload's first page may remain.
			TestServer.finish(new AsyncTask<Void, Void, Void>() { // runs after both page requests
				protected Void doInBackground(Void... voids) {
					return null;
				}
			}.execute());
			assertEquals(10, rows.getCount());
			assertEquals("item 0", rows.getData().get(0).get("name"));

			// setData replaces the rows and must refresh the ListView at once, which then shows 新.
			rows.setData(Collections.singletonList(Collections.<String, Object>singletonMap("name", "新")));
			assertEquals(1, list.getCount());
			assertEquals("新", text(rows.getView(0, null, list)));
		} finally {
			server.stop();
		}
	}

	/** A caller's adapter: each page's rows are appended to the list it shares with SimpleAdapter. */
	static class Rows extends IfireListAdapter {

		/**
		 * A mutable ArrayList, because add appends to it; each row's "name" is bound to text1 of
		 * the platform's one-line layout.
		 */
		Rows(String url, IfireApplication application) {
			super(url, application, new ArrayList<Map<String, Object>>(), android.R.layout.simple_list_item_1,
					new String[] {"name"}, new int[] {android.R.id.text1});
		}

		@Override
		protected void add(JSONObject jsonObject) {
			// Reads the page's "data" array, appends one row per element, and calls
			// notifyDataSetChanged so the attached view redraws.
			JSONArray page = jsonObject.optJSONArray("data");
			for (int i = 0; i < page.length(); i++) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("name", page.optJSONObject(i).optString("name"));
				getData().add(row);
			}
			notifyDataSetChanged();
		}
	}
}
