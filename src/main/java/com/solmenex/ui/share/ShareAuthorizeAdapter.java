/*
 * Hides the last child view of ShareSDK's authorization page title bar when that page is created.
 */
package com.solmenex.ui.share;

import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ShareAuthorizeAdapter extends AuthorizeAdapter {
	
	@Override
	public void onCreate() {
		super.onCreate();
		int count = getTitleLayout().getChildCount();
		getTitleLayout().getChildAt(count-1).setVisibility(View.GONE);
	}
	
}
