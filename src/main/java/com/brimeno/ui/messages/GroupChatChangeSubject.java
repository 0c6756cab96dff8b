/*
 * Lets the user rename a group chat's subject. The room address is built from the "GroupName"
 * extra, and the IImConnection is taken from ImApp for provider 1, or created for provider 1 and
 * account 1 when none exists. OK sends the subject to the server, then writes it to the local
 * database, then finishes; Cancel and Back finish with no change. A counter shows how many of 25
 * characters remain and turns red near the limit.
 */
package com.brimeno.ui.messages;

import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.ui.SipHome;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.IImConnection;
import info.briletia.otr.app.im.app.ImApp;

public class GroupChatChangeSubject extends AppCompatActivity {
	private String groupSubject, originalGroupName;
	IImConnection mConn;
	/**
	 * Both ids are fixed at 1 and used for getConnection and createConnection.
	 */
	private long accountId = 1, providerId = 1;
	EditText eTxtChangeSubject;
	Button btnOk, btnCancel;
	ImageView btnBack;
	TextView groupNameTextCount;
	private String newSubject = null;
	private String roomAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_change_subject);
		SipHome.statusbarColorChange(this);
		eTxtChangeSubject = (EditText) findViewById(R.id.etxt_group_subject);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnBack = (ImageView) findViewById(R.id.imgbtn_back);
		groupNameTextCount = (TextView) findViewById(R.id.tv_groupcount_change_subject);
		mConn = ((ImApp) getApplication())
				.getConnection(providerId);
		originalGroupName = getIntent().getStringExtra("GroupName");
		// A bare name gets the conference domain suffix appended, so "team" becomes "team" plus
		// that suffix; a name already holding "@" is used as the room address unchanged.
		if(!originalGroupName.contains("@")){
			roomAddress = originalGroupName +"@conference.chatserver.example";
		} else {
			// already a full room address
			roomAddress = originalGroupName;
		}
		Log.e("original Group name is ", "" +roomAddress);
		// If creation throws, the error is logged and mConn stays null, which the OK handler
		// reports with a failure toast.
		if (mConn == null) {
			try {
				mConn = ((ImApp) getApplication()).createConnection(providerId,
						accountId);
			} catch (RemoteException e) {
				Log.e("GB.ImApp", "error creating connection", e);
			}
		}

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newSubject = eTxtChangeSubject.getText().toString();
				// Both the new subject and the group name must be non-empty; a subject of only
				// spaces counts as non-empty.
				if (!newSubject.isEmpty() && !originalGroupName.isEmpty()) {

					try {
						if (mConn == null) {
							Toast.makeText(getApplicationContext(),
									"Group subject change fail. Please check your internet connectivity",
									Toast.LENGTH_SHORT).show();
						} else {
							// The local database is updated only after the server call returns; a
							// RemoteException leaves both the database and the screen as they
							// were, and says the change failed.
							mConn.setGroupSubject(roomAddress, newSubject);
							GetContactsUtility.changeSubjectInDb(getApplicationContext(), roomAddress, newSubject);
							finish();
						}

					} catch (RemoteException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(),
								"Group subject change fail. Please check your internet connectivity",
								Toast.LENGTH_SHORT).show();
					}

				} else
					Toast.makeText(getApplicationContext(),
							"Please enter group subject", Toast.LENGTH_SHORT)
							.show();
			}
		});

		// Closes without touching the server or the database.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		eTxtChangeSubject.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Length is never negative, so this shows 25 minus the length: 20 characters show
				// 5, 30 show -5.
				groupNameTextCount.setText(String
						.valueOf((s.length() >= 0) ? (25 - s.length()) : 25));

				// Turns red from 23 characters, that is when 2 or fewer remain.
				if (s.length() >= 23)
					groupNameTextCount.setTextColor(Color.RED);
				else
					groupNameTextCount.setTextColor(Color.BLACK);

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
}
