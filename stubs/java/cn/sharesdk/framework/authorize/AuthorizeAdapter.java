/*
 * Stand-in for ShareSDK's (cn.sharesdk) hook into its authorization page, which an app extends to
 * change the page. The stand-in platforms authorize nothing and show no such page, so onCreate is
 * never called and there is no title layout.
 */
package cn.sharesdk.framework.authorize;

import android.widget.LinearLayout;

public class AuthorizeAdapter {

	private LinearLayout titleLayout;

	/** Called when the authorization page is shown. */
	public void onCreate() {
	}

	/** The title bar of the authorization page. */
	public LinearLayout getTitleLayout() {
		return titleLayout;
	}
}
