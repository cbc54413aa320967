/*
 * Shows a share card page with a back button, the shared image decoded from the intent's path, and
 * the album name. It also shows a "BY" line with the shop name from SolmeNex's upload info. The
 * avatar comes from an intent path loaded asynchronously, or else from the upload info's local
 * avatar file.
 */
package com.solmenex.ui.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.image.ImageAsyncTask;
import com.solmenex.ui.BaseActivity;

public final class QcodeActivity extends BaseActivity{

	private ImageView imageView;
	private TextView mCustomName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_qcode);
		imageView = findViewById(R.id.imageView);
		TextView title = findViewById(R.id.top_title);
		title.setText(R.string.solmenex_qrcode_header_title);
		Button goback = findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		goback.setVisibility(View.VISIBLE);

		mCustomName = findViewById(R.id.custom_name);

		// The title is the shared album's; the shop name and avatar fallback come from SolmeNex's
		// upload info, which must already be set when this page opens.
		mCustomName.setText(getIntent().getStringExtra("share_album_name"));

		mPhotoStudio = findViewById(R.id.photostudio);

		// getUploadInfo() is dereferenced directly, so opening this page needs upload info
		// present.
		mPhotoStudio.setText("BY "+SolmeNex.getInstance().getUploadInfo().getShopName());

		String path = getIntent().getStringExtra("share_image_path");
		imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		ImageView avatar = findViewById(R.id.custom_avatar);
		String avatarPath = getIntent().getStringExtra("share_avatar_path");

		// An avatar path from the intent wins and is loaded through ImageAsyncTask with "avatars".
		// Otherwise the upload info's avatar is decoded from a local file. If neither is set, the
		// layout's default avatar stays.
		if(!TextUtils.isEmpty(avatarPath)) {
			ImageAsyncTask task = new ImageAsyncTask(this,avatar, "avatars");
			task.execute(avatarPath);
		}else if(!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getAvatar())) {
			Bitmap bitmap = BitmapFactory.decodeFile(SolmeNex.getInstance().getUploadInfo().getAvatar());
			avatar.setImageBitmap(bitmap);
		}
	}

	private TextView mType;

	/**
	 * Holds the "BY" shop-name line filled in onCreate.
	 */
	private TextView mPhotoStudio;
	
}
