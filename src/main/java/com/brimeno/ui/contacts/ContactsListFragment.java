/*
 * Shows the phone's contacts as a list with "all" and "on-net" tabs, a search mode and calling
 * actions. The chosen sub-tab is stored in preferences under ViewStateVariables.CONTACTS_SUB_TAB.
 * onCreateLoader, the tab click listeners and the static syncing handler each read or write that
 * value and build a matching contacts query, whose cursor is swapped into mAdapter. The search
 * button swaps the list between mAdapter and a filtering ContactsSearchAdapterCustom that is fed
 * by the search field's text. placeCall formats a number, wraps it in a csip URI and starts a call
 * only when the chosen account can take calls; a call-log action mode handles multi-select delete,
 * invert and dial.
 */
package com.brimeno.ui.contacts;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brimeno.api.ISipService;
import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;
import com.brimeno.api.SipProfile;
import com.brimeno.api.SipUri;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.SyncContactsWithServer;
import com.brimeno.utils.AccountListUtils;
import com.brimeno.utils.CallHandlerPlugin;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.Log;
import com.brimeno.utils.PreferencesProviderWrapper;
import com.brimeno.utils.PreferencesWrapper;
import com.brimeno.utils.ViewStateVariables;
import com.brimeno.utils.contacts.ContactsSearchAdapterCustom;
import com.brimeno.utils.contacts.ContactsWrapper;
import com.brimeno.widgets.AccountChooserButton;
import com.brimeno.widgets.CSSListFragment;
import com.wt.hiapp.R;

import java.util.ArrayList;

public class ContactsListFragment extends CSSListFragment implements SipHome.ViewPagerVisibilityListener,
		ContactsAdapter.CallFetcher, ContactsAdapter.OnCallLogAction, View.OnClickListener, View.OnLongClickListener,
		TextWatcher, View.OnKeyListener {

	private static final String THIS_FILE = "ContactsFragment";
	private boolean mDualPane;
	private ContactsAdapter mAdapter;
	private AccountChooserButton acb;
	private boolean mShowOptionsMenu;
	private ActionMode mMode;
	private PreferencesProviderWrapper prefProviderWrapper;
	private SyncContactsWithServer contactSync;
	ToggleButton tbtnAllContacts, tbtnOnNet;
	private EditText etSearch;
	private ImageButton ibSearchContact;
	private LinearLayout llTabs, llSearch;
	private TextView titleText;
	ImageButton ibRefresh;
	PreferencesWrapper preferencesWrapper;
	/**
	 * Sort order passed to every contacts query here: display name, localized collation,
	 * ascending.
	 */
	String sortingStr = "display_name COLLATE LOCALIZED ASC";
	String mimeType = "2";
	private boolean addContactStatus;
	FloatingActionButton ibAddContact;
	ImageButton ibfacebook;
	protected ContactsSearchAdapterCustom contactsSearchAdapter;
	/**
	 * Message code that contactSyncingHandler reacts to; any other what value is ignored.
	 */
	public static int CONTACT_SYNCING = 1;
	/**
	 * Static so that other code can post CONTACT_SYNCING without a fragment reference; it is null
	 * before onViewCreated and again after onDestroy, so senders must check it.
	 */
	public static Handler contactSyncingHandler = null;

	/**
	 * On any message, finishes the host activity if the search bar is already hidden; otherwise it
	 * closes search by showing the tabs again and putting mAdapter back on the list.
	 */
	public Handler mSearchHideHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (llSearch.getVisibility() == View.GONE) {
				getActivity().finish();
			} else {
				llTabs.setVisibility(View.VISIBLE);
				llSearch.setVisibility(View.GONE);
				final ListView lv = getListView();
				lv.setAdapter(mAdapter);
				lv.setItemsCanFocus(false);
				lv.setFocusable(true);
				lv.findFocus();
				lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						Toast.makeText(getActivity(), "on item click listener", Toast.LENGTH_SHORT).show();
					}
				});
				// The adapter is reattached, so the fragment is registered again as its call-log
				// action listener.
				mAdapter.setOnCallLogActionListener(ContactsListFragment.this);
			}
		}

	};
	/**
	 * Set after the first initLoader in onVisibilityChanged so that later visibility changes do
	 * not start a second loader for this fragment instance.
	 */
	boolean alreadyLoaded = false;
	/**
	 * Read from the "username" preference in onViewCreated.
	 */
	private String CELLNO;

	/**
	 * service stays null until this connection is bound and connected, and goes back to null on
	 * disconnect; placePluginCall checks for null before using it.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Cleared on each activity creation; the add-contact button sets it and onResume consumes
		// it.
		addContactStatus = false;
	}

	/**
	 * Creates mAdapter lazily, once, and installs it only when the list has no adapter yet, so
	 * repeated calls from onResume and onVisibilityChanged neither replace an adapter nor drop
	 * search results already on the list.
	 */
	private void attachAdapter() {
		if (getListAdapter() == null) {
			if (mAdapter == null) {
				Log.d(THIS_FILE, "Attach contacts adapter now");
				mAdapter = new ContactsAdapter(getActivity(), this, true);
				mAdapter.setOnCallLogActionListener(ContactsListFragment.this);
			}
			setListAdapter(mAdapter);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// On becoming visible while search is open, keeps the tab bar hidden so the search bar
		// stays in its place.
		if ((isVisibleToUser) && (llSearch != null) && (llSearch.getVisibility() == View.VISIBLE)) {
			llTabs.setVisibility(View.GONE);
			llSearch.setVisibility(View.VISIBLE);

		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// Restarts loader 0 before any view exists; onCreateLoader picks its query from the stored
		// sub-tab.
		getLoaderManager().restartLoader(0, null, ContactsListFragment.this);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"OpenSans-Regular.ttf");
		Typeface tfBold = Typeface.createFromAsset(getActivity().getAssets(),
				"OpenSans-Bold.ttf");
		contactSync = new SyncContactsWithServer(getActivity().getApplicationContext());
		View v = inflater.inflate(R.layout.contact_fragment, container, false);
		tbtnAllContacts = (ToggleButton) v.findViewById(R.id.btnAllContacts);
		tbtnOnNet = (ToggleButton) v.findViewById(R.id.btnOnNetContacts);
		llTabs = (LinearLayout) v.findViewById(R.id.llTabs);
		llSearch = (LinearLayout) v.findViewById(R.id.llSearch);
		TextView titleView = (TextView) v.findViewById(R.id.title_tv);
		titleView.setTypeface(tfBold);
		tbtnAllContacts.setTypeface(tf);
		tbtnOnNet.setTypeface(tf);
		ibRefresh = (ImageButton) v.findViewById(R.id.ibSyncContacts);
		acb = (AccountChooserButton) v.findViewById(R.id.accountChooserButton1);
		ibAddContact = (FloatingActionButton) v.findViewById(R.id.ibAddContacts);

		ibAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the system insert-or-edit contact screen with an empty phone extra; the
				// flag makes onResume run a server sync when the user returns.
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
				addContactStatus = true;
				startActivity(intent);

			}
		});
		etSearch = (EditText) v.findViewById(R.id.etSearch);
		ibSearchContact = (ImageButton) v.findViewById(R.id.ibSearchContact);
		titleText = (TextView) v.findViewById(R.id.title_tv);

		ibSearchContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening search: the tab bar and title are hidden, and a fresh search adapter
				// replaces mAdapter on the list.
				if (llSearch.getVisibility() == View.GONE) {
					llTabs.setVisibility(View.GONE);
					llSearch.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					contactsSearchAdapter = new ContactsSearchAdapterCustom(getActivity(), false, true);
					final ListView lv = getListView();
					lv.setAdapter(contactsSearchAdapter);
					lv.setFocusable(true);
					lv.setItemsCanFocus(false);
					lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					lv.findFocus();
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							Toast.makeText(getActivity(), "on item click listener", Toast.LENGTH_SHORT).show();
						}
					});
					// Applies the field's current text right away, so text left from an earlier
					// search is filtered at once.
					contactsSearchAdapter.getFilter().filter(etSearch.getText().toString());
					contactsSearchAdapter.setOnCallLogActionListener(ContactsListFragment.this);
					// Any touch on the list hides the soft keyboard; returning false lets the list
					// still handle the touch.
					getListView().setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
							return false;
						}
					});
					// This listener replaces the one set a few lines above, because a list holds
					// only one item click listener.
					getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Toast.makeText(getActivity(), "Button", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					// Closing search: restores the tabs, the title and mAdapter, and registers the
					// fragment as its action listener again.
					llTabs.setVisibility(View.VISIBLE);
					llSearch.setVisibility(View.GONE);
					titleText.setVisibility(View.VISIBLE);
					final ListView lv = getListView();
					lv.setAdapter(mAdapter);
					lv.setFocusable(true);
					lv.setItemsCanFocus(false);
					lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
					lv.findFocus();
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							Toast.makeText(getActivity(), "on item click listener", Toast.LENGTH_SHORT).show();
						}
					});
					mAdapter.setOnCallLogActionListener(ContactsListFragment.this);
				}
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void afterTextChanged(Editable s) {
				// The search adapter exists only after search has been opened once; before that,
				// typing does nothing.
				if (contactsSearchAdapter != null) {
					contactsSearchAdapter.getFilter().filter(etSearch.getText().toString());
				}

			}
		});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private ISipService service;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mDualPane = getResources().getBoolean(R.bool.use_dual_panes);
		CELLNO = SipConfigManager.getPreferenceStringValue(getActivity(),
				"username");
		// Recreated on each view creation and published through the static field. When the stored
		// tab is not "all", it reruns the on-net query and swaps the cursor into mAdapter. It then
		// stores TAB_ONNET_CONTACTS, so a saved favourites tab becomes the on-net tab here. The
		// getActivity check drops messages that arrive after the fragment is detached.
		contactSyncingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == CONTACT_SYNCING && getActivity() != null) {
					prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
					int Tab_selected = SipConfigManager.getPreferenceIntegerValue(
							getActivity(), ViewStateVariables.CONTACTS_SUB_TAB,
							ViewStateVariables.TAB_ALL_CONTACTS);
					if (Tab_selected != ViewStateVariables.TAB_ALL_CONTACTS) {
						ContentResolver cr = getActivity().getContentResolver();
						String[] PROJECTION = new String[]{Contacts._ID,
								Contacts.DISPLAY_NAME, Phone.NUMBER, Contacts.STARRED};
						String contactList = SipConfigManager.getPreferenceStringValue(getActivity(), "onnet_contact_number_list", "");
						// The stored list is placed verbatim inside IN (...), so it must already
						// form valid SQL list items; when it is empty, a fixed one-value list is
						// used in its place.
						if (!contactList.equals("")) {
							Cursor cursorContact = cr.query(SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " IN (" + contactList + ")", null, sortingStr);
							if (mAdapter != null) {
								mAdapter.changeCursor(cursorContact);
								mAdapter.notifyDataSetChanged();
							}
						} else {
							Cursor cursorContact = cr.query(SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " IN (-00001 )", null, sortingStr);
							if (mAdapter != null) {
								mAdapter.changeCursor(cursorContact);
								mAdapter.notifyDataSetChanged();
							}
						}
						prefProviderWrapper.setPreferenceIntegerValue(ViewStateVariables.CONTACTS_SUB_TAB, ViewStateVariables.TAB_ONNET_CONTACTS);
					}
				}
			}
		};
		// The layout's list must be an IndexableListView, or this cast fails.
		IndexableListView lv = (IndexableListView) getListView();
		lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		lv.setFocusable(true);
		lv.setItemsCanFocus(false);
		lv.findFocus();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Toast.makeText(getActivity(), "on item click listener", Toast.LENGTH_SHORT).show();
			}
		});
		TextView tvEmpty = new TextView(getActivity());
		tvEmpty.setText("No contacts to show.");
		lv.setEmptyView(tvEmpty);
		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		// Single choice in dual-pane mode lets onVisibilityChanged find a checked row; in
		// single-pane mode there is never a checked position.
		if (mDualPane) {
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setItemsCanFocus(false);
		} else {
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lv.setItemsCanFocus(false);
		}
		lv.setFastScrollEnabled(true);
		lv.setLongClickable(false);
		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		int Tab_selected = SipConfigManager.getPreferenceIntegerValue(getActivity(), ViewStateVariables.CONTACTS_SUB_TAB, ViewStateVariables.TAB_ALL_CONTACTS);
		// Syncs the toggle states with the saved tab; favourites leaves both unchecked, and any
		// unknown value falls back to "all".
		if (Tab_selected == ViewStateVariables.TAB_ALL_CONTACTS) {
			tbtnAllContacts.setChecked(true);
			tbtnOnNet.setChecked(false);
		} else if (Tab_selected == ViewStateVariables.TAB_FAV_CONTACTS) {
			tbtnAllContacts.setChecked(false);
			tbtnOnNet.setChecked(false);
		} else if (Tab_selected == ViewStateVariables.TAB_ONNET_CONTACTS) {
			tbtnOnNet.setChecked(true);
			tbtnAllContacts.setChecked(false);
		} else {
			tbtnAllContacts.setChecked(true);
			tbtnOnNet.setChecked(false);
		}
		tbtnAllContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ToggleButton unchecks itself when tapped while checked, so it is checked again
				// here, which keeps one tab always selected.
				if (!((ToggleButton) v).isChecked()) {
					tbtnAllContacts.setChecked(true);
				} else {
					tbtnOnNet.setChecked(false);
					// Queries on the UI thread and swaps the cursor directly; the stored tab value
					// makes later loader restarts build the same query.
					ContentResolver cr = getActivity().getContentResolver();
					String[] PROJECTION = new String[]{Contacts._ID,
							Contacts.DISPLAY_NAME, Phone.NUMBER, Contacts.STARRED};
					Cursor cursor = cr.query(SipManager.PHONE_URI, PROJECTION,
							Phone.NUMBER + " IS NOT NULL AND LENGTH(" + Phone.NUMBER + ") >7", null, sortingStr);
					mAdapter.changeCursor(cursor);
					prefProviderWrapper.setPreferenceIntegerValue(ViewStateVariables.CONTACTS_SUB_TAB, ViewStateVariables.TAB_ALL_CONTACTS);
				}
			}
		});
		tbtnOnNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!((ToggleButton) v).isChecked()) {
					tbtnOnNet.setChecked(true);
				} else {
					tbtnAllContacts.setChecked(false);
					ContentResolver cr = getActivity().getContentResolver();
					// This projection adds MIMETYPE, unlike the loader's, which adds
					// PHONETIC_NAME; mAdapter receives different column sets depending on which
					// path loaded it.
					String[] PROJECTION = new String[]{Contacts._ID,
							Contacts.DISPLAY_NAME, Phone.NUMBER, Contacts.STARRED,
							Phone.MIMETYPE};
					String contactList = SipConfigManager.getPreferenceStringValue(getActivity(), "onnet_contact_number_list", "");
					if (!contactList.equals("")) {
						Cursor cursor = cr.query(SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " IN (" + contactList + ")", null, sortingStr);
						mAdapter.changeCursor(cursor);
						mAdapter.notifyDataSetChanged();
					} else {
						Cursor cursor = cr.query(SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " IN (-00001 )", null, sortingStr);
						mAdapter.changeCursor(cursor);
						mAdapter.notifyDataSetChanged();
					}
					prefProviderWrapper.setPreferenceIntegerValue(ViewStateVariables.CONTACTS_SUB_TAB, ViewStateVariables.TAB_ONNET_CONTACTS);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static handler so later CONTACT_SYNCING posts find null instead of this
		// fragment.
		contactSyncingHandler = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new sync helper is built on each resume from the application context.
		contactSync = new SyncContactsWithServer(getActivity().getApplicationContext());
		fetchCalls();
		// Shows an account that the wizard saved while the tab was away.
		acb.getSelectedAccount();
		// Set only by the add-contact button, so the sync runs once, on the first resume after
		// returning from the contact editor.
		if (addContactStatus) {
			Toast.makeText(getActivity().getApplicationContext(), "Refreshing ...", Toast.LENGTH_SHORT).show();
			contactSync.SyncContactsWithServerSip(true, getActivity().getApplicationContext());
			addContactStatus = false;
		}
		// mAdapter is non-null here because fetchCalls has just called attachAdapter.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Ensures the adapter is attached, then reloads contacts only while resumed, because
	 * restarting a loader before then is left to onCreateView and onVisibilityChanged.
	 */
	public void fetchCalls() {
		attachAdapter();
		if (isResumed()) {
			getLoaderManager().restartLoader(0, null, ContactsListFragment.this);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onVisibilityChanged(boolean visible) {
		// Hides the keyboard whenever visibility changes, shown or hidden, so it does not stay
		// open over another page.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		InputMethodManager imm = (InputMethodManager) getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		// The options menu is invalidated only when the flag actually flips, not on every call.
		if (mShowOptionsMenu != visible) {
			mShowOptionsMenu = visible;
			FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.invalidateOptionsMenu();
			}
		}
		if (visible) {
			attachAdapter();
			// initLoader reuses an existing loader; the flag stops even that from being repeated
			// on each page change.
			if (!alreadyLoaded) {
				getLoaderManager().initLoader(0, null, this);
				alreadyLoaded = true;
			}
		}
		if (visible && isResumed()) {
			ListView lv = getListView();
			lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			lv.setItemsCanFocus(false);
			lv.setFocusable(true);
			lv.findFocus();
			if (lv != null && mAdapter != null) {
				final int checkedPos = lv.getCheckedItemPosition();
				// A checked position exists only in single-choice (dual-pane) mode; the call ids
				// for it are read off the UI thread, then viewDetails is posted back to the UI
				// thread.
				if (checkedPos >= 0) {
					Thread t = new Thread() {
						public void run() {
							final long[] selectedIds = mAdapter.getCallIdsAtPosition(checkedPos);
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									viewDetails(checkedPos, selectedIds);
								}
							});
						}
					};
					t.start();
				}
			}
		}
		// Leaving the page ends any open action mode; onDestroyActionMode then clears the checks
		// and resets mMode.
		if (!visible) {
			if (mMode != null) {
				mMode.finish();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader;
		prefProviderWrapper = new PreferencesProviderWrapper(getActivity());
		String[] PROJECTION = new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Phone.NUMBER, Contacts.STARRED, Contacts.PHONETIC_NAME};
		int Tab_selected = SipConfigManager.getPreferenceIntegerValue(getActivity(), ViewStateVariables.CONTACTS_SUB_TAB, ViewStateVariables.TAB_ALL_CONTACTS);
		if (Tab_selected == ViewStateVariables.TAB_ALL_CONTACTS) {
			cursorLoader = new CursorLoader(getActivity(), SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND LENGTH(" + Phone.NUMBER + ")>7", null, sortingStr);
		} else if (Tab_selected == ViewStateVariables.TAB_FAV_CONTACTS) {
			cursorLoader = new CursorLoader(getActivity(), SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND " + Contacts.STARRED + " ==1", null, sortingStr);
		} else if (Tab_selected == ViewStateVariables.TAB_ONNET_CONTACTS) {
			String contactList = SipConfigManager.getPreferenceStringValue(
					getActivity(), "onnet_contact_number_list", "");
			if (!contactList.equals("")) {
				cursorLoader = new CursorLoader(getActivity(), SipManager.PHONE_URI, PROJECTION, Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " IN (" + contactList + ")", null, sortingStr);
			} else {
				cursorLoader = new CursorLoader(
						getActivity(), SipManager.PHONE_URI, PROJECTION,
						Phone.NUMBER + " IS NOT NULL AND " + Phone.NUMBER + " IN (-00001 )",
						null, sortingStr);
			}
		} else {
			cursorLoader = new CursorLoader(getActivity(), SipManager.CONTACTS_URI, PROJECTION, "" + Phone.NUMBER + " IS NOT NULL", null, sortingStr);
		}
		return cursorLoader;
	}

	@Override
	public void changeCursor(Cursor c) {
		if (mAdapter != null) {
			mAdapter.changeCursor(c);
		}
	}

	@Override
	public void placeCall(String number, Long accId) {
		// An empty or null number does nothing, with no message shown.
		if (!TextUtils.isEmpty(number)) {
			Log.e("placeCall start here", "ContacstListFragment");
			Intent it = new Intent(Intent.ACTION_CALL);
			String s;

			// Numbers not on-net are rebuilt from the "country:rest" string returned by
			// FormatNumberWithOutCountryCode, which must contain a colon for index 1 to exist. For
			// example, "92:3001234567" gives "03001234567", and "44:2071234567" gives
			// "00442071234567". On-net numbers use FormatNumber instead.
			if (ContactsWrapper.getInstance().isContactOnNet(getActivity(), number) == false) {
				String completeNumber = CallsUtils
						.FormatNumberWithOutCountryCode(getActivity(), number);
				String countryCode = completeNumber.split(":")[0];
				if (countryCode.equals("92"))
					s = "0" + completeNumber.split(":")[1];
				else
					s = "00" + countryCode + completeNumber.split(":")[1];
			} else {
				s = CallsUtils.FormatNumber(getActivity(), number);
			}

			it.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(s, false)));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Calls start only for an account with an id above INVALID_ID that reports
			// availableForCalls; otherwise a toast is shown. If no account is selected, the method
			// returns silently.
			SipProfile acc = acb.getSelectedAccount();
			if (acc != null && acc.id > SipProfile.INVALID_ID) {
				it.putExtra("acc_id", acc.id);
				AccountListUtils.AccountStatusDisplay accountStatusDisplay = AccountListUtils.getAccountDisplay(getActivity(), acc.id);
				if (accountStatusDisplay.availableForCalls) {
					startActivity(it);
				} else {
					Toast.makeText(getActivity(),
							"Unable to call. Please check connectivity.",
							Toast.LENGTH_SHORT).show();
				}
			} else if (acc != null && acc.id != SipProfile.INVALID_ID) {
				Toast.makeText(getActivity(),
						"Unable to call. Please check connectivity .", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Before firing the plugin's PendingIntent, asks the SIP service to ignore its next outgoing
	 * call to the excluded number. A RemoteException is logged and the intent is still sent; a
	 * cancelled intent is only logged.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			String nextExclude = ch.getNextExcludeTelNumber();
			if (service != null && nextExclude != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExclude);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Impossible to ignore next outgoing call", e);
				}
			}
			ch.getIntent().send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(THIS_FILE, "Pending intent cancelled", e);
		}
	}

	@Override
	public void viewDetails(int position, long[] callIds) {
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Switches the list to multiple choice, so the call-log action mode can count and act on
	 * checked rows.
	 */
	private void turnOnActionMode() {
		Log.d(THIS_FILE, "Long press");
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Toast.makeText(getActivity(), "on item click listener", Toast.LENGTH_SHORT).show();
			}
		});
		lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Contextual mode over checked rows. onPrepareActionMode shows delete and dial items based on
	 * the checked count, each action reads the checked rows and then finishes or invalidates
	 * mMode, and onDestroyActionMode clears all checks.
	 */
	private class CallLogActionMode implements ActionMode.Callback {
		// Called when the action mode is created
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Log.d(THIS_FILE, "onCreateActionMode");
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.call_log_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.d(THIS_FILE, "onPrepareActionMode");
			int nbrCheckedItem = 0;
			ListView lv = getListView();
			lv.findFocus();
			lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			lv.setItemsCanFocus(false);
			lv.setFocusable(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Toast.makeText(getActivity(), "on item click listener", Toast.LENGTH_SHORT).show();
				}
			});
			for (int i = 0; i < lv.getCount(); ++i) {
				if (lv.isItemChecked(i)) {
					nbrCheckedItem++;
				}
			}

			// Delete needs at least one checked row; dial needs exactly one. For example, two
			// checked rows show delete but hide dial.
			menu.findItem(R.id.delete).setVisible(nbrCheckedItem > 0);
			menu.findItem(R.id.dialpad).setVisible(nbrCheckedItem == 1);

			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Returns true only for the three known items, so any other item is left to the
			// framework.
			boolean next = false;
			int itemId = item.getItemId();
			if (itemId == R.id.delete) {
				actionModeDelete();
				next = true;
			} else if (itemId == R.id.invert_selection) {
				actionModeInvertSelection();
				next = true;
			} else if (itemId == R.id.dialpad) {
				actionModeDialpad();
				next = true;
			}
			return next;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.d(THIS_FILE, "onDestroyActionMode");
			ListView lv = getListView();
			lv.setItemsCanFocus(false);
			lv.setFocusable(true);
			lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			// Return selection to normal
			int count = lv.getAdapter().getCount();
			for (int i = 0; i < count; ++i) {
				lv.setItemChecked(i, false);
			}
			// Resetting mMode lets onVisibilityChanged skip finish when no mode is open.
			mMode = null;
		}
	}

	/**
	 * One row can map to several call ids, so all ids from the checked rows are gathered into one
	 * IN list. For example, ids 3, 7 and 9 become "_ID IN (3, 7, 9)" against the call log. With no
	 * checked row, nothing is deleted and the mode stays open. mMode must be set when ids are
	 * found.
	 */
	private void actionModeDelete() {
		ListView lv = getListView();
		ArrayList<Long> checkedIds = new ArrayList<Long>();

		for (int i = 0; i < lv.getCount(); ++i) {
			if (lv.isItemChecked(i)) {
				long[] selectedIds = mAdapter.getCallIdsAtPosition(i);
				for (long id : selectedIds) {
					checkedIds.add(id);
				}

			}
		}

		if (checkedIds.size() > 0) {
			String strCheckedIds = TextUtils.join(", ", checkedIds);
			Log.d(THIS_FILE, "Checked positions (" + strCheckedIds + ")");
			getActivity().getContentResolver().delete(SipManager.CALLLOG_URI, CallLog.Calls._ID + " IN (" + strCheckedIds + ")", null);
			mMode.finish();
		}
	}

	private void actionModeInvertSelection() {
		ListView lv = getListView();

		for (int i = 0; i < lv.getCount(); ++i) {
			lv.setItemChecked(i, !lv.isItemChecked(i));
		}
		// Invalidating reruns onPrepareActionMode, so the delete and dial items follow the new
		// checked count.
		mMode.invalidate();
	}

	private void actionModeDialpad() {
		ListView lv = getListView();
		// Only the first checked row is used; the loop breaks there even when its number is empty
		// and no dial screen opens.
		for (int i = 0; i < lv.getCount(); ++i) {
			if (lv.isItemChecked(i)) {
				mAdapter.getItem(i);
				String number = mAdapter.getCallRemoteAtPostion(i);
				if (!TextUtils.isEmpty(number)) {
					Intent it = new Intent(Intent.ACTION_DIAL);
					it.setData(SipUri.forgeSipUri("sip", number));
					startActivity(it);

				}
				break;
			}
		}
		mMode.invalidate();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
