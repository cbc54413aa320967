/*
 * Shows the static layout for the "my" tab.
 */
package com.mireno;

import android.app.Activity;
import android.os.Bundle;

public  class MyActivity extends Activity	{
	
	protected  void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tabbar_item_my);
	}
	
}
