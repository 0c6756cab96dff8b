/*
 * Lists a group's member numbers for deletion and reports group details back to
 * GroupChatDeleteMember. Each getView call looks up the member's caller info. It compares the
 * group name with the user's own number and with the member's formatted number to decide whether
 * to show the delete checkbox or an admin label. It then posts the participant count and creator
 * details to GroupChatDeleteMember's static handlers. Clicking an unchecked box records the number
 * and asks for confirmation. Yes posts a member-delete message to MessageActivity.groupHandler.
 */
package com.brimeno.ui.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.models.CallerInfo;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;

import java.util.ArrayList;

public class GroupChatDeleteListAdapter<T> extends ArrayAdapter<String> {

	/**
	 * Numbers whose box was clicked on; toggled by each row's listener, used to restore check
	 * state on redraw, and returned by getCheckedNumbers.
	 */
	ArrayList<String> checkedNumbers;
	Context mContext;
	ArrayList<String> arrayList;
	private Bundle bundle, bundleNoPart;
	CheckBox chkBoxDeleteMember;
	TextView tvGroupAdmin;
	String selectedGroupName;
	XmppConnection mConn;
	int NAME_KEY = 0;
	int NUMBER_KEY = 1;
	/**
	 * Static, so each new adapter overwrites it with the "username" preference; getView tests
	 * whether the group name contains it to treat the user as creator.
	 */
	public static String CELLNO = "";
	private String numbOfParticipant;
	PreferencesWrapper preferencesWrapper;
	

	public GroupChatDeleteListAdapter(Context mContext,
			ArrayList<String> values) {
		super(mContext, R.layout.groupchat_delete_recepients_list_item, values);
		this.mContext = mContext;
		this.arrayList = values;
		checkedNumbers = new ArrayList<String>();
		CELLNO = SipConfigManager.getPreferenceStringValue(mContext, "username");
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(
				R.layout.groupchat_delete_recepients_list_item, parent, false);
		// Replaced on each call, so the CREATED_BY message carries only what this row's branch put
		// in it.
		bundle = new Bundle();
		// The same list size is computed and posted for every row drawn.
		numbOfParticipant = String.valueOf(arrayList.size());
		
		CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, arrayList.get(position).replaceAll(" ", ""));
		setPhoto((ImageView) rowView.findViewById(R.id.quick_contact_photo), callerInfo);
		
		((TextView)rowView.findViewById(R.id.name)).setText(callerInfo.name);
		((TextView)rowView.findViewById(R.id.number)).setText(arrayList.get(position));
		
		tvGroupAdmin = (TextView) rowView.findViewById(R.id.tv_group_admin);
		chkBoxDeleteMember = (CheckBox) rowView.findViewById(R.id.cbBroadcastRecepientSelect);
		// mContext must be an Activity, or this cast throws ClassCastException.
		selectedGroupName = ((Activity) mContext).getIntent().getStringExtra("GroupName");
		// When the group name contains the user's own number, every row shows the delete checkbox
		// and the creator is reported as "You".
		if( selectedGroupName.contains(CELLNO) ){
			chkBoxDeleteMember.setVisibility(View.VISIBLE);
			bundle.putString("MemberName", "You");
		}else {
			// With no contact number, the list entry is formatted and a row whose formatted number
			// appears in the group name is marked admin with its checkbox hidden.
			if(callerInfo.phoneNumber == null) {
				String numberFormated = CallsUtils.FormatNumber(mContext,arrayList.get(position));
				if(selectedGroupName.contains(numberFormated)) {
					if(numberFormated != null) bundle.putString("MemberPhone", numberFormated);
					tvGroupAdmin.setVisibility(View.VISIBLE);
					chkBoxDeleteMember.setVisibility(View.GONE);
				}else if (selectedGroupName.contains(CallsUtils
						.FormatNumber(mContext,numberFormated))) {
					if (numberFormated != null)
						bundle.putString("MemberPhone", numberFormated);
					tvGroupAdmin.setVisibility(View.VISIBLE);
					chkBoxDeleteMember.setVisibility(View.GONE);						
				} else {
					chkBoxDeleteMember.setVisibility(View.GONE);					
				} 
			} else if (selectedGroupName.contains(CallsUtils
					.FormatNumber(mContext,callerInfo.phoneNumber))) {
				tvGroupAdmin.setVisibility(View.VISIBLE);
				chkBoxDeleteMember.setVisibility(View.GONE);
				if (callerInfo.name != null)
					bundle.putString("MemberName", callerInfo.name);
				else
					bundle.putString("MemberPhone", callerInfo.phoneNumber);
			} else {
				chkBoxDeleteMember.setVisibility(View.GONE);
			} 	
			
		}
		
		// Tells GroupChatDeleteMember the participant count; sent once per row drawn.
		Message msg = new Message();
		msg.what = GroupChatDeleteMember.TOTAL_NUMB_OF_PARTICIPANTS;
		bundleNoPart = new Bundle();
		bundleNoPart.putString("GroupParticipant", numbOfParticipant);
		msg.setData(bundleNoPart);
		if (GroupChatDeleteMember.handleGroupInformation != null) {
			try {
				GroupChatDeleteMember.handleGroupInformation.sendMessage(msg);
			} catch (Exception e) {
			}
		}
		
		// May carry an empty bundle when this row matched no creator test.
		Message msgCreator = new Message();
		msgCreator.setData(bundle);
		msgCreator.what = GroupChatDeleteMember.CREATED_BY;
		if (GroupChatDeleteMember.handlerGroupCreated != null) {
			try {
				GroupChatDeleteMember.handlerGroupCreated.sendMessage(msgCreator);
			} catch (Exception e) {
			}
		}
		
		chkBoxDeleteMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// First click adds the number and opens the dialog; a later click removes it.
				// Choosing No only closes the dialog, so the number stays checked.
				if (!checkedNumbers.contains(arrayList.get(position))) {
					checkedNumbers.add(arrayList.get(position));
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		 
					// set title
					alertDialogBuilder.setTitle("GroupMember Delete");
		 
					// set dialog message
					alertDialogBuilder
						.setMessage("Click yes to delete member")
						.setCancelable(false)
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// The member sent is the raw list entry, with the group name read
								// during getView.
								String groupMemberName = arrayList.get(position);
								
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("MemberName", groupMemberName);
								bundle.putString("GroupName", selectedGroupName);
								msg.setData(bundle);
								msg.what = MessageActivity.GROUP_MEMBER_DELETE;
								msg.arg1 = MessageActivity.MEMBER_DELETE;
								// When the handler is null the delete request is silently not
								// sent.
								if (MessageActivity.groupHandler != null) {
									try {
										MessageActivity.groupHandler.sendMessage(msg);
									} catch (Exception e) {
									
									}
								}
							}
						  })
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						});
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
		 
					// show it
					alertDialog.show();
				} else {
					// Removes by index so the entry equal to this row's number is dropped.
					checkedNumbers.remove(checkedNumbers.indexOf(arrayList.get(position)));
				}
			}
		});
		((CheckBox) rowView.findViewById(R.id.cbBroadcastRecepientSelect))
				.setChecked(checkedNumbers.contains(arrayList.get(position)));
		return rowView;
	}
	
	/**
	 * Loads the contact photo asynchronously, showing the holo-dark placeholder until it arrives.
	 */
	private void setPhoto(ImageView photoView, CallerInfo ci) {

		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext,
				photoView, ci, R.drawable.ic_contact_picture_holo_dark);
	}
	
	/**
	 * Returns the adapter's live list, so later clicks change what the caller holds.
	 */
	public ArrayList<String> getCheckedNumbers() {
		return checkedNumbers;
	}

	class Data {
		String name;
		String number;
	}

}
