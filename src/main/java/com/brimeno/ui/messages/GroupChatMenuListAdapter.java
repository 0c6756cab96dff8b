/*
 * Lists the recipients already picked, using the static parallel lists checkedNames and
 * checkedNumbers of GroupChatSelectionSearchAdapter instead of the ArrayAdapter's own items. Each
 * row shows a name, a photo and a delete button. A click on the button removes the name and number
 * pair from both lists and refreshes the list, which shrinks getCount.
 */
package com.brimeno.ui.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.models.CallerInfo;
import com.brimeno.ui.contacts.ContactsListItemViews;
import com.brimeno.utils.ContactsAsyncHelper;
import com.wt.hiapp.R;

public class GroupChatMenuListAdapter<T> extends ArrayAdapter<T> {
	Context mContext;
	View view;
	int NAME_KEY = 0, NUMBER_KEY = 1;

	public GroupChatMenuListAdapter(Context c, int resourceId) {
		super(c, resourceId);
		this.mContext = c;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView != null) {

			view = convertView;

		} else {

			// A new row is inflated without a parent only when no recycled row is offered.
			view = LayoutInflater.from(mContext).inflate(R.layout.group_menu_list_item, null);
		}
			// A recycled row is bound again like a new one, so it shows and deletes its own entry.
			findAndCacheViews(view);
			
			
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(GroupChatSelectionSearchAdapter.checkedNames.get(position));
			// The typeface is loaded from the assets again on every bind.
			Typeface myfont = Typeface.createFromAsset(mContext.getAssets(),"dinengschriftstd.ttf");
			name.setTypeface(myfont);
			// The two lists are parallel: the name at a position belongs to the number at the same
			// position, and both must hold at least getCount() items.
			final String names = GroupChatSelectionSearchAdapter.checkedNames.get(position).toString();
			final String number = GroupChatSelectionSearchAdapter.checkedNumbers.get(position).toString();

			ImageButton imageButton = (ImageButton) this.view.findViewById(R.id.ibDeleteItemBroadcast);
			imageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The number is read from the tag this bind stores on the button, not from the
					// captured strings.
					Data data = (Data) v.getTag();

					// The pair is removed at its number's index, so names that repeat stay with
					// their numbers.
					int i = GroupChatSelectionSearchAdapter.checkedNumbers.indexOf(data.number);
					if (i >= 0) {
						GroupChatSelectionSearchAdapter.checkedNames.remove(i);
						GroupChatSelectionSearchAdapter.checkedNumbers.remove(i);
					}
					// After the removal getCount reads the shorter lists, so the deleted row
					// disappears on redraw.
					notifyDataSetChanged();

				}
			});
			CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext, number);

			Data data = new Data();
			data.name = names;
			data.number = number;
			imageButton.setTag(data);
			
		setPhoto(
					(ImageView) this.view.findViewById(R.id.quick_contact_photo), info);
			convertView = this.view;

		return convertView;
	}

	private void setPhoto(ImageView imageView, CallerInfo ci) {
		ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(
				mContext, imageView, ci,
				R.drawable.ic_contact_picture_holo_dark);
	}

	@Override
	public int getCount() {
		// The row count follows checkedNames only, so items added to the ArrayAdapter itself never
		// become rows.
		return GroupChatSelectionSearchAdapter.checkedNames != null ? GroupChatSelectionSearchAdapter.checkedNames.size() : 0;
	}

	class Data {
		String number, name;
	}
	
private void findAndCacheViews(View view) {
		
	ContactsListItemViews views = ContactsListItemViews.fromView(view);
	views.primaryActionView.setLongClickable(false);
	views.primaryActionView.setClickable(false);

	// The cached views go on the row's own tag, while the delete button carries the Data tag.
	view.setTag(views);
	
	}
}
