/*
 * Shows a list of GroupChat entries, each with a contact photo, a name, a number and a checkbox,
 * and keeps the checked entries in checkedNumbers. Each checkbox click adds or removes the row's
 * entry and sends the new total to GroupChat_menu.participantHandler as "NoOfParticipant".
 * CustomFilter matches the query against names in arrayList, the full list. publishResults swaps
 * the result into mObjects, which getCount and getView read, so the rows follow the latest filter
 * while the checked set survives it.
 */
package com.brimeno.ui.messages;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.models.CallerInfo;
import com.brimeno.utils.ContactsAsyncHelper;
import com.wt.hiapp.R;

import java.util.ArrayList;
import java.util.List;

public class GroupChatListAdapter<T> extends ArrayAdapter<GroupChat> {
	Context mContext;
	private Filter mFilter;
	/**
	 * arrayList is the full list every filter pass reads; mObjects is what is displayed and is
	 * replaced by each filter result. Both start as the constructor's list.
	 */
	ArrayList<GroupChat> arrayList;
	private List<GroupChat> mObjects;
	/**
	 * Checked entries are kept as objects, not positions, so they survive filtering; contains and
	 * indexOf compare them with GroupChat equals.
	 */
	ArrayList<GroupChat> checkedNumbers;
	Message msg;
	private Bundle bundle;
	int numberOfParticipants;
	int NAME_KEY = 0, NUMBER_KEY = 1;

	public GroupChatListAdapter(Context context, ArrayList<GroupChat> values) {
		super(context, R.layout.groupchat_select_recepients_list_item, values);
		this.mContext = context;
		this.arrayList = values;
		this.mObjects = values;
		this.checkedNumbers = new ArrayList<GroupChat>();

	}

	@Override
	public int getCount() {
		if (mObjects == null)
			mObjects = new ArrayList<GroupChat>();
		// The count comes from mObjects, not from the list handed to super, so the number of rows
		// follows the current filter.
		return mObjects != null ? mObjects.size() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so the checkbox state
		// is set again from checkedNumbers at the end.
		View rowView = inflater.inflate(R.layout.groupchat_select_recepients_list_item, parent,
				false);
		bundle = new Bundle();
		// Spaces are removed from the number only for the contact lookup; the row text shows the
		// number as stored.
		CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext, mObjects
				.get(position).getNumber().replaceAll(" ", ""));
		setPhoto(
				(ImageView) rowView.findViewById(R.id.quick_contact_photo),
				info);

		TextView textView = (TextView) rowView.findViewById(R.id.name);
		textView.setText(mObjects.get(position).getName());

		TextView textView1 = (TextView) rowView.findViewById(R.id.number);
		textView1.setText(mObjects.get(position).getNumber());
		// msg and bundle are fields, so a click handler uses whichever pair getView built most
		// recently and overwrites its NoOfParticipant value before sending.
		msg = new Message();
		msg.what = GroupChat_menu.Participant_selected;

		CheckBox cb = (CheckBox) rowView
				.findViewById(R.id.cbBroadcastRecepientSelect);
		cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A click toggles membership and always reports the new total: checking two rows
				// sends 1 then 2, and unchecking one of them sends 1.
				if (!checkedNumbers.contains(mObjects.get(position))) {
					checkedNumbers.add(mObjects.get(position));
					numberOfParticipants = checkedNumbers.size();
					bundle.putInt("NoOfParticipant", numberOfParticipants);
					msg.setData(bundle);
					if (GroupChat_menu.participantHandler != null) {
						try {
							// dispatchMessage runs the handler's handleMessage at once on the
							// calling thread instead of queueing the message.
							GroupChat_menu.participantHandler
									.dispatchMessage(msg);
						} catch (Exception e) {
						}
					}
				} else {
					checkedNumbers.remove(checkedNumbers
							.indexOf(mObjects.get(position)));
					numberOfParticipants = checkedNumbers.size();
					bundle.putInt("NoOfParticipant", numberOfParticipants);
					msg.setData(bundle);
					if (GroupChat_menu.participantHandler != null) {
						try {
							GroupChat_menu.participantHandler
									.dispatchMessage(msg);
						} catch (Exception e) {
						}
					}

				}
			}
		});

		CheckBox cb1 = (CheckBox) rowView
				.findViewById(R.id.cbBroadcastRecepientSelect);
		// cb1 is the same checkbox as cb; setChecked does not fire the click listener, so
		// restoring the state sends no message.
		cb1.setChecked(checkedNumbers.contains(mObjects.get(position)));
		return rowView;
	}

	private void setPhoto(ImageView imageView, CallerInfo ci) {
		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext,
				imageView, ci, R.drawable.ic_contact_picture_holo_dark);
	}

	public ArrayList<GroupChat> getCheckedNumbers() {
		return checkedNumbers;
	}

	/**
	 * Returns the numbers of the checked entries in the order they were checked, or an empty list
	 * when none are checked.
	 */
	public ArrayList<String> getCheckedContact() {
		ArrayList<String> contact = new ArrayList<String>();
		if (checkedNumbers != null)
			for (GroupChat data : checkedNumbers) {
				contact.add(data.getNumber());
			}
		return contact;
	}

	@Override
	public Filter getFilter() {
		// The filter is created on first use and reused for every later query.
		if (mFilter == null) {
			mFilter = new CustomFilter();
		}
		return mFilter;
	}

	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			/** Validation Check for Filter String **/

			if (constraint == null || constraint.length() == 0) {
				// A null or empty query yields a copy of the full list, so later changes to the
				// shown rows never touch arrayList.
				ArrayList<GroupChat> list = new ArrayList<GroupChat>(arrayList);
				results.values = list;
				results.count = list.size();
			} else {
				int numberSize = arrayList.size();
				ArrayList<GroupChat> filteredItemList = new ArrayList<GroupChat>();
				GroupChat item;
				String filterData;
				// Matching is a case-insensitive substring test on names only: the query "ALP"
				// becomes "alp" and matches a name "Team Alpha".
				String query = constraint.toString().toLowerCase();
				for (int i = 0; i < numberSize; i++) {
					item = arrayList.get(i);
					filterData = item.getName().toLowerCase();

					if (filterData.contains(query)) {
						filteredItemList.add(item);
					}
				}
				results.values = filteredItemList;
				results.count = filteredItemList.size();

			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// results.values is always one of the ArrayLists built in performFiltering, so the
			// cast holds.
			mObjects = (List<GroupChat>) results.values;
			notifyDataSetChanged();
		}

	}

	class Data {
		String number, name;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

}
