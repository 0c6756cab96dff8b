/*
 * Screen for writing one message and sending it to every recipient checked in
 * BroadcastMessageSelectionSearchAdapter. onCreate sets up a custom action bar, the account
 * chooser and the recipient list, then binds to SipServiceOtt; onDestroy unbinds. The send button
 * passes the body to the bound service once per checked number, under the chosen account. The
 * action bar button instead opens MessageActivity on a new group conversation, and the contact
 * icon opens BroadCastMessageActivity to pick recipients.
 */
package com.brimeno.ui.messages;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.brimeno.api.ISipService;
import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipProfile;
import com.brimeno.service.SipServiceOtt;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.Log;
import com.brimeno.widgets.AccountChooserButton;
import com.wt.hiapp.R;

public class Broadcast_menu extends Activity {
	AccountChooserButton accountChooserbutton;
	EditText bodyInput;
	private ListView lvRecepients;
	private BroadcastMessageSelectionSearchAdapter selectionadapter;
	/**
	 * Non-null only from onServiceConnected until disconnect or onDestroy; sendMessage does
	 * nothing while it is null.
	 */
	private ISipService service;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serv) {
			service = ISipService.Stub.asInterface(serv);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any exception from unbindService is ignored, so destroying the screen never fails at
		// this step.
		try {
			unbindService(connection);
		} catch (Exception e) {
		}
		service = null;

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcast_menu);
		LayoutInflater inflater = (LayoutInflater) getActionBar().getThemedContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
				R.layout.broadcast_menu_titlebar, null);

		ActionBar actionBar = getActionBar();

		// The mask covers custom view, title and home, but only custom view is set. The title and
		// home icon are therefore hidden and only the inflated title bar shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,

		ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);

		actionBar.setCustomView(customActionBarView);

		Button send_button_actionbar = (Button) findViewById(R.id.send_button_actionbar);

		send_button_actionbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Broadcast_menu.this,
						MessageActivity.class);
				SipConfigManager.getPreferenceStringValue(Broadcast_menu.this, "username");
				// Each tap builds a new URI whose path is "g-" plus the current milliseconds, so
				// every tap opens a fresh group id under the immu scheme.
				intent.setData(new Uri.Builder().path("g-"
						+ System.currentTimeMillis())
						.authority("conference.messaging.example").scheme("immu")
						.build());
				startActivity(intent);
			}
		});

		ImageView back_iv = (ImageView) findViewById(R.id.back_iv);
		back_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}

		});

		accountChooserbutton = (AccountChooserButton) findViewById(R.id.broacast_accountChooserButton);

		accountChooserbutton.setShowExternals(false);

		lvRecepients = (ListView) findViewById(R.id.lvBroadcastMenu);
		lvRecepients.setAdapter(new BroadcastMenuListAdapter(this, 0));

		ImageView select_contact = (ImageView) findViewById(R.id.select_contact);
		select_contact.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent myintent = new Intent(getApplicationContext(),BroadCastMessageActivity.class);
				// Request code 1. onActivityResult only calls super, so the picked result is not
				// read here; sendMessage reads the static checked list instead.
				startActivityForResult(myintent, 1);
			
				
				
			}
			
		});
		Button send_broadcast_message = (Button) findViewById(R.id.Send_broadcast_message);
		send_broadcast_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The toast appears before anything is sent, even when sendMessage then returns
				// without sending because there is no service or account.
				Toast.makeText(getApplicationContext(), "sending message...",
						Toast.LENGTH_LONG).show();

				sendMessage();

			}

		});

		// The bind completes asynchronously. A send tapped before onServiceConnected runs finds
		// service null and sends nothing.
		bindService(new Intent(this, SipServiceOtt.class), connection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
}
	private void sendMessage() {
		if (service != null) {
			SipProfile acc = accountChooserbutton.getSelectedAccount();

			// Returns silently when no account is selected or the selection is invalid.
			if (acc == null || acc.id == SipProfile.INVALID_ID) {
				return;
			}
			// The first exception stops the remaining recipients, is logged once and shown.
			try {
				// The body is read again for each recipient. An empty body skips every recipient,
				// and each number goes through CallsUtils.FormatNumber before it is sent.
				for (int i = 0; i < BroadcastMessageSelectionSearchAdapter.checkedNumbers
						.size(); i++) {
					bodyInput = (EditText) findViewById(R.id.message_body_input);
					String textToSend = bodyInput.getText().toString();
					if (!TextUtils.isEmpty(textToSend)) {
						service.sendMessage(
								textToSend,
								CallsUtils
										.FormatNumber(
												this,
												BroadcastMessageSelectionSearchAdapter.checkedNumbers
														.get(i)),
								(int) acc.id);
					}
				}

			} catch (Exception e) {
				Log.e("Broadcast_sending", "Not able to send message");
				Toast.makeText(getApplicationContext(), "Not able to send message",
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
