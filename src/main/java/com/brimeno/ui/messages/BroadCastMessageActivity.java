/*
 * Lets the user pick broadcast recipients from a searchable contact list, with the picks held in
 * static lists on the adapter. Each change to the search box refilters the adapter, and Done
 * returns RESULT_OK to the caller.
 */
package com.brimeno.ui.messages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.wt.hiapp.R;

import java.util.ArrayList;

/**
 * Recipient picker of a broadcast: the phone's contacts, searchable, each with a checkbox. The
 * checked ones go to BroadcastMessageSelectionSearchAdapter's lists, which Broadcast_menu sends to.
 */
public class BroadCastMessageActivity extends Activity {
	private BroadcastMessageSelectionSearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both lists are created together, and only when absent, so picks from an earlier visit
		// are kept when the screen is opened again.
		if (BroadcastMessageSelectionSearchAdapter.checkedNumbers == null) {
			BroadcastMessageSelectionSearchAdapter.checkedNumbers = new ArrayList<String>();
			BroadcastMessageSelectionSearchAdapter.checkedNames = new ArrayList<String>();
		}
		setContentView(R.layout.broadcast_pick_recipients);
		adapter = new BroadcastMessageSelectionSearchAdapter(this);
		ListView list = (ListView) findViewById(R.id.broadcast_pick_list);
		list.setAdapter(adapter);
		list.setFastScrollEnabled(true);

		final EditText search = (EditText) findViewById(R.id.broadcast_pick_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString());
			}
		});
		// Runs an empty filter once so the list is filled before anything is typed.
		adapter.getFilter().filter("");

		findViewById(R.id.broadcast_pick_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, including when Done finishes the screen, so
		// BroadcastMenuListAdapter is notified whenever this screen leaves the foreground.
		BroadcastMenuListAdapter.refreshShown();
	}
}
