/*
 * Collects the album name as step 3 of a flow, stores it as the SolmeNex title and opens
 * SetMusicActivity, passing its RESULT_OK result back and closing. The name field starts
 * unfocusable; a touch first focuses the hidden soft_up_edit field to raise the keyboard, and
 * handler hands focus back to the name field 500 ms after the finger lifts.
 */
package com.solmenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.bean.Music;
import com.solmenex.ui.BaseActivity;
import com.solmenex.ui.SetMusicActivity;
import com.solmenex.utils.Constants;
import com.solmenex.utils.ToastManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SetWXBNameActivity extends BaseActivity {

	private ArrayList<Music> mMusics = new ArrayList<Music>();

	private ListView mListView;
	private LinearLayout mSetMusicLayout;
	private LinearLayout mSelectMusicLayout;
	private TextView mBackgroundText;
	private TextView mMusicEdit;
	private EditText mNameEdit;
	private TextView mNameText;

	/**
	 * Any message makes the name field focusable in touch mode and focuses it;
	 * setFocusableInTouchMode(true) also restores the focusability removed on ACTION_DOWN.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mNameEdit.setFocusableInTouchMode(true);
			mNameEdit.requestFocus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_set_wxbname);
		initViews();

		// Assigned after initViews, which works because only the touch listener reads it, and that
		// cannot fire before onCreate returns.
		softEditText = findViewById(R.id.soft_up_edit);
	}

	private void initViews() {
		TextView stepNumber = findViewById(R.id.step_number);
		stepNumber.setText("3");
		TextView stepDesc = findViewById(R.id.step_desc);
		stepDesc.setText(R.string.solmenex_set_app_name);

		mNameEdit = findViewById(R.id.name_edit);
		// Kept unfocusable so the first touch goes to the keyboard hand-off below instead of
		// focusing this field.
		mNameEdit.setFocusableInTouchMode(false);
		mNameEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mNameEdit.setFocusable(false);
					softEditText.setFocusable(true);
					softEditText.requestFocus();
					InputMethodManager imm = (InputMethodManager) softEditText
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(softEditText,
							InputMethodManager.SHOW_IMPLICIT);
					break;
				case MotionEvent.ACTION_UP:
					// give focus back to the name field once the keyboard is up
					handler.sendEmptyMessageDelayed(1, 500);
					break;
				}
				// Returning false lets the EditText still process the touch itself.
				return false;
			}
		});

		mNameEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		RelativeLayout previousLayout = findViewById(R.id.previous_layout);
		RelativeLayout nextLayout = findViewById(R.id.next_layout);
		previousLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name is trimmed before checking, so an entry of only spaces counts as empty.
				String name = mNameEdit.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					ToastManager.makeToast(
							SetWXBNameActivity.this,
							getResources().getString(
									R.string.solmenex_input_valbum_name));
				} else if (!limitString(name)) {
					ToastManager.makeToast(
							SetWXBNameActivity.this,
							getResources().getString(
									R.string.solmenex_valbum_name_tips));
				} else {
					SolmeNex.getInstance().setTitle(name);
					Intent intent = new Intent(SetWXBNameActivity.this,
							SetMusicActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_SETMUSIC);
				}
			}
		});

		ImageView avatar = findViewById(R.id.avatar);
		// An in-memory avatar wins; otherwise the stored file path is decoded, and with neither
		// the view keeps its layout image.
		if (SolmeNex.getInstance().getAvatarBitmap() != null) {
			avatar.setImageBitmap(SolmeNex.getInstance().getAvatarBitmap());
		} else {
			if (!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo()
					.getAvatar())) {
				Bitmap bitmap = BitmapFactory.decodeFile(SolmeNex
						.getInstance().getUploadInfo().getAvatar());
				avatar.setImageBitmap(bitmap);
			}
		}

		mNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Accepts one or more ASCII letters, digits, underscores or characters from U+4E00 to U+9FA5;
	 * "trip_2" passes, while "trip 2" fails on the space.
	 */
	public static boolean limitString(String name) {
		return Pattern.compile("^[A-Za-z0-9_\u4e00-\u9fa5]+$").matcher(name).matches();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the music step is forwarded, with its data, and closes this screen;
		// any other result leaves the user here to edit the name.
		if (resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}

	private EditText softEditText;
}
