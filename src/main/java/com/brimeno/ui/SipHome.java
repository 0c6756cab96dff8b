/*
 * onCreate sets up the toolbar, the drawer and the static drawerHandler, and sends a first-time,
 * unregistered user to MakeAccount. Each onResume builds the pager and tabs once the
 * "has_already_made_account" flag is true. The adapter stores each page's fragment in mTabs.
 * showTab then tells the old and the new fragment, when they implement
 * ViewPagerVisibilityListener, whether they are shown. Other screens send DRAWER_PROFILE_SET to
 * drawerHandler to redraw the header from stored preferences.
 */
package com.brimeno.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.service.SipServiceOtt;
import com.brimeno.theme.ooredoo.CustomTabView;
import com.brimeno.ui.calllog.MoreOptionFragement;
import com.brimeno.ui.contacts.ContactsListFragment;
import com.brimeno.ui.messages.Broadcast_menu;
import com.brimeno.ui.messages.ConversationsAdapter;
import com.brimeno.ui.messages.GPSTracker;
import com.brimeno.ui.messages.GroupChat_menu;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.ui.messages.MessageFragment;
import com.brimeno.ui.prefs.MakeAccount;
import com.brimeno.utils.PreferencesProviderWrapper;
import com.brimeno.widgets.CSSListFragment;
import com.brimeno.wizards.BasePrefsWizard;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;

/**
 * The main screen: a pager of three tabs (contacts, conversations, more) and a navigation drawer whose header
 * shows the user's picture and virtual number. A user who has not registered yet is sent to MakeAccount first.
 */
public class SipHome extends AppCompatActivity {

    /** Told by SipHome when its tab is shown or hidden. */
    public interface ViewPagerVisibilityListener {
        /**
         * Called with true when this tab becomes the shown page and with false when another page
         * replaces it, and only while the fragment has a view.
         */
        void onVisibilityChanged(boolean visible);
    }

    /** Message.what for drawerHandler: the profile picture or virtual number changed. */
    public static int DRAWER_PROFILE_SET = 1;
    /** Redraws the drawer header of the running SipHome; null when there is none. */
    public static Handler drawerHandler;

    /**
     * Lets onActivityResult pick out the result that MakeAccount returns.
     */
    private static final int REQUEST_MAKE_ACCOUNT = 1;

    private ViewPager mPager;
    /**
     * Fragments by pager position: 0 contacts, 1 conversations, 2 more. instantiateItem fills
     * them, so a slot stays null until its page exists.
     */
    private final Fragment[] mTabs = new Fragment[3];
    /**
     * -1 until the first showTab, so that first call has no old tab to tell.
     */
    private int mShownTab = -1;
    private Handler mDrawerHandler;

    /**
     * setStatusBarColor only takes effect while the system-bar-backgrounds flag is set, so the
     * flag is added first.
     */
    public static void statusbarColorChange(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.ColorPrimary));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_sip_home);
        statusbarColorChange(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.core_home_toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.core_home_drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.core_drawer_open, R.string.core_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();
        setDrawerEntry(R.id.core_drawer_broadcast, Broadcast_menu.class);
        setDrawerEntry(R.id.core_drawer_group_chat, GroupChat_menu.class);
        setDrawerEntry(R.id.core_drawer_virtual_number, BuzzVitrualNumber.class);
        mPager = (ViewPager) findViewById(R.id.core_home_pager);

        // Created on the main thread, so a message sent from any thread redraws the header on the
        // UI thread.
        mDrawerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DRAWER_PROFILE_SET) {
                    showDrawerProfile();
                }
            }
        };
        // Publishes this instance's handler. A newer SipHome overwrites it, which is why onDestroy
        // clears it only while it still points here.
        drawerHandler = mDrawerHandler;
        showDrawerProfile();

        // Skipped when the activity is recreated, so a rotation does not launch a second
        // MakeAccount over the one already open.
        if (!registered() && savedInstanceState == null) {
            startActivityForResult(new Intent(this, MakeAccount.class), REQUEST_MAKE_ACCOUNT);
        }
    }

    /** The tabs show once the user has registered (also after VerifySmsCode, when no SMS came). */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the tabs appear as soon as registration completes in another
        // screen.
        if (registered()) {
            showTabs();
        }
    }

    private boolean registered() {
        return new PreferencesProviderWrapper(this).getPreferenceBooleanValue("has_already_made_account", false);
    }

    /** Leaves when the user gave up registering, not when MakeAccount went on to VerifySmsCode. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, the user backs out of MakeAccount (RESULT_CANCELED) with no
        // "has_already_made_attempt" flag stored, so SipHome closes. With the flag true it stays
        // and onResume decides.
        if (requestCode == REQUEST_MAKE_ACCOUNT && resultCode != RESULT_OK
                && !new PreferencesProviderWrapper(this).getPreferenceBooleanValue("has_already_made_attempt", false)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only when no newer SipHome has replaced it.
        if (drawerHandler == mDrawerHandler) {
            drawerHandler = null;
        }
        super.onDestroy();
    }

    private void setDrawerEntry(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerLayout) findViewById(R.id.core_home_drawer)).closeDrawers();
                startActivity(new Intent(SipHome.this, screen));
            }
        });
    }

    /** Draws the stored profile picture (Base64 JPEG) and virtual number into the drawer header. */
    private void showDrawerProfile() {
        Bitmap photo = null;
        String encoded = new PreferencesProviderWrapper(this).getPreferenceStringValue("user_photo_uri", null);
        if (encoded != null) {
            try {
                // Bad Base64 throws the exception caught below. decodeByteArray returns null for
                // bytes that are not an image, and both cases end at the placeholder picture.
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                // not Base64: no picture
            }
        }
        ImageView photoView = (ImageView) findViewById(R.id.core_drawer_photo);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.ic_contact_picture_holo_dark);
        }
        // Null when the key was never stored, and a placeholder text is shown instead.
        String number = SipConfigManager.getPreferenceStringValue(this, "virtual_number");
        ((TextView) findViewById(R.id.core_drawer_number))
                .setText(number != null ? number : getString(R.string.core_drawer_no_virtual_number));
    }

    /** Builds the three tabs (once) and starts the registered user's background reports. */
    private void showTabs() {
        // Once the adapter is set, later resumes stop here, so tabs are not added twice and the
        // location and version requests run once per activity instance.
        if (mPager.getAdapter() != null) {
            return;
        }
        // A registered user without a SIP account gets the account wizard; otherwise register the accounts.
        if (SipServiceOtt.getActiveAccounts(this).isEmpty()) {
            startActivity(new Intent(this, BasePrefsWizard.class));
        } else {
            // Starting the service calls onStartCommand, which registers every active account on
            // the SIP stack.
            startService(new Intent(this, SipServiceOtt.class));
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.core_home_tabs);
        int[] icons = { R.drawable.ic_contact_picture_holo_dark, R.drawable.ic_message_action, R.drawable.ic_more };
        int[] titles = { R.string.core_tab_contacts, R.string.core_tab_messages, R.string.core_tab_more };
        // CustomTabView picks its settings layout for the title "Settings", which is the more tab.
        String[] viewTitles = { "Contacts", "Messages", "Settings" };
        for (int i = 0; i < 3; i++) {
            tabs.addTab(tabs.newTab()
                    .setCustomView(new CustomTabView(this, ContextCompat.getDrawable(this, icons[i]), viewTitles[i]))
                    .setContentDescription(titles[i]));
        }
        // A limit of 2 keeps all three pages attached, so the mTabs fragments keep their views
        // while other tabs are shown.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new ContactsListFragment();
                }
                return position == 1 ? new ConversationsListFragment() : new MoreOptionFragement();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Records the fragment whether getItem just made it or the fragment manager
                // restored it after recreation.
                mTabs[position] = (Fragment) super.instantiateItem(container, position);
                return mTabs[position];
            }
        });
        // The listeners here and below link tab strip and pager both ways: a swipe moves the tab
        // indicator and a tap moves the pager.
        mPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTab(position);
            }
        });
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mPager));
        // the tabs' views exist once the pager has been laid out
        mPager.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, so the current page (0 on a first start) is told it is
                // visible once its fragment has a view.
                showTab(mPager.getCurrentItem());
            }
        });

        // A location fix is sent as "lat,lng", for example "25.28,51.53". With no fix, no request
        // is sent.
        Location location = new GPSTracker(this).getLocation();
        if (location != null) {
            new LocationAsnyc(this, location.getLatitude() + "," + location.getLongitude())
                    .execute();
        }
        try {
            // A failed package lookup only prints its stack trace and leaves the tabs working.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            new GetVersionControllAsync(this).execute(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTab(int position) {
        // Ignoring the already shown position keeps a fragment from hearing true twice, as when
        // the posted runnable follows onPageSelected for the same page.
        if (position == mShownTab) {
            return;
        }
        // The old tab hears false before mShownTab moves. Going from 0 to 2, contacts hears false,
        // then more hears true.
        tellVisibility(mShownTab, false);
        mShownTab = position;
        tellVisibility(position, true);
    }

    private void tellVisibility(int position, boolean visible) {
        // Skips position -1, slots not yet filled, fragments without a view and fragments that do
        // not implement the listener.
        if (position >= 0 && mTabs[position] instanceof ViewPagerVisibilityListener
                && mTabs[position].getView() != null) {
            ((ViewPagerVisibilityListener) mTabs[position]).onVisibilityChanged(visible);
        }
    }

    /** The conversations tab: one row per chat or group chat of the IM store, newest first. */
    public static class ConversationsListFragment extends CSSListFragment {

        private ConversationsAdapter mAdapter;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setEmptyText(getString(R.string.core_conversations_empty));
            // Starts with no cursor. The loader's rows arrive through changeCursor.
            mAdapter = new ConversationsAdapter(getActivity(), null);
            setListAdapter(mAdapter);
            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A null projection loads every column, including USERNAME and TYPE, which
            // onListItemClick reads.
            return new CursorLoader(getActivity(), Imps.Contacts.CONTENT_URI, null, null, null,
                    Imps.Contacts.LAST_MESSAGE_DATE + " DESC");
        }

        @Override
        public void changeCursor(Cursor c) {
            if (mAdapter != null) {
                mAdapter.changeCursor(c);
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            Cursor c = (Cursor) mAdapter.getItem(position);
            String username = c.getString(c.getColumnIndex(Imps.Contacts.USERNAME));
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            intent.putExtras(MessageFragment.getArguments(username, username));
            // Group rows also flag the intent as a group chat and use the username as the room
            // name.
            if (c.getInt(c.getColumnIndex(Imps.Contacts.TYPE)) == Imps.Contacts.TYPE_GROUP) {
                intent.putExtra(MessageActivity.IS_GROUPCHAT, true);
                intent.putExtra(MessageActivity.ROOM_NAME, username);
            }
            startActivity(intent);
        }
    }
}
