package com.brimeno.ui.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.models.CallerInfo;
import com.brimeno.utils.ContactsAsyncHelper;
import com.wt.hiapp.R;

import java.lang.ref.WeakReference;

/**
 * The chosen broadcast recipients (BroadcastMessageSelectionSearchAdapter's checked lists), each
 * with a button that removes it.
 */
public class BroadcastMenuListAdapter<T> extends ArrayAdapter<T> {
	/** The adapter on screen; the picker refreshes it when the choice may have changed. */
	private static WeakReference<BroadcastMenuListAdapter<?>> shown;

	public BroadcastMenuListAdapter(Context c, int resourceId) {
		super(c, resourceId);
		shown = new WeakReference<BroadcastMenuListAdapter<?>>(this);
	}

	static void refreshShown() {
		BroadcastMenuListAdapter<?> adapter = shown != null ? shown.get() : null;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return BroadcastMessageSelectionSearchAdapter.checkedNumbers != null
				? BroadcastMessageSelectionSearchAdapter.checkedNumbers.size() : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.broadcast_menu_list_item, parent, false);
		final String number = BroadcastMessageSelectionSearchAdapter.checkedNumbers.get(position);
		String name = BroadcastMessageSelectionSearchAdapter.checkedNames.get(position);
		((TextView) view.findViewById(R.id.broadcast_item_name)).setText(name != null ? name : number);
		((TextView) view.findViewById(R.id.broadcast_item_number)).setText(number);
		view.findViewById(R.id.broadcast_item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = BroadcastMessageSelectionSearchAdapter.checkedNumbers.indexOf(number);
				if (i >= 0) {
					BroadcastMessageSelectionSearchAdapter.checkedNumbers.remove(i);
					BroadcastMessageSelectionSearchAdapter.checkedNames.remove(i);
					notifyDataSetChanged();
				}
			}
		});
		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(getContext(),
				(ImageView) view.findViewById(R.id.broadcast_item_photo),
				CallerInfo.getCallerInfoFromSipUri(getContext(), number),
				R.drawable.ic_contact_picture_holo_dark);
		return view;
	}
}
