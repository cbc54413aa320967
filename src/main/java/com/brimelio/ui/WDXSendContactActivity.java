/*
 * Lets the user pick phone contacts and text them the album link. GetContactsTask reads every
 * phone row off the main thread and swaps them into mContacts, which ContactAdapter renders in the
 * same order. A list position is therefore also an index into mContacts. send maps the list's
 * checked positions back through mContacts to numbers and sends one SMS to each number, using the
 * same text for all of them.
 */
package com.brimelio.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solmenex.R;
import com.solmenex.SolmeNex;
import com.solmenex.bean.WXBUploadInfo;
import com.solmenex.ui.BaseActivity;
import com.solmenex.utils.ToastManager;

import java.util.ArrayList;

/**
 * Sends the album's share message and URL by SMS to the contacts ticked in the list of the phone's
 * contacts (one row per phone number).
 */
public class WDXSendContactActivity extends BaseActivity
{
	/** Pairs of name and number, in the list's order. */
	private ArrayList<String[]> mContacts = new ArrayList<String[]>();
	private ListView mListView;
	private ContactAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solmenex_send_contact);

		mListView = findViewById(R.id.contact_listview);
		mAdapter = new ContactAdapter();
		mListView.setAdapter(mAdapter);
		// The list is in multiple-choice mode and keeps the ticks; the row's box only shows them.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				((CheckBox)view.findViewById(R.id.contact_check)).setChecked(mListView.isItemChecked(position));
			}
		});

		findViewById(R.id.goback).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		findViewById(R.id.bottom_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});

		// Loading starts only after the adapter is attached. Until onPostExecute runs the list is
		// empty, so tapping send then finds no ticks and shows the dialog.
		new GetContactsTask().execute();
	}

	private void send()
	{
		ArrayList<String> numbers = new ArrayList<String>();
		// Keys are list positions, which index mContacts directly. An entry can hold false for a
		// row that was ticked and then unticked, so valueAt must be checked rather than just
		// counting the keys.
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < checked.size(); i++)
		{
			if (checked.valueAt(i))
			{
				// Index 1 is the number column. If two ticked rows share a number, that number
				// gets the message twice.
				numbers.add(mContacts.get(checked.keyAt(i))[1]);
			}
		}
		if (numbers.isEmpty())
		{
			new AlertDialog.Builder(this).setMessage(R.string.solmenex_dialog_no_select_friends)
					.setPositiveButton(R.string.solmenex_sure, null).show();
			return;
		}

		WXBUploadInfo info = SolmeNex.getInstance().getUploadInfo();
		String message = info.getShareMessage() + info.getShareUrl();
		SmsManager smsManager = SmsManager.getDefault();
		for (String number : numbers)
		{
			// Both report intents are null, so there is no sent or delivered callback. The toast
			// below appears whatever the outcome.
			smsManager.sendTextMessage(number, null, message, null, null);
		}
		ToastManager.makeToast(this, getString(R.string.solmenex_short_message_send_success));
		finish();
	}

	private class GetContactsTask extends AsyncTask<Void, Void, ArrayList<String[]>>
	{
		@Override
		protected ArrayList<String[]> doInBackground(Void... params)
		{
			ArrayList<String[]> contacts = new ArrayList<String[]>();
			// Phone rows are sorted by display name. A contact with two numbers yields two list
			// rows with the same name.
			Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					// Column order follows the projection, so 0 is the name and 1 is the number.
					contacts.add(new String[] { cursor.getString(0), cursor.getString(1) });
				}
				cursor.close();
			}
			return contacts;
		}

		@Override
		protected void onPostExecute(ArrayList<String[]> result)
		{
			// Replacing the list here on the main thread means the adapter never sees a
			// half-filled list.
			mContacts.clear();
			mContacts.addAll(result);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class ContactAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mContacts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mContacts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the id, which matches the position keys used by the
			// checked-item array.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.solmenex_contact_list_item, parent, false);
			}
			String[] contact = mContacts.get(position);
			((TextView)convertView.findViewById(R.id.name)).setText(contact[0]);
			((TextView)convertView.findViewById(R.id.phone)).setText(contact[1]);
			((CheckBox)convertView.findViewById(R.id.contact_check)).setChecked(mListView.isItemChecked(position));
			return convertView;
		}
	}
}
