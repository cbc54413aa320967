/*
 * Collects a feedback message plus a phone number and/or an email, checks them when submit is
 * tapped, and posts them in the background together with app, shop and device details. onClick
 * validates the input and disables the submit button, then submitFeedBack builds the form fields.
 * FeedBackAsyncTask sends those fields off the main thread and afterwards re-enables the button,
 * then either closes the screen or shows an error toast. A text watcher keeps a live character
 * counter next to the message box.
 */
package com.solmenex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solmenex.net.Download;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolmeNexFeedBackActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleTV;
	private TextView textCount;
	private Button topLeftBtn;
	private Button btn_submit;
	private EditText et;
	private EditText phoneEditText;
	private EditText mailEditText;
	private TextView name_tv;
	private TextView currVersion_tv;
	private TextView newestVersion_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_about_feedback);

		titleTV = findViewById(R.id.solmenex_title_textview);
		titleTV.setText(R.string.solmenex_feedback);
		topLeftBtn = findViewById(R.id.solmenex_left_button);
		topLeftBtn.setOnClickListener(this);
		topLeftBtn.setText(getString(R.string.solmenex_goback));
		btn_submit = findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		et = findViewById(R.id.feedback_content);
		textCount = findViewById(R.id.textedit_count);
		phoneEditText = findViewById(R.id.feedback_phone);
		mailEditText = findViewById(R.id.feedback_mail);

		// Updates the counter on every edit, reporting the current length against 70; for example,
		// 12 characters shows as 12/70.
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				textCount.setText(new StringBuilder().append(cs.length()).append("/70").toString());
			}

			public void beforeTextChanged(CharSequence cs, int start, int size, int tmpint) {
				/* nothing */
			}

			public void afterTextChanged(Editable edt) {
				/* nothing */
			}
		});
	}

	public void onClick(View v) {
		if (v.getId() == R.id.solmenex_left_button)
			SolmeNexFeedBackActivity.this.finish();
		else if (v.getId() == R.id.btn_submit) {
			String etText = et.getText().toString();
			String phoneText = phoneEditText.getText().toString();
			String mailText = mailEditText.getText().toString();
			// Checks run in order and stop at the first failure: empty message, then no contact
			// given, then an email without @. A message of only spaces is not equal to the empty
			// string, so it passes.
			if (etText.equals("")) {
				ToastManager.makeToast(SolmeNexFeedBackActivity.this, getResources().getString(R.string.solmenex_input_feedback_content));
				return;
			} else if (TextUtils.isEmpty(phoneText) && TextUtils.isEmpty(mailText)) {
				ToastManager.makeToast(SolmeNexFeedBackActivity.this, getResources().getString(R.string.solmenex_input_email_or_mobile));
				return;
			} else if (TextUtils.isEmpty(mailText) == false && mailText.contains("@") == false) {
				ToastManager.makeToast(SolmeNexFeedBackActivity.this, getResources().getString(R.string.solmenex_input_correct_email));
				return;
			} else {
				// Blocks repeat taps while the request is in flight; onPostExecute makes the
				// button clickable again whatever the outcome.
				btn_submit.setClickable(false);
				MobclickAgent.onEvent(SolmeNexFeedBackActivity.this, "submit_about_feedback");
				submitFeedBack(etText, phoneText, mailText);
			}
		}
	}

	/**
	 * 提交反馈信息到应用服务器
	 * 
	 * @param content
	 * @param phone
	 * @param mail
	 */
	public void submitFeedBack(String content, String phone, String mail) {
		String url = "https://app.albumservice.example/feedback/";
		Map<String, String> params = new HashMap<String, String>();
		// The phone field is always sent, even as an empty string, while the email field is left
		// out when blank.
		params.put("phone", phone);
		if (mail.length() > 0) {
			params.put("email", mail);
		}
		PackageInfo packInfo = null;
		// If this app's own package info cannot be read, the app field below is sent with only id
		// and name, without version code and version name.
		try {
			packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packInfo != null)
			params.put("app", String.format("{\"app_id\":\"%s\",\"app_name\":\"%s\",\"VersionCode\":\"%d\",\"VersionName\":\"%s\"}", SolmeNex.getInstance().getAppId(),SolmeNex.getInstance().getAppName(), packInfo.versionCode, packInfo.versionName));
		else 
			params.put("app", String.format("{\"app_id\":\"%s\",\"app_name\":\"%s\"}", SolmeNex.getInstance().getAppId(),SolmeNex.getInstance().getAppName()));

		params.put("content", content);
		// Unlike the other fields, shop id and shop name go through JSONObject.quote, which adds
		// the surrounding quotes and escapes special characters, so the format string has no
		// quotes of its own around them.
		params.put("shop", String.format("{\"shop_id\":%s,\"shop_name\":%s}", JSONObject.quote(SolmeNex.getInstance().getUploadInfo().getShopId()), JSONObject.quote(SolmeNex.getInstance().getUploadInfo().getShopName())));
		// Build.VERSION.SDK is the string form of the API level, so all three device values go out
		// as JSON strings.
		params.put("device", String.format("{\"model\":\"%s\",\"sdk\":\"%s\",\"release\":\"%s\"}", Build.MODEL, Build.VERSION.SDK, Build.VERSION.RELEASE));
		FeedBackAsyncTask asyncTask = new FeedBackAsyncTask(url, params);
		asyncTask.execute();
	}

	class FeedBackAsyncTask extends AsyncTask<Void, Void, JSONObject> {
		protected String url;
		protected Map<String, String> params;

		public FeedBackAsyncTask(String url, Map<String, String> params) {
			this.url = url;
			this.params = params;
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// Runs off the main thread; a response that is not valid JSON leaves object null,
			// which onPostExecute reports as a system error.
			String json = Download.getResponseForPost(url, params);
			JSONObject object = null;
			try {
				object = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			btn_submit.setClickable(true);
			if (result == null) {
				Toast.makeText(SolmeNexFeedBackActivity.this, getString(R.string.system_error), Toast.LENGTH_SHORT).show();
				return;
			}
			// A reply without a success key counts as success and closes the screen.
			if (result.optBoolean("success", true)) {
				SolmeNexFeedBackActivity.this.finish();
				Toast.makeText(SolmeNexFeedBackActivity.this, getResources().getString(R.string.solmenex_commit_success), Toast.LENGTH_SHORT).show();
			} else {
				try {
					// If a failed reply carries no error string, getString throws and the
					// exception is caught, so no message appears, though the button is already
					// clickable again.
					Toast.makeText(SolmeNexFeedBackActivity.this, result.getString("error"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
