/*
 * Lets the user edit a message, previews an image from a path passed in the intent, and posts the
 * text with a share URL appended to Sina Weibo. While the user types, afterTextChanged counts
 * characters left against a 140-character budget that the URL shares. Send runs shareSdk, which
 * refuses empty text and hands the image path and text to the SinaWeibo singleton. It then calls
 * authorizeAndShare, showing a toast on success or error.
 */
package com.solmenex.ui.share;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sharewxb.SinaWeibo;
import com.sharewxb.SinaWeibo.PlatformActionListener;
import com.solmenex.R;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

public final class WeiboActivity extends BaseActivity implements TextWatcher {

	private EditText editText;
	
	private String mShareUrl;
	
	private TextView textView;
	
	private ImageView imageView;
	
	@Override
	public void afterTextChanged(Editable s) {
		// The URL's length comes out of the budget: a 20-character URL leaves 120, so a
		// 125-character message shows an overflow of 5 in red.
		int totleLen = 140-mShareUrl.length();
		if(s.length() > totleLen){
			textView.setTextColor(Color.RED);
			textView.setText(getString(R.string.solmenex_text_exceed_message, s.length()-totleLen));
		}else if(s.length() < totleLen){
			textView.setTextColor(Color.BLACK);
			textView.setText(getString(R.string.solmenex_text_prompt_message, totleLen-s.length()));
		}else{
			// At exactly the budget the label is cleared and keeps its last colour.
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
		// Full width but content height, so the screen sits as a panel rather than filling the
		// display.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.solmenex_weibo);
		
		textView = findViewById(R.id.textView);
		editText = findViewById(R.id.editText);
		editText.addTextChangedListener(this);
		// Must be read before setText below, because that call fires afterTextChanged, which uses
		// mShareUrl's length.
		mShareUrl = getIntent().getStringExtra(Constants.EXTRA_SHARE_URL);
		String message = getIntent().getStringExtra(Constants.EXTRA_SHARE_MESSAGE);
		if(message != null){
			editText.setText(message);
		}
		Button sendBtn = findViewById(R.id.btn_send);
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSdk();
			}
		});
		
		Button cancelBtn = findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final String path = getIntent().getStringExtra(Constants.EXTRA_SHARE_IMAGE_PATH);
		imageView = findViewById(R.id.imageView);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(BitmapFactory.decodeFile(path));
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private void shareSdk(){
		if(TextUtils.isEmpty(editText.getText())){
			ToastManager.makeToast(this, getString(R.string.solmenex_msg_emporty));
		}else{
			final String path = getIntent().getStringExtra(Constants.EXTRA_SHARE_IMAGE_PATH);
			// Image path and text must be set on the singleton before authorizeAndShare; the URL
			// is appended directly, with no separator.
			SinaWeibo.getInstance(WeiboActivity.this).setImagePath(path);
			SinaWeibo.getInstance(WeiboActivity.this).setText(editText.getText().toString()+mShareUrl);
			SinaWeibo.getInstance(WeiboActivity.this).authorizeAndShare(new PlatformActionListener() {
				@Override
				public void onError() {
					weiboShareToast(false);
				}

				@Override
				public void onComplete() {
					// Only success closes the screen; after an error the user can retry, and
					// cancelling does nothing.
					weiboShareToast(true);
					finish();
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void weiboShareToast(boolean success){
		ToastManager.makeToast(this, getString(success ? R.string.solmenex_share_success : R.string.solmenex_share_error));
	}
}
