/*
 * Runs the step that names the item being built: it checks the typed name against the keepwords
 * resource array, stores an accepted name in SolmeNex, then opens the next step for a result.
 * Touches on the name field first move focus to the soft_up_edit field to raise the keyboard. Half
 * a second later the handler gives focus back to the name field. A RESULT_OK from a later step is
 * passed back and closes this screen.
 */
package com.brimelio.ui;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

public class SetWDXNameActivity extends BaseActivity
{
	private EditText mNameEdit, softEditText;
	
	private String[] mKeepWords;
	
	/**
	 * Every message, whatever its what, makes the name field touch-focusable again and focuses it.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mNameEdit.setFocusableInTouchMode(true);
			mNameEdit.requestFocus();
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_set_wxbname);

		mKeepWords = getResources().getStringArray(R.array.keepwords);
		initViews();
		// Assigned after initViews, but the touch listener reads this field only when a touch
		// arrives, so it is set by then.
		softEditText = findViewById(R.id.soft_up_edit);
	}

	private void initViews()
	{
		((TextView)findViewById(R.id.step_number)).setText("4");
		((TextView)findViewById(R.id.step_desc)).setText("设置微动像App名称");
		
		mNameEdit = findViewById(R.id.name_edit);
		// Starts without touch focus, so the first touch goes through the listener below rather
		// than focusing the field straight away.
		mNameEdit.setFocusableInTouchMode(false);
		mNameEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:{
						{//弹出软键盘
							mNameEdit.setFocusable(false);
							softEditText.setFocusable(true);
							softEditText.requestFocus();
							
							InputMethodManager inputManager =
									(InputMethodManager)softEditText.getContext().getSystemService(
											Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(softEditText, 1);
						}
						break;
					}
					case MotionEvent.ACTION_UP:{
						// The 500 ms delay lets the keyboard open on the other field before focus
						// moves back to the name field.
						handler.sendEmptyMessageDelayed(1, 500);
						break;
					}
				}
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});
		mNameEdit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		RelativeLayout previousLayout = findViewById(R.id.previous_layout);
		RelativeLayout nextLayout = findViewById(R.id.next_layout);
		
		previousLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		nextLayout.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The name is trimmed, so input made only of spaces counts as empty.
				String name = mNameEdit.getText().toString().trim();
				if(TextUtils.isEmpty(name))
				{
					ToastManager.makeToast(SetWDXNameActivity.this, "请输入微相本名称");
				}
				else
				{
					String keepWord = findKeepWord(name);
					if(!TextUtils.isEmpty(keepWord))
					{
						ToastManager.makeToast(SetWDXNameActivity.this, "微相本名称不得包含敏感词\""+keepWord+"\"");
					}
					else
					{
						// The title is stored before moving on, so the next step and the build
						// read it from SolmeNex.
						SolmeNex.getInstance().setTitle(name);
						
						Intent intent = new Intent(SetWDXNameActivity.this, WDXSetMobileActivity.class);
						// Request code 12 is not checked in onActivityResult; any RESULT_OK that
						// comes back closes this screen.
						startActivityForResult(intent, 12);
					}
				}
			}
		});
		
		ImageView avatar = findViewById(R.id.avatar);
		if (SolmeNex.getInstance().getAvatarBitmap() != null)
		{
			avatar.setImageBitmap(SolmeNex.getInstance().getAvatarBitmap());
		}
		else if (!TextUtils.isEmpty(SolmeNex.getInstance().getUploadInfo().getAvatar()))
		{
			avatar.setImageBitmap(BitmapFactory.decodeFile(SolmeNex.getInstance().getUploadInfo().getAvatar()));
		}
		
		mNameEdit.setHint("微动像名称");
		
		mNameEdit.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		((TextView)findViewById(R.id.build_type_tips)).setText("制作微动像");
	}
	
	/**
	 * Returns the first array entry, in array order, that occurs anywhere in the name, or null
	 * when none does or the array is empty. Example: entries {"ab", "cd"} and name "xcdab" give
	 * "ab", because "ab" is tested first.
	 */
	private String findKeepWord(String name)
	{
		if(mKeepWords == null || mKeepWords.length == 0)
		{
			return null;
		}
		
		for(String word: mKeepWords)
		{
			if(name.contains(word))
			{
				return word;
			}
		}
		
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Relays RESULT_OK with its data so this step closes along with the later one.
		if(resultCode == RESULT_OK)
		{
			setResult(resultCode, data);
			finish();
		}
	}

	

}
