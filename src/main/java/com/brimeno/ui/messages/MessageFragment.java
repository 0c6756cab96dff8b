/*
 * Shows one conversation's messages oldest first and sends what the user types. mRemote, from the
 * fragment arguments, keys every step: reload finds the contact row with that user name, uses its
 * _ID as the thread id to query messages, and clears its unread marker. While resumed, a content
 * observer calls reload on any message change. Sending runs through MessageActivity.runJob. A long
 * press copies a message's text.
 */
package com.brimeno.ui.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.utils.SmileyParser;
import com.brimeno.utils.clipboard.ClipboardWrapper;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.IImConnection;
import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;
import info.briletia.otr.app.im.provider.ottapp.Imps;

/**
 * The messages of one conversation (Imps.Messages of the Imps.Contacts row of the remote user name or room address),
 * kept current and marked read while shown; typed text is sent over XMPP, and a message's text can be copied.
 */
public class MessageFragment extends Fragment {
	public static final String ARG_FROM = "from";
	private String mRemote;
	private SimpleCursorAdapter mAdapter;
	/**
	 * The Handler is built on the thread that creates the fragment, so onChange and reload run
	 * there and can touch the adapter.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			reload();
		}
	};

	public interface OnQuitListener {
		void onQuit();
	}

	/** The arguments of a conversation with from (a number or a room address); callers pass the same full form. */
	public static Bundle getArguments(String from, String fullFrom) {
		Bundle b = new Bundle();
		b.putString(ARG_FROM, from);
		return b;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_chat_fragment, container, false);
		mRemote = getArguments().getString(ARG_FROM);
		// Must run before the first bind, because the binder calls SmileyParser.getInstance(),
		// which is null until init.
		SmileyParser.init(getActivity());
		// Starts without a cursor; reload supplies one. The binder sees only BODY (text1) and
		// NICKNAME (text2).
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
				new String[] { Imps.Messages.BODY, Imps.Messages.NICKNAME },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View v, Cursor c, int column) {
				if (c.getColumnName(column).equals(Imps.Messages.BODY)) {
					((TextView) v).setText(SmileyParser.getInstance().addSmileySpans(c.getString(column)));
				} else { // the sender (none for the other side of a one-to-one chat) and the time
					// Outgoing rows show the localised "you" string instead of NICKNAME. TYPE and
					// DATE are read from the same row, so the message query must return them.
					boolean out = c.getInt(c.getColumnIndex(Imps.Messages.TYPE)) == XmppConnection.MESSAGE_TYPE_OUTGOING;
					String sender = out ? getString(R.string.message_you) : c.getString(column);
					// A null sender leaves only the time; otherwise nickname N gives "N", two
					// spaces, then the time.
					String time = DateUtils.formatDateTime(getActivity(),
							c.getLong(c.getColumnIndex(Imps.Messages.DATE)), DateUtils.FORMAT_SHOW_TIME);
					((TextView) v).setText(sender == null ? time : sender + "  " + time);
				}
				// True tells SimpleCursorAdapter the text is already set, so its default binding
				// is skipped.
				return true;
			}
		});
		ListView list = (ListView) view.findViewById(R.id.message_list);
		list.setAdapter(mAdapter);
		registerForContextMenu(list);
		final EditText input = (EditText) view.findViewById(R.id.message_text_input);
		view.findViewById(R.id.message_send_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Whitespace-only input counts as empty and sends nothing.
				final String text = input.getText().toString().trim();
				if (text.isEmpty()) {
					return;
				}
				input.setText("");
				MessageActivity.runJob(getActivity(), new MessageActivity.ConnectionJob() {
					public void run(IImConnection conn) throws RemoteException {
						// Room addresses contain '@' and go out as group messages; anything else
						// is sent as a one-to-one chat message.
						if (mRemote.contains("@")) {
							conn.sendGroupMessage(mRemote, text);
						} else {
							conn.sendChatMessage(mRemote, text);
						}
					}
				});
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With descendants watched, any message change triggers a reload. Reloading here also
		// refreshes the list after it was hidden.
		getActivity().getContentResolver().registerContentObserver(Imps.Messages.CONTENT_URI, true, mObserver);
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor closes the current cursor, releasing it with the view.
		mAdapter.changeCursor(null);
	}

	/** Shows the conversation's messages and marks it read. */
	private void reload() {
		String[] remote = { mRemote };
		ContentResolver cr = getActivity().getContentResolver();
		// Stays -1 when no contact has this user name; the message query then uses thread id -1.
		long threadId = -1;
		Cursor contact = cr.query(Imps.Contacts.CONTENT_URI, new String[] { Imps._ID }, Imps.Contacts.USERNAME + "=?",
				remote, null);
		if (contact.moveToFirst()) {
			threadId = contact.getLong(0);
		}
		contact.close();
		ContentValues read = new ContentValues();
		// Clearing LAST_UNREAD_MESSAGE on each reload marks the conversation read, including
		// messages that arrive while it is shown.
		read.put(Imps.Contacts.LAST_UNREAD_MESSAGE, "");
		cr.update(Imps.Contacts.CONTENT_URI, read, Imps.Contacts.USERNAME + "=?", remote);
		// changeCursor closes the previous cursor, so repeated reloads leave no open cursors
		// behind.
		mAdapter.changeCursor(cr.query(Imps.Messages.getContentUriByThreadId(threadId), null, null, null,
				Imps.Messages.DATE + " ASC"));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(R.string.message_copy);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The list position equals the cursor row, so getItem returns the adapter's cursor moved
		// to that message.
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		Cursor c = (Cursor) mAdapter.getItem(position);
		ClipboardWrapper.getInstance(getActivity()).setText("message",
				c.getString(c.getColumnIndex(Imps.Messages.BODY)));
		return true;
	}
}
