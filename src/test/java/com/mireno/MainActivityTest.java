package com.mireno;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.mireno.util.Constants;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Robolectric's TabHost keeps the tabs' intents instead of embedding their activities: the test opens them. */
	private static WXBWebActivity openCurrentTab(TabHost tabHost) {
		Intent intent = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(WXBWebActivity.class, intent).setup().get();
	}

	@Test
	public void radioButtonsSwitchBetweenTheStoreAndServiceTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		assertTrue(((RadioButton) main.findViewById(R.id.tab_item_store)).isChecked());
		WXBWebActivity store = openCurrentTab(tabHost);
		assertEquals(Constants.STORE_HOST, store.getIntent().getStringExtra("weburl"));
		assertEquals("微相本定制", ((TextView) store.findViewById(R.id.top_title)).getText().toString());
		assertEquals(View.GONE, store.findViewById(R.id.goback).getVisibility());
		StoreJobs.waitFor("the page", () -> StoreJobs.lastLoaded(store) != null); // loaded from a thread after 200 ms
		assertEquals(Constants.STORE_HOST, StoreJobs.lastLoaded(store));

		((RadioButton) main.findViewById(R.id.tab_item_my)).setChecked(true);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, tabHost.getCurrentTab());
		WXBWebActivity my = openCurrentTab(tabHost);
		assertEquals(Constants.STORE_HOST + "my", my.getIntent().getStringExtra("weburl"));
		assertEquals("服务", ((TextView) my.findViewById(R.id.top_title)).getText().toString());
	}
}
