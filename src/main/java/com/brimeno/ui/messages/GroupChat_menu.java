/*
 * Builds the group-chat creation screen, where the user names a group, picks members from the
 * phone contacts and then opens the chat. In onCreate the contact rows become a multi-select list
 * whose adapter the search field filters. The same method also wires a 25-character counter to the
 * name field and installs a static handler that shows the selected-member count. The name survives
 * pause and resume through roomName. Tapping next checks the input, stores the subject in a static
 * field and starts the message screen with the checked contacts, using the current time as the
 * room id.
 */
package com.brimeno.ui.messages;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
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

public class GroupChat_menu extends Activity implements
		OnClickListener {

	protected ContactsSearchAdapterCustom contactsSearchAdapter;
	/**
	 * Extra key under which the picker result carries its GroupChat list back to onActivityResult.
	 */
	public static final String CHECKED_LIST_ITEMS = "checked_list_items";
	private ListView listView;

	private Context mContext;
	private ListView lvRecepients;

	/**
	 * Group name text saved in onPause and written back into the field in onResume.
	 */
	private String roomName = null;
	/**
	 * Replaced by the parcelable list returned from the picker with request code 1.
	 */
	private ArrayList<GroupChat> checkeditemsArrayList = new ArrayList<GroupChat>();
	EditText groupName;
	TextView groupNameTextCount;
	TextView txtGroupSelect, txtNoOfParticipant;
	ArrayList<String> participant = new ArrayList<String>();
	/**
	 * Created in onCreate on the UI thread, so its messages are handled on that thread; only a
	 * message whose what equals Participant_selected changes the screen.
	 */
	public static Handler participantHandler;
	/**
	 * Message code that handleMessage matches before it reads the member count.
	 */
	public static int Participant_selected = 1;
	/**
	 * Set only when tv_next passes validation, just before the message screen starts.
	 */
	public static String roomNameSubject;
	AccountChooserButton accountChooserbutton;
	int numberOfSelectedParticipant;
	/**
	 * Assigned in onCreate from getOnNetChatGroups; the search watcher filters it and tv_next
	 * reads its checked contacts.
	 */
	private GroupChatListAdapter<String> mAdapter;
	AutoCompleteTextView etSearchParticipant;
	ImageView imgSearchParticipant;
	EditText bodyInput;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static handler would otherwise keep this finished screen reachable.
		participantHandler = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupchat_creategroup);

		mContext = this;
		lvRecepients = (ListView) findViewById(R.id.lvBroadcastMenu);

		groupName = (EditText) findViewById(R.id.et_groupname);

		groupNameTextCount = (TextView) findViewById(R.id.tv_groupcount);
		imgSearchParticipant = (ImageView) findViewById(R.id.img_search_participant);
		txtGroupSelect = (TextView) findViewById(R.id.txt_groupselect);
		txtNoOfParticipant = (TextView) findViewById(R.id.txt_numb_of_participants);
		etSearchParticipant = (AutoCompleteTextView) findViewById(R.id.et_search_participant_name);
		((ImageView) findViewById(R.id.back_iv1)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_create_group))
				.setOnClickListener(this);

		participantHandler = new Handler() {

			private Bundle bundle;

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Participant_selected) {
					bundle = msg.getData();
					numberOfSelectedParticipant = bundle.getInt("NoOfParticipant");
					// A bundle holding 4 under NoOfParticipant gives the label "4/30".
					String participants = numberOfSelectedParticipant+"/30";
					txtNoOfParticipant.setText(participants);
				}
			}

		};
		groupName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// characters left of the 25 allowed for a group name
				int len = s.length() >= 0 ? 25 - s.length() : 25;
				// A 10-character name shows "15".
				groupNameTextCount.setText("" + len);

				// The count turns red once 2 or fewer characters remain; 23 characters shows "2"
				// in red.
				if (s.length() >= 23) {
					groupNameTextCount.setTextColor(Color.RED);
				} else {

					groupNameTextCount.setTextColor(Color.BLACK);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		final InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);

		imgSearchParticipant.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The branch depends on the two labels rather than the search field: while both
				// are visible the search field takes their place and gets the keyboard, otherwise
				// the labels return and the keyboard is hidden.
				if (txtGroupSelect.getVisibility() == View.VISIBLE
						&& txtNoOfParticipant.getVisibility() == View.VISIBLE) {
					etSearchParticipant.setVisibility(View.VISIBLE);
					txtGroupSelect.setVisibility(View.GONE);
					txtNoOfParticipant.setVisibility(View.GONE);
					etSearchParticipant.requestFocus();
					imm.showSoftInput(etSearchParticipant,
							InputMethodManager.SHOW_IMPLICIT);
				} else {
					etSearchParticipant.setVisibility(View.GONE);
					txtGroupSelect.setVisibility(View.VISIBLE);
					txtNoOfParticipant.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(
							etSearchParticipant.getWindowToken(),
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}

		});
		etSearchParticipant.addTextChangedListener(new TextWatcher() {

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
				String text = s.toString();
				// Lower-cases the query before it reaches the adapter's filter; the adapter field
				// is set further down in onCreate, before the user can type.
				mAdapter.getFilter().filter(text.toLowerCase());
			}
		});
		// One list row per contact row, in cursor order.
		mAdapter = new GroupChatListAdapter<String>(this, getOnNetChatGroups());
		listView = (ListView) findViewById(R.id.lvContacts);
		listView.setAdapter(mAdapter);
		listView.setItemsCanFocus(false);
		// Lets several contacts stay checked at once; tv_next later reads these checks from the
		// adapter.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setTextFilterEnabled(true);

		// Hides the keyboard opened for the group name whenever the list is touched.
		listView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				((Activity) mContext).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				InputMethodManager imm = (InputMethodManager) getApplication()
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(groupName.getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so scrolling and checking rows
				// still work.
				return false;
			}
		});
		((TextView) findViewById(R.id.tv_next)).setOnClickListener(this);

	}

	/**
	 * Reads the phone numbers of the contacts.
	 * 
	 * @return a list with the contacts' numbers.
	 */
	public ArrayList<String> getOnNetNumbersList() {
		// Collects each contact's number as stored, with no name lookup, and closes the cursor
		// before returning.
		Cursor contacts = GetContactsUtility.getContacts(this);

		int numberColumn = contacts.getColumnIndexOrThrow(Phone.NUMBER);

		ArrayList<String> phones = new ArrayList<String>();
		contacts.moveToPosition(-1);
		// Same stepping as in getOnNetChatGroups: starting before row 0, each pass reads the row
		// moveToNext lands on.
		while (contacts.moveToNext()) {

			String number = contacts.getString(numberColumn);
			phones.add(number);

		}
		contacts.close();

		return phones;
	}

	/**
	 * Builds one GroupChat per contact row and closes the cursor afterwards. The name comes from
	 * CallerInfo, looked up with all spaces removed from the number, while the GroupChat keeps the
	 * number as stored.
	 */
	public ArrayList<GroupChat> getOnNetChatGroups() {
		Cursor contacts = GetContactsUtility.getContacts(this);

		int numberColumn = contacts.getColumnIndexOrThrow(Phone.NUMBER);

		ArrayList<GroupChat> phones = new ArrayList<GroupChat>();
		contacts.moveToPosition(-1);
		// Starting before row 0, each row is read once, in order: each pass reads the row
		// moveToNext lands on.
		while (contacts.moveToNext()) {

			String number = contacts.getString(numberColumn);
			CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext,
					number.replaceAll(" ", ""));
			// Stays empty when CallerInfo has no name for the number.
			String name = "";
			if (info.name != null) {
				name = info.name;
			}
			phones.add(new GroupChat(name, number));

		}
		contacts.close();

		return phones;
	}

	@Override
	protected void onPause() {


		// Stores the current field text so onResume can put it back.
		roomName = ((EditText) findViewById(R.id.et_groupname)).getText()
				.toString() == null ? "" : ((EditText) findViewById(R.id.et_groupname))
				.getText().toString();


		super.onPause();
	}

	/**
	 * The mask covers home, title and custom, while only DISPLAY_SHOW_CUSTOM is set, so the
	 * inflated title bar replaces the home icon and the title.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setActionBar() {
		LayoutInflater inflator = (LayoutInflater) getActionBar()
				.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflator.inflate(
				R.layout.groupmenu_menu_titlebar, null);

		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
						| ActionBar.DISPLAY_SHOW_CUSTOM);
		ab.setCustomView(customActionBarView);

	}

	/**
	 * On the first resume roomName is still null, so the field is set to "".
	 */
	@Override
	protected void onResume() {

		((EditText) findViewById(R.id.et_groupname)).setText(roomName == null ? ""
				: roomName);

		super.onResume();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.select_contact: {
			startActivityForResult(new Intent(GroupChat_menu.this,
					GroupChatMessageActivity.class), 1);
		}
			break;
		case R.id.back_iv1:

			finish();
			break;

		// Closes the screen the same way as the back icon.
		case R.id.tv_create_group:
			finish();
			break;
		case R.id.tv_next: {
			// Checks run in order: an empty name is reported first, and only then is an empty
			// selection reported.
			if (((EditText) findViewById(R.id.et_groupname)).getText().length() < 1) {
				Toast.makeText(mContext, "Please Enter the group name",
						Toast.LENGTH_SHORT).show();
			} else if (mAdapter.getCheckedNumbers().size() == 0) {
				Toast.makeText(mContext,
						"Atleast one member is required to start group chat",
						Toast.LENGTH_SHORT).show();
			} else {
				// Static so the next screen can read the subject; roomId below carries only the
				// timestamp.
				roomNameSubject = ((EditText) findViewById(R.id.et_groupname))
						.getText().toString();
				// the current time serves as the room id
				long extension = System.currentTimeMillis();
				// The same timestamp string serves as both arguments of getArguments and as
				// ROOM_NAME, so a group made at time 1700000000000 gets the id "1700000000000".
				String roomId = String.valueOf(extension);

				// Hands the checked contacts to MessageActivity, then finishes so that Back from
				// the chat does not return here.
				startActivity(new Intent(GroupChat_menu.this,
						MessageActivity.class)
						.putExtras(MessageFragment.getArguments(roomId, roomId))
						.putExtra(MessageActivity.IS_GROUPCHAT, true)
						.putExtra(MessageActivity.ROOM_NAME, roomId)
						.putStringArrayListExtra(
								MessageActivity.GROUP_CONTACT_LIST,
								mAdapter.getCheckedContact()));
				finish();
			}
		}
			break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the startActivityForResult call in the select_contact case.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				checkeditemsArrayList = data.getExtras().getParcelableArrayList(
						CHECKED_LIST_ITEMS);
				// A non-empty result replaces the recipients list's adapter; an empty one only
				// shows a toast and leaves the list as it was.
				if (checkeditemsArrayList.size() > 0) {
					lvRecepients.setAdapter(new GroupChatListAdapter<GroupChat>(
							mContext, checkeditemsArrayList));

				} else {
					Toast.makeText(mContext, "something went wrong",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
}
