package com.brimeno.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;

import java.util.ArrayList;

/**
 * The members of the group "GroupName" (its Imps.GroupMembers rows) through GroupChatDeleteListAdapter, which reports
 * the participant count and the creator to the two handlers; the creator can remove members from here.
 */
public class GroupChatDeleteMember extends Activity {
	public static int TOTAL_NUMB_OF_PARTICIPANTS = 1, CREATED_BY = 2;
	public static Handler handleGroupInformation, handlerGroupCreated;
	private String mGroup;
	private ListView mList;
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			load();
		}
	};

	/** @return the stored subject of the group (room address) groupId, or null when it has none. */
	public static String getGroupSubject(String groupId, Context ctx) {
		Cursor c = ctx.getContentResolver().query(Imps.GroupSubject.CONTENT_URI,
				new String[] { Imps.GroupSubject.SUBJECT }, Imps.GroupSubject.GROUP_ID + "=?", new String[] { groupId },
				null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupchat_delete_member_screen);
		mGroup = getIntent().getStringExtra("GroupName");
		mList = (ListView) findViewById(R.id.delete_member_list);
		String subject = getGroupSubject(mGroup, this);
		((TextView) findViewById(R.id.delete_member_subject)).setText(subject != null ? subject : mGroup.split("@")[0]);
		final TextView count = (TextView) findViewById(R.id.delete_member_count);
		final TextView createdBy = (TextView) findViewById(R.id.delete_member_created_by);
		handleGroupInformation = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == TOTAL_NUMB_OF_PARTICIPANTS) {
					count.setText(getString(R.string.delete_member_count, msg.getData().getString("GroupParticipant")));
				}
			}
		};
		handlerGroupCreated = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String by = msg.getData().getString("MemberName", msg.getData().getString("MemberPhone"));
				if (msg.what == CREATED_BY && by != null) {
					createdBy.setText(getString(R.string.delete_member_created_by, by));
				}
			}
		};
		getContentResolver().registerContentObserver(Imps.GroupMembers.CONTENT_URI, true, mObserver);
		load();
	}

	private void load() {
		ArrayList<String> members = new ArrayList<String>();
		Cursor c = getContentResolver().query(Imps.GroupMembers.CONTENT_URI,
				new String[] { Imps.GroupMembers.USERNAME }, Imps.GroupMembers.GROUP_ID + "=?", new String[] { mGroup },
				Imps.GroupMembers.USERNAME);
		while (c.moveToNext()) {
			members.add(c.getString(0));
		}
		c.close();
		mList.setAdapter(new GroupChatDeleteListAdapter<String>(this, members));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
		handleGroupInformation = null;
		handlerGroupCreated = null;
	}
}
