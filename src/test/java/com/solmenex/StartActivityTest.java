/*
 * Robolectric test of the maker start screen's album grid, using native graphics so cover bitmaps
 * really decode. Two albums are built, one plain and one video, and only one cell is expected,
 * with a cover 100 pixels wide. Tapping the cell must start ShareActivity with url, avatar path
 * and name extras taken from the album's JSON. The close button then finishes the screen.
 */
package com.solmenex;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmenex.ui.share.ShareActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.mireno.StoreJobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

	@Before
	public void setUp() {
		// Fresh process state, so albums built by earlier tests do not show up in the grid.
		MakerJobs.newProcess();
	}

	@Test
	public void thePhonesPhotoAlbumsAreListedWithTheirCoversAndATapSharesOne() throws Exception {
		JSONObject album = MakerJobs.builtAlbum("我们的婚礼", false);
		// Built only so the count check below shows that this video album is not listed.
		MakerJobs.builtAlbum("会动的相册", true);
		StartActivity start = (StartActivity) MakerJobs.openMaker("com.solmenex.PhotoAlbumMaker");
		GridView grid = (GridView) start.findViewById(R.id.valbum_gridview);
		// The cell can appear before its cover has loaded, so the wait needs both a child view and
		// a decoded bitmap.
		waitFor("the album with its cover", () -> grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
		assertEquals(1, grid.getAdapter().getCount());
		View cell = grid.getChildAt(0);
		assertEquals("我们的婚礼", ((TextView) cell.findViewById(R.id.name)).getText().toString());
		// A width of 100 matches the "/100" size suffix that ends the avatar path passed to the
		// share screen.
		assertEquals(100, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth());

		grid.performItemClick(cell, 0, 0);
		// peek leaves the intent queued, and MakerJobs.next below takes the started share screen
		// from that queue.
		Intent share = shadowOf(start).peekNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// The share url is the app base followed by the album's public id, read from its
		// application object.
		assertEquals("http://app.album.example/app/" + album.getJSONObject("application").getString("public"),
				share.getStringExtra("share_url"));
		assertEquals("http://app.albumservice.example/" + album.getString("avatar") + "/100",
				share.getStringExtra("share_avatar_path"));
		assertEquals("我们的婚礼", share.getStringExtra("share_album_name"));
		MakerJobs.next(start);

		start.findViewById(R.id.top_right_button).performClick();
		assertTrue(start.isFinishing());
	}
}
