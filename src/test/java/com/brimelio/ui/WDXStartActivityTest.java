package com.brimelio.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmenex.MakerJobs;
import com.solmenex.R;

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
public class WDXStartActivityTest {

	@Before
	public void setUp() {
		MakerJobs.newProcess();
	}

	@Test
	public void thePhonesVideoAlbumsAreListedWithTheirCoversAndATapSharesOne() throws Exception {
		MakerJobs.builtAlbum("毕业旅行", false);
		JSONObject album = MakerJobs.builtAlbum("宝宝周岁", true);
		WDXStartActivity start = (WDXStartActivity) MakerJobs.openMaker("com.brimelio.ui.VideoAlbumMaker");
		GridView grid = (GridView) start.findViewById(R.id.valbum_gridview);
		waitFor("the album with its cover", () -> grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
		assertEquals(1, grid.getAdapter().getCount());
		View cell = grid.getChildAt(0);
		assertEquals("宝宝周岁", ((TextView) cell.findViewById(R.id.name)).getText().toString());

		grid.performItemClick(cell, 0, 0);
		Intent share = shadowOf(start).peekNextStartedActivity();
		assertEquals(WDXShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("http://app.album.example/app/" + album.getJSONObject("application").getString("public"),
				share.getStringExtra("share_url"));
		assertEquals("http://app.service.example/" + album.getString("avatar"), share.getStringExtra("share_avatar_path"));
		assertEquals("宝宝周岁", share.getStringExtra("share_album_name"));
		MakerJobs.next(start);

		start.findViewById(R.id.top_right_button).performClick();
		assertTrue(start.isFinishing());
	}
}
