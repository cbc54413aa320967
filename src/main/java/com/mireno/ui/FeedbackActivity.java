/*
 * Feedback screen: the submit button trims the typed text, shows a toast when it is empty, and
 * otherwise appends the app name, version name, OS release and device model before passing it to
 * Utils.email.
 */
package com.mireno.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mireno.R;
import com.solmenex.utils.ToastManager;
import com.mireno.util.Utils;

public class FeedbackActivity extends BaseActivity {
	private EditText mContentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		Button goback = findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = findViewById(R.id.top_title);
		title.setText("意见反馈");
		
		Button right = findViewById(R.id.top_right_button);
		right.setText("提交");
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty.
				String content = mContentEdit.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					ToastManager.makeToast(FeedbackActivity.this, "请输入您的宝贵建议");
				} else {
					PackageManager packageManager = getPackageManager();
					PackageInfo packInfo = null;
					try {
						packInfo = packageManager.getPackageInfo(getPackageName(),0);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					StringBuilder sb = new StringBuilder(content);
					// Blank lines set the appended device details apart from the user's text.
					sb.append("\n\n\n");
					sb.append("名称：").append(getResources().getString(R.string.app_name)).append("\n");
					sb.append("版本：").append(packInfo.versionName).append("\n");
					sb.append("操作系统：").append(Build.VERSION.RELEASE).append("\n");
					sb.append("设备：").append(Build.MODEL).append("\n");
					
					Utils.email(FeedbackActivity.this, sb.toString());
				}
			}
		});
		// Looked up after the listeners are attached, which works because the field is read only
		// when the button is clicked.
		mContentEdit = findViewById(R.id.content);
	}

}
