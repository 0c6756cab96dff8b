/*
 * Builds the "more" tab: the user's stored photo and name, plus links to edit the profile, the
 * about screen, billing, sharing an invite, contact sync and help. The profile photo is kept in
 * preferences as a Base64 string under "user_photo_uri". StringToBitMap decodes it in both
 * onCreateView and onResume, so a photo changed in EditProfileActivity shows up on return.
 * CustomListAdapter is an inner class that draws four fixed rows and uses the fragment's
 * contactSync, startActivity and getFragmentManager. onCreateView must run before onResume,
 * because it sets prefWrapper and contactBadge.
 */
package com.brimeno.ui.calllog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.credit.Billingflow;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.SyncContactsWithServer;
import com.brimeno.ui.contacts.ContactsListFragment;
import com.brimeno.ui.help.Help;
import com.brimeno.utils.PreferencesProviderWrapper;
import com.brimeno.widgets.CSSListFragment;
import com.wt.hiapp.R;

@SuppressLint("ValidFragment") public class MoreOptionFragement extends CSSListFragment {
	/**
	 * Set in onCreateView from getActivity(), so it is null before the view is created; every
	 * click handler and the adapter use it.
	 */
	Activity context;
	/**
	 * getCount() returns itemname.length, so this array sets the row count. Row indexes 0..3 drive
	 * both the click switch and the version text in getView.
	 */
	String[] itemname = { "Edit Profile", "Contact Syncing",
			"App version/build", "Help" };
	/**
	 * Indexed by the same position as itemname, so it must have at least as many entries as
	 * itemname. Only the first four are shown.
	 */
	Integer[] imgid = { R.drawable.stat_sys_vp_phone_call,
			R.drawable.contact_refresh, R.drawable.ic_more,

			R.drawable.stat_sys_vp_phone_call,R.drawable.stat_sys_vp_phone_call,R.drawable.ic_more };

	ListView listmore;
	LinearLayout editProfile;
	private ImageView contactBadge, email;
	LinearLayout imgBtnSync;
	private TextView contactNameTV;
	SipHome sip;
	ListView actionButtonList;
	LinearLayout llUpdateBalance;
	/**
	 * Created once per view creation and shared by the sync row, the sync button and adapter row
	 * 1.
	 */
	SyncContactsWithServer contactSync;
	private PreferencesProviderWrapper prefWrapper;
	private ImageView ivFb;
	private ImageView twitter;
	ContactsListFragment cListFrag;
	String encodedPhoto;
	/**
	 * Re-decoded on each resume; null means either nothing is stored or the value could not be
	 * turned into an image.
	 */
	Bitmap photo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		View v = inflater.inflate(R.layout.tab_more, container, false);
		cListFrag = new ContactsListFragment();

		editProfile = (LinearLayout) v.findViewById(R.id.ll_editprofile);

		contactBadge = (ImageView) v.findViewById(R.id.ivContactPhoto);
		contactNameTV = (TextView) v.findViewById(R.id.tv_contact_name);
		imgBtnSync = (LinearLayout) v.findViewById(R.id.ll_contactsync);

		llUpdateBalance = (LinearLayout) v.findViewById(R.id.ll_update_balance);
		email = (ImageView) v.findViewById(R.id.img_email);
		ivFb = (ImageView) v.findViewById(R.id.iv_fb);

		prefWrapper = new PreferencesProviderWrapper(getActivity());

		sip = new SipHome();
		contactSync = new SyncContactsWithServer(context);

		// createFromAsset loads the font files from the app's assets folder; both fonts are loaded
		// again for each adapter instance.
		Typeface type = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Regular.ttf");
		Typeface typeBold = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Bold.ttf");

		// With the null default, Base64.decode throws, and StringToBitMap's catch turns that into
		// null, so a first run shows the default picture.
		encodedPhoto = prefWrapper.getPreferenceStringValue("user_photo_uri", null);
		photo = StringToBitMap(encodedPhoto);
		((TextView) v.findViewById(R.id.textView3)).setTypeface(type);
		((TextView) v.findViewById(R.id.textView23)).setTypeface(type);

		((TextView) v.findViewById(R.id.tv_contact_sync)).setTypeface(type);
		((TextView) v.findViewById(R.id.tv_contact_update_bal))
				.setTypeface(type);

		((TextView) v.findViewById(R.id.tv_virtualnoLable)).setTypeface(type);
		((TextView) v.findViewById(R.id.textView_virtualnumber))
				.setTypeface(type);
		((TextView) v.findViewById(R.id.more)).setTypeface(typeBold);
		contactNameTV.setTypeface(type);

		// CENTER_CROP fills the badge from the user's photo without distorting it, while the
		// bundled default drawable is stretched with FIT_XY.
		if (photo != null) {
			contactBadge.setScaleType(ImageView.ScaleType.CENTER_CROP);
			contactBadge.setImageBitmap(photo);
		} else {
			contactBadge.setScaleType(ImageView.ScaleType.FIT_XY);
			showDefaultPhoto();
		}
		// This local shadows the editProfile field but finds the same view. A View keeps only one
		// click listener, so the listener set last in this method is the one in effect; both open
		// EditProfileActivity.
		LinearLayout editProfile = (LinearLayout) v
				.findViewById(R.id.ll_editprofile);
		editProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, EditProfileActivity.class));
			}
		});
		LinearLayout about = (LinearLayout) v.findViewById(R.id.ll_about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, AboutUs.class));
			}
		});
		// The adapter holds the fragment's own arrays, so editing itemname or imgid changes the
		// rows; each row handles its own taps in getView.
		CustomListAdapter adapter = new CustomListAdapter(context, itemname,
				imgid);
		actionButtonList = (ListView) v.findViewById(android.R.id.list);
		actionButtonList.setAdapter(adapter);

		actionButtonList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}

				});

		llUpdateBalance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				
				Intent intent = new Intent(context,Billingflow.class);
				startActivity(intent);
			}
		});

		// Each call to contactSyncClick makes a new listener, but the row and the image button end
		// up with the same toast-and-sync behaviour.
		imgBtnSync.setOnClickListener(contactSyncClick());
		ImageButton contactSyncButton = (ImageButton) v
				.findViewById(R.id.imgBtn_contact_Sync);
		contactSyncButton.setOnClickListener(contactSyncClick());
		ivFb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

			}
		});
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			
				// Sends the invite_sms string as plain text, and the chooser titled "Share" lets
				// the user pick any app that accepts ACTION_SEND.
				Intent shareIntent = new Intent()
						.setAction(Intent.ACTION_SEND)
						.putExtra(
								Intent.EXTRA_TEXT,
								getActivity().getString(R.string.invite_sms))
						.setType("text/plain");
				getActivity().startActivity(
						Intent.createChooser(shareIntent,
								"Share"));
			}

		});
		editProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, EditProfileActivity.class);
				startActivity(intent);
			}
		});
		return v;
	}

	/**
	 * Shows the toast first, then asks contactSync to sync with true and the activity. This is the
	 * same pair of steps as adapter row 1.
	 */
	private View.OnClickListener contactSyncClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "Refreshing ...", Toast.LENGTH_SHORT).show();
				contactSync.SyncContactsWithServerSip(true, context);
			}
		};

	}


	/**
	 * Non-static, so it can reach the fragment's contactSync and startActivity. Its typeface
	 * fields call getActivity() at construction, so it must be built while the fragment is
	 * attached.
	 */
	public class CustomListAdapter extends BaseAdapter {
		Typeface type = Typeface.createFromAsset(getActivity().getAssets(),
				"OpenSans-Regular.ttf");
		Typeface typeBold = Typeface.createFromAsset(getActivity().getAssets(),
				"OpenSans-Bold.ttf");

		private final Activity context;
		private final String[] itemname;
		private final Integer[] imgid;

		public CustomListAdapter(Activity context, String[] itemname,
				Integer[] imgid) {

			this.context = context;
			this.itemname = itemname;
			this.imgid = imgid;

		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// Falls back to the system inflater service when the activity's own inflater is null.
			if(inflater==null) inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses a recycled row when one is passed in. With a null root, the attach flag is
			// ignored and the inflated row itself is returned.
			if (view == null)
				view = inflater.inflate(R.layout.more_option_fragment_list_item,
						null, true); 
			TextView txtTitle = (TextView) view
					.findViewById(R.id.Itemname_label);

			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			TextView extratxt = (TextView) view
					.findViewById(R.id.Itemname_value);

			
			// The same position indexes both arrays; for example, position 1 gives "Contact
			// Syncing" with contact_refresh.
			txtTitle.setText(itemname[position]);
			txtTitle.setTypeface(type);

			imageView.setImageResource(imgid[position]);
			// Row 2 shows the build and version text. Every other row clears the value, because a
			// recycled view could still hold the version text from row 2.
			switch (position) {
			case 2: 
				extratxt.setText("b-0024/ v-1.16.23");
				extratxt.setTypeface(type);
				break;
			default:
				extratxt.setText("");
				extratxt.setTypeface(type);
				break;
			}

			// A fresh listener is bound on every getView and captures the final position. Row 2
			// has no case, so tapping it does nothing.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (position) {
					case 0:
						startActivity(new Intent(context, EditProfileActivity.class));

						break;
					case 1:
						Toast.makeText(context, "Refreshing ...", Toast.LENGTH_SHORT).show();
						contactSync.SyncContactsWithServerSip(true, context);
						break;
					case 3:
						 // Uses the fragment's manager and shows Help as a dialog under the tag
						 // "dialog".
						 FragmentManager fm = getFragmentManager();
						
						 DialogFragment newFragment = Help.newInstance();
						 newFragment.show(fm, "dialog");
						break;
					}

				}
			});

			return view;
		}



		@Override
		public long getItemId(int position) {
			// The id is simply the position (0..3), since rows have no other identity.
			return position;
		}

		@Override
		public int getCount() {
			return itemname.length;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}
	}

	@Override
	public void onResume() {
		// Re-reading the preference here refreshes the badge after a photo edit elsewhere, without
		// rebuilding the view.
		super.onResume();
		encodedPhoto = prefWrapper.getPreferenceStringValue("user_photo_uri", null);
		photo = StringToBitMap(encodedPhoto);

		if (photo != null) {
			contactBadge.setScaleType(ImageView.ScaleType.CENTER_CROP);
			contactBadge.setImageBitmap(photo);
		} else {
			contactBadge.setScaleType(ImageView.ScaleType.FIT_XY);
			showDefaultPhoto();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loader, Bundle args) {

		return null;
	}

	@Override
	public void changeCursor(Cursor c) {

	}

	private void showDefaultPhoto() {
		// Used whenever no decodable photo is stored.
		contactBadge.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_moreoption_fragment));
	}

	// Decodes a Base64-encoded image; returns null if it can't be decoded
	public Bitmap StringToBitMap(String encodedString) {
		try {
			// Bad Base64 or null input throws and lands in the catch. Bytes that decode but are
			// not an image make decodeByteArray return null without throwing, so both cases yield
			// null.
			byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
					decodedBytes.length);
			return bitmap;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}
}
