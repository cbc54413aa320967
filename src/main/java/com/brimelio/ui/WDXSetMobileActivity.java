/*
 * Collects the mobile number and starts the build for result. A RESULT_OK coming back is passed on
 * and this screen closes too, so the whole chain unwinds. Any other result leaves it open so the
 * number can be edited.
 */
package com.brimelio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.ui.BaseActivity;
import com.solmenex.ui.BuildVAlbumActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

/**
 * The mobile step of both makers: an eleven-digit mobile number, stored in SolmeNex, then the
 * build. A video model set means the video album, so BuildWDXActivity; otherwise the photo album's
 * BuildVAlbumActivity. RESULT_OK from the build is passed up.
 */
public class WDXSetMobileActivity extends BaseActivity
{
	private EditText mPhoneEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_setmobile);

		((TextView)findViewById(R.id.step_desc)).setText(R.string.solmenex_set_mobile);
		if (isVideo())
		{
			((TextView)findViewById(R.id.build_type_tips)).setText("制作微动像");
		}
		mPhoneEdit = findViewById(R.id.phone_edit);

		findViewById(R.id.previous_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		findViewById(R.id.next_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String mobile = mPhoneEdit.getText().toString().trim();
				// The whole string must be exactly eleven ASCII digits. So "138 0013 8000" fails
				// because of its inner spaces, and "+8613800138000" fails because of the plus sign
				// and extra digits.
				if (!mobile.matches("[0-9]{11}"))
				{
					ToastManager.makeToast(WDXSetMobileActivity.this, getString(R.string.solmenex_mobile_error));
					return;
				}
				// The number is stored before the build screen is started.
				SolmeNex.getInstance().setMobile(mobile);
				Intent intent = new Intent(WDXSetMobileActivity.this, isVideo() ? BuildWDXActivity.class : BuildVAlbumActivity.class);
				startActivityForResult(intent, Constants.REQUEST_CODE_BUILDVALBUM);
			}
		});
	}

	private boolean isVideo()
	{
		// This is checked again on each click, so it follows the current upload info.
		return SolmeNex.getInstance().getUploadInfo().getVideoModel() != null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The request code is not compared, so any child returning RESULT_OK ends this screen.
		if(resultCode == RESULT_OK)
		{
			setResult(resultCode, data);
			finish();
		}
	}
}
