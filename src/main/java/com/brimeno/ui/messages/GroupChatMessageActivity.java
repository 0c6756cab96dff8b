/*
 * Lets the user pick contacts for a group chat and returns the picks to the calling screen.
 * onCreate builds one GroupChat per contact cursor row, shows them through GroupChatListAdapter
 * and filters them by name as the user types in the send-to field. Done returns the checked
 * GroupChat list under "checked_list_items" with RESULT_OK. Back returns RESULT_CANCELED.
 * getOnNetNumbersList reads the same cursor but yields only the raw numbers.
 */
package com.brimeno.ui.messages;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brimeno.models.CallerInfo;
import com.brimeno.utils.contacts.ContactsSearchAdapterCustom;
import com.wt.hiapp.R;

import java.util.ArrayList;

public class GroupChatMessageActivity extends AppCompatActivity implements
		MessageFragment.OnQuitListener, View.OnClickListener {
	private GroupChatListAdapter<GroupChat> mAdapter;
	private ListView listView;
	protected ContactsSearchAdapterCustom contactsSearchAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupchat_list);
		setActionBar();

		// The adapter is built before the text listener is attached, since afterTextChanged reads
		// mAdapter.
		mAdapter = new GroupChatListAdapter<GroupChat>(this,
				getOnNetChatGroups());
		EditText editText = (EditText) findViewById(R.id.sendto);
		editText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Filtering runs in the background, so the refresh here redraws the old rows;
			// publishResults refreshes again once the matches arrive.
			public void afterTextChanged(Editable s) {
				if (GroupChatMessageActivity.this.mAdapter != null) {
					GroupChatMessageActivity.this.mAdapter.getFilter().filter(
							s.toString());
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		listView = (ListView) this.findViewById(R.id.lvContacts);
		// An empty query makes the displayed rows a copy of every contact group.
		mAdapter.getFilter().filter("");
		mAdapter.notifyDataSetChanged();
		listView.setAdapter(mAdapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button button = (Button) this.findViewById(R.id.done_button);
		button.setOnClickListener(this);

		ImageView imageView = (ImageView) this.findViewById(R.id.back_iv);
		imageView.setOnClickListener(this);

	}

	@SuppressLint("NewApi")
	public void setActionBar() {
		// Inflate custom action bar view
		LayoutInflater inflater = (LayoutInflater) getActionBar().getThemedContext()
		    .getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
		    R.layout.groupchat_titlebar, null);

		// Show custom action bar view and hide home and title
		
		ActionBar actionBar = getActionBar();
		// The second argument is a mask: within it the custom view is turned on, and home and
		// title are turned off.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
		    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
		    | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customActionBarView);
	}

	public void onQuit() {
	}

	public ArrayList<String> getOnNetNumbersList() {
		// Collects the number of every contact row as the cursor returns it, spaces included.
		Cursor c = GetContactsUtility.getContacts(this);

		int numberIndex = c.getColumnIndexOrThrow(Phone.NUMBER);

		String number;

		// Moving to -1 makes the first moveToNext land on row 0; an empty cursor gives an empty
		// list.
		c.moveToPosition(-1);
		ArrayList<String> al = new ArrayList<String>();
		while (c.moveToNext()) {
			number = c.getString(numberIndex);

			al.add(number);
		}
		c.close();
		return al;

	}

	/**
	 * Reads every cursor row into a GroupChat. Starting before row 0, each moveToNext lands on the
	 * row that is read, so rows 0, 1 and 2 are read in order.
	 */
	public ArrayList<GroupChat> getOnNetChatGroups() {
		Cursor c = GetContactsUtility.getContacts(this);

		int numberIndex = c.getColumnIndexOrThrow(Phone.NUMBER);

		String number;

		c.moveToPosition(-1);
		ArrayList<GroupChat> al = new ArrayList<GroupChat>();
		while (c.moveToNext()) {
			number = c.getString(numberIndex);
			// Spaces are stripped only for the lookup; the GroupChat keeps the cursor's number,
			// and a contact without a name gets an empty string.
			CallerInfo info = CallerInfo.getCallerInfoFromSipUri(this,
					number.replaceAll(" ", ""));
			String name = "";
			if (info.name != null) {
				name = info.name;
			}
			al.add(new GroupChat(name, number));
		}
		c.close();
		return al;

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_button:
			// The launching intent is reused as the result carrier; putParcelableArrayListExtra
			// requires GroupChat to be Parcelable.
			setResult(Activity.RESULT_OK, getIntent()
					.putParcelableArrayListExtra("checked_list_items",
							mAdapter.getCheckedNumbers()));
			finish();
			// The toast shows the checked count with a leading space.
			Toast.makeText(getApplicationContext(),
					" " + mAdapter.getCheckedNumbers().size(),
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.back_iv:
			// Back sets RESULT_CANCELED with no data attached.
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}

	}
}
