/*
 * Shows the phone's contacts as a multi-choice list and sends the checked numbers to the message
 * screen as members to add. onCreate builds a GroupChatListAdapter from one contact query, in
 * which each number is looked up once for a display name. The group name comes from the launching
 * intent's "GroupName" extra. On tv_next the adapter's checked contacts and that group name go
 * into a Message posted to MessageActivity's static groupHandler, and the activity then finishes
 * with RESULT_OK.
 */
package com.brimeno.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.models.CallerInfo;
import com.brimeno.utils.contacts.ContactsSearchAdapterCustom;
import com.brimeno.widgets.AccountChooserButton;
import com.wt.hiapp.R;

import java.util.ArrayList;

public class GroupChatAddParticipant extends Activity implements
		View.OnClickListener {
	TextView groupNameTextCount, groupTitle;
	EditText bodyInput;
	AccountChooserButton accountChooserbutton;
	private GroupChatListAdapter<GroupChat> mAdapter;
	private ListView listView;
	public static final String CHECKED_LIST_ITEMS = "checked_list_items";
	/**
	 * Replaced in onActivityResult by the GroupChat list the picker returns under
	 * CHECKED_LIST_ITEMS.
	 */
	private ArrayList<GroupChat> checkeditemsArrayList = new ArrayList<GroupChat>();
	@SuppressWarnings("rawtypes")
	protected ContactsSearchAdapterCustom contactsSearchAdapter;
	private Context mContext;
	/**
	 * Holds the et_groupname text from onPause until onResume writes it back; before the first
	 * pause it is null, which onResume shows as "".
	 */
	private String roomName = null;
	private ListView lvRecepients;
	/**
	 * Sent as ROOM_NAME with the member-add message, so it names the group the members join.
	 */
	String selectedGroupName;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupchat_add_participant);
		mContext = this;
		selectedGroupName = getIntent().getStringExtra("GroupName");
		lvRecepients = (ListView) findViewById(R.id.lvBroadcastMenu);
		groupNameTextCount = (TextView) findViewById(R.id.tv_groupcount);
		((ImageView)findViewById(R.id.back_iv1)).setOnClickListener(this);
		mAdapter = new GroupChatListAdapter<GroupChat>(this,
				getOnNetChatGroups());
		listView = (ListView) findViewById(R.id.lvContacts);

		mAdapter.getFilter().filter("");
		mAdapter.notifyDataSetChanged();
		listView.setAdapter(mAdapter);
		listView.setItemsCanFocus(false);
		// The checked set read on tv_next comes from mAdapter.getCheckedContact(), not from the
		// ListView's own checked positions.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		((TextView) findViewById(R.id.tv_next)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_create_group))
				.setOnClickListener(this);
	}

	/* Contact number Arraylist */
	public ArrayList<String> getOnNetNumbersList() {
		// Reads the raw Phone.NUMBER of every contact row, spaces included; getColumnIndexOrThrow
		// throws IllegalArgumentException if the cursor lacks that column.
		Cursor cursor = GetContactsUtility.getContacts(GroupChatAddParticipant.this);
		int columindindex = cursor.getColumnIndexOrThrow(Phone.NUMBER);
		cursor.moveToPosition(-1);
		ArrayList<String> numberList = new ArrayList<String>();
		// Starting before row 0, each pass reads the row moveToNext lands on, so no row is skipped.
		while (cursor.moveToNext()) {
			String number = cursor.getString(columindindex);
			numberList.add(number);
		}
		cursor.close();
		return numberList;
	}

	/* Contact name and Number Arraylist */
	public ArrayList<GroupChat> getOnNetChatGroups() {
		Cursor cursor = GetContactsUtility.getContacts(GroupChatAddParticipant.this);
		int columindindex = cursor.getColumnIndexOrThrow(Phone.NUMBER);
		cursor.moveToPosition(-1);
		ArrayList<GroupChat> numberList = new ArrayList<GroupChat>();
		// Starting before row 0, each pass reads the row moveToNext lands on, so no row is skipped.
		while (cursor.moveToNext()) {
			String number = cursor.getString(columindindex);
			// Spaces are stripped only for the lookup, so "12 34" is looked up as "1234" but
			// stored in GroupChat as "12 34".
			CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, number.replaceAll(" ", ""));
			// Falls back to "" when the lookup finds no name, so no GroupChat is built with a null
			// name.
			String name ="";
			if(callerInfo.name!=null)
				name = callerInfo.name;
			numberList.add(new GroupChat(name,number));
		}
		cursor.close();
		return numberList;
	}

	@Override
	protected void onPause() {
		roomName = (((EditText) findViewById(R.id.et_groupname)).getText()
				.toString()) == null ? "" : ((EditText) findViewById(R.id.et_groupname))
				.getText().toString();
		super.onPause();
	}

	@Override
	protected void onResume() {
		((EditText) findViewById(R.id.et_groupname)).setText(roomName == null ? ""
				: roomName);
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Request code 1 here is the code onActivityResult checks for the picker's result.
		case R.id.select_contact:
			Intent i = new Intent(this, GroupChatMessageActivity.class);
			startActivityForResult(i, 1);
			break;

		case R.id.back_iv1:
			this.finish();
			break;

		
		// Closes the screen without posting a message or setting a result.
		case R.id.tv_create_group:
			finish();
			break;

		case R.id.tv_next:
			ArrayList<String> GroupMemberArray = mAdapter.getCheckedContact();

			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList(MessageActivity.ADD_GROUP_MEMBER_ARRAY,
					GroupMemberArray);
			bundle.putString(MessageActivity.ROOM_NAME, selectedGroupName);
			msg.setData(bundle);
			// what and arg1 together tell MessageActivity's handler that this message adds
			// members.
			msg.what = MessageActivity.GROUP_MEMBER_ADD;
			msg.arg1 = MessageActivity.MEMBER_ADD;
			// The handler is static and may be null; then nothing is sent, yet the screen still
			// returns RESULT_OK below.
			if (MessageActivity.groupHandler != null) {
				try {
					MessageActivity.groupHandler.sendMessage(msg);
				} catch (Exception e) {
			
				}
			}
			
			setResult(Activity.RESULT_OK, new Intent());
			finish();
			
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {

				checkeditemsArrayList = data.getExtras()
						.getParcelableArrayList(CHECKED_LIST_ITEMS);

				// A non-empty picker result fills the recipients list; an empty one only shows a
				// toast.
				if (checkeditemsArrayList.size() > 0)
					lvRecepients.setAdapter(new GroupChatListAdapter<GroupChat>(
							mContext, checkeditemsArrayList));
				else
					Toast.makeText(mContext, "something went wrong",
							Toast.LENGTH_SHORT).show();
			}
		}
	}
}
