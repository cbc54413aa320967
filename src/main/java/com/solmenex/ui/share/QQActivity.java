/*
 * Shows a full-width share dialog that posts to QZone through ShareSDK. The message is prefilled
 * from the launching intent and edited under a live character counter. A preview image is decoded
 * from the intent's image path. Send refuses an empty message; otherwise it builds QZone share
 * parameters: text plus the share URL, the image, the album name as title linked to the share URL,
 * and a fixed site name and link. Success closes the screen and toasts, while an error only
 * toasts.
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

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

import java.util.HashMap;

/**
 * The activity is its own TextWatcher; beforeTextChanged and onTextChanged are empty.
 */
public final class QQActivity extends BaseActivity implements
		TextWatcher {

	private EditText editText;
	private ImageView imageView;
	private TextView textView;
	private String mShareUrl;
	@Override
	public void afterTextChanged(Editable s) {
		mShareUrl.length();
		// Fixed URL allowance, leaving a 70-character budget
		int urlLen = 10;
		int totleLen = 80 - urlLen;
		// Example: 75 characters show "exceed" with 5 in red, 60 show "prompt" with 10 in black,
		// and exactly 70 clears the counter.
		if (s.length() > totleLen) {
			textView.setTextColor(Color.RED);
			textView.setText(getString(R.string.solmenex_text_exceed_message,
					s.length() - 70));
		} else if (s.length() < totleLen) {
			textView.setTextColor(Color.BLACK);
			textView.setText(getString(R.string.solmenex_text_prompt_message,
					70 - s.length()));
		} else {
			textView.setText("");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.solmenex_qq);
		imageView = findViewById(R.id.imageView);
		textView = findViewById(R.id.textView);
		editText = findViewById(R.id.editText);
		editText.addTextChangedListener(QQActivity.this);
		// This is read before the prefilled message is set, so any text-change callback from
		// setText already has the URL.
		mShareUrl = getIntent().getStringExtra("share_url");
		String shareMsg = getIntent().getStringExtra("share_message");
		if (shareMsg != null) {
			editText.setText(shareMsg);
		}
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

		// Only an empty message blocks sending; the counter is informational.
		if (TextUtils.isEmpty(editText.getText())) {
			ToastManager.makeToast(this,
					getString(R.string.solmenex_msg_emporty));
		} else {
			ShareSDK.initSDK(this,SolmeNex.getInstance().getShareSDK());
			String path = getIntent().getStringExtra("share_image_path");
			PlatformActionListener pl = new PlatformActionListener() {
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					// The screen closes first, and the success toast is then posted to the UI
					// thread with this activity as context.
					finish();
					qqShareToast(true);
				}

				public void onError(Platform platform, int action, Throwable t) {
					t.printStackTrace();
					qqShareToast(false);
				}

				// Cancel is ignored: no toast, and the screen stays open.
				public void onCancel(Platform platform, int action) {

				}
			};
			// Besides text and image, QZone parameters carry a title, a title link and a site name
			// with link.
			cn.sharesdk.tencent.qzone.QZone.ShareParams sp = new cn.sharesdk.tencent.qzone.QZone.ShareParams();
			sp.text = editText.getText().toString()+mShareUrl;
			sp.imagePath = path;
			sp.title = getIntent().getStringExtra("share_album_name");
			// The share URL serves twice: appended to the text and as the link behind the title.
			sp.titleUrl = mShareUrl;
			sp.siteUrl = "http://www.albumly.example/";
			sp.site = "Albumly";
			Platform qzone = ShareSDK.getPlatform(this, QZone.NAME);
			qzone.setPlatformActionListener(pl);
			qzone.share(sp);
		}
	}

	/**
	 * The flag chooses the success or error message, and the toast is posted to the UI thread.
	 */
	private void qqShareToast(final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastManager.makeToast(
						QQActivity.this,
						getString(flag ? R.string.solmenex_share_success
								: R.string.solmenex_share_error));
			}
		});
	}
}
