/*
 * Shows a full-width share dialog for Facebook. The message comes prefilled from the launching
 * intent, and a live counter shows how much of the length budget is left. A preview image is
 * loaded from a file path, also from the intent. Send initializes ShareSDK and posts the text,
 * with the share URL appended, plus that image to the Facebook platform. The listener's result
 * callback reports success or failure with a toast; success also closes the screen.
 */
package com.solmenex.ui.share;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

import java.util.HashMap;

/**
 * The activity is its own TextWatcher for the message field; only afterTextChanged does any work.
 */
public final class FacebookActivity extends BaseActivity implements
		TextWatcher {

	private EditText editText;
	private String mShareUrl;
	private TextView textView;
	private ImageView imageView;

	/**
	 * Example: with a 20-character share URL the budget is 120, so 125 typed characters show
	 * "exceed" with 5 in red, and 100 show "prompt" with 20 in black.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// 140-character budget, minus the room taken by the appended share URL
		int totleLen = (140 - mShareUrl.length());
		if (s.length() > totleLen) {
			textView.setTextColor(Color.RED);
			textView.setText(getString(R.string.solmenex_text_exceed_message,
					s.length() - totleLen));
		} else if (s.length() < totleLen) {
			textView.setTextColor(Color.BLACK);
			textView.setText(getString(R.string.solmenex_text_prompt_message,
					totleLen - s.length()));
		} else {
			// Exactly at the budget the counter is blanked, and the colour from the previous state
			// is left unchanged.
			textView.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full width, but only as tall as the layout's content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.solmenex_weibo);
		textView = findViewById(R.id.textView);
		editText = findViewById(R.id.editText);
		editText.addTextChangedListener(FacebookActivity.this);
		// The URL must be read before the message is set below, because setText fires
		// afterTextChanged, which uses mShareUrl.length().
		mShareUrl = getIntent().getStringExtra("share_url");
		String shareMsg = getIntent().getStringExtra("share_message");
		if (shareMsg != null) {
			editText.setText(shareMsg);
		}
		TextView title = findViewById(R.id.title);
		title.setText(R.string.solmenex_share_facebook);
		Button sendBtn = findViewById(R.id.btn_send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSdk();
			}
		});
		Button cancelBtn = findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String path = getIntent().getStringExtra("share_image_path");
		imageView = findViewById(R.id.imageView);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(BitmapFactory.decodeFile(path));
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	private void shareSdk() {
		// Only an empty message is refused; the counter does not stop an over-budget send.
		if (TextUtils.isEmpty(editText.getText())) {
			ToastManager.makeToast(this, getString(R.string.solmenex_msg_emporty));
		} else {
			// The SDK is initialized with SolmeNex's ShareSDK value before the platform is looked
			// up.
			ShareSDK.initSDK(this,SolmeNex.getInstance().getShareSDK());
			String path = getIntent().getStringExtra("share_image_path");
			PlatformActionListener pl = new PlatformActionListener() {
				public void onComplete(Platform platform, int action,
									   HashMap<String, Object> res) {
					// Completion may arrive off the UI thread, which is why the toast goes through
					// facebookShareToast. The activity closes only on success, so the user can retry
					// after an error.
					facebookShareToast(true);
					finish();
				}

				public void onError(Platform platform, int action,
									Throwable t) {
					t.printStackTrace();
					facebookShareToast(false);
				}

				// On cancel there is no toast and the screen stays open.
				public void onCancel(Platform platform, int action) {

				}
			};
			Platform.ShareParams sp = new Facebook.ShareParams();
			// The URL is joined with no separator, which is why the budget subtracts its full
			// length.
			sp.text = editText.getText().toString()+mShareUrl;
			sp.imagePath = path;
			Platform facebook = ShareSDK.getPlatform(this, Facebook.NAME);
			facebook.setPlatformActionListener(pl);
			facebook.share(sp);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The flag picks the success or error string, and the toast is posted to the UI thread.
	 */
	private void facebookShareToast(final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastManager.makeToast(
						FacebookActivity.this,
						getString(flag ? R.string.solmenex_share_success
								: R.string.solmenex_share_error));
			}
		});
	}
}
