/*
 * Hosts two tabs, each running WXBWebActivity on a different page under Constants.STORE_HOST with
 * the back control hidden and its own default title. A radio group switches between the tabs. On
 * creation it also starts the analytics agent's update check and turns off automatic activity
 * duration tracking. onResume and onPause report the session.
 */
package com.mireno;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.mireno.util.Constants;

public  class MainActivity extends TabActivity	{
	
	protected  void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.custom_tabbar);
		// Kept for the analytics calls in onResume and onPause.
		mContext = this;
		UmengUpdateAgent.update(this);
		MobclickAgent.openActivityDurationTrack(false);
		this.main_radiogroup= this.findViewById(R.id.main_radiogroup);
		tabhost=this.getTabHost();
		Intent intentStore	=	new Intent(this,WXBWebActivity.class);		
		intentStore.putExtra("weburl", Constants.STORE_HOST);
		intentStore.putExtra(WXBWebActivity.HIDDENBAC,true);
		intentStore.putExtra(WXBWebActivity.DEFAULTTITLE,"微相本定制");
		// Tabs take indices in the order they are added: the store page is 0 and the "my" page is
		// 1, which the radio listener relies on.
		tabhost.addTab(tabhost.newTabSpec("tag1").setIndicator("0").setContent(intentStore));

		Intent intentMy	=	new Intent(this,WXBWebActivity.class);
		intentMy.putExtra("weburl", Constants.STORE_HOST+"my");
		intentMy.putExtra(WXBWebActivity.HIDDENBAC,true);
		intentMy.putExtra(WXBWebActivity.DEFAULTTITLE,"服务");
		tabhost.addTab(tabhost.newTabSpec("tag2").setIndicator("1").setContent(intentMy));
		this.main_radiogroup.setOnCheckedChangeListener(new checkListener());
	}

	

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
	}
	protected void onStop() {
		super.onStop();
	}
	protected void onDestroy() {
		super.onDestroy();
	}

	private RadioGroup	main_radiogroup;
    private	TabHost	tabhost;
    private Context mContext;
    
	public class checkListener implements RadioGroup.OnCheckedChangeListener{

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Radio ids other than the two tab buttons are ignored.
			switch(checkedId){
			case R.id.tab_item_store:
				tabhost.setCurrentTab(0);
				break;
			case R.id.tab_item_my:
				tabhost.setCurrentTab(1);
				break;
			}
		}
		
	}
}
