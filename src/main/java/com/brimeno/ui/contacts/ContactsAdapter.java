/*
 * Backs a list of contacts, one row per cursor row, showing each row's number, name, photo, a call
 * button and a message button. GroupingListAdapter drives the flow: addGroups hands the cursor to
 * ContactsGroupBuilder, which reports runs of adjacent rows with equal numbers back through
 * addGroup. The new*View methods inflate a row and attach listeners once, and bindView then stores
 * a fresh CallRowInfos as the tag of each clickable subview so the listeners can read the row's
 * data. Before starting ViewOnNetContact or ViewOffNetContact, the quick-contact click also sets
 * the static Contact_Content_uri and callerInfo, and ViewOffNetContact reads callerInfo back.
 * SectionIndexer support maps '#' and the letters A to Z onto list positions.
 */
package com.brimeno.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipUri;
import com.brimeno.models.CallerInfo;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.ui.messages.MessageFragment;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.brimeno.utils.FontsUtils;
import com.brimeno.utils.PreferencesWrapper;
import com.brimeno.utils.StringMatcher;
import com.brimeno.utils.contacts.ContactsWrapper;
import com.wt.hiapp.R;

import java.util.Calendar;

public class ContactsAdapter extends GroupingListAdapter implements
        ContactsGroupBuilder.GroupCreator, SectionIndexer {

    /**
     * Static and process-wide, so it holds the content URI of the last row whose photo was
     * clicked.
     */
    public static Uri Contact_Content_uri;
    /**
     * Set just before the detail screen starts, because ViewOffNetContact reads it while creating
     * itself to load the contact photo.
     */
    public static CallerInfo callerInfo;
    /**
     * Intent extra keys shared with the detail screens; ViewOffNetContact reads the name, number
     * and account id keys.
     */
    public static final String CONTACT_CONTENT_URI = "contact_content_uri";
    public static String CONTACT_NAME_KEY = "contact_name_key";
    public static String CONTACT_NO_KEY = "contact_no_key";
    public static String CONTACT_TYPE_KEY = "contact_type_key";
    public static String CONTACT_LABEL_KEY = "contact_label_key";
    public static String CONTACT_ACCOUNT_ID_KEY = "contact_accid_key";
    public static String contact_account_id_updated = null;

    /**
     * Interface implemented by objects that can fetch calls for the list.
     */
    public interface CallFetcher {
        /**
         * Fetch calls off of the main thread.
         */
        void fetchCalls();
    }

    /**
     * Interface notified of the actions taken on a list entry.
     */
    public interface OnCallLogAction {
        /**
         * An entry has been opened for details.
         */
        void viewDetails(int position, long[] idx);

        /**
         * Receives the raw row number and CallRowInfos.accId, which bindView never assigns, so
         * rows bound there pass null.
         */
        void placeCall(String number, Long account_id);
    }

    /**
     * Read on every bind: false makes the message button INVISIBLE, which keeps its layout space,
     * instead of GONE.
     */
    public boolean msgIconVisibility = false;

    protected static final String THIS_FILE = "ContactsAdapter";
    private OnCallLogAction callLogActionListener = null;

    private final Context mContext;
    /**
     * Invoked from onContentChanged to reload data rather than requerying here.
     */
    private final CallFetcher mCallFetcher;
    /**
     * Built with this adapter as its GroupCreator, so the groups it finds come back through
     * addGroup.
     */
    private final ContactsGroupBuilder mCallLogGroupBuilder;
    private final ContactsListItemHelper mContactsViewsHelper;

    /**
     * Data bound to a row of the list.
     */
    public class CallRowInfos {
        /**
         * One instance per bind, used as the tag of the row's action, message and photo views so
         * the click listeners know which contact was touched.
         */
        public Uri contactcontenturi;
        public String name;
        public String number;
        public String numberLabel;
        public int numberType;
        public int position;
        /**
         * The "_id" values of the rows this entry covers, from getCallIds; standalone rows hold
         * exactly one.
         */
        public long[] callIds;
        public Long accId;
    }

    /**
     * Picks the detail screen by the row's on-net status, sends the row data as extras, then
     * reports the position and ids to the action listener.
     */
    private final View.OnClickListener mPrimaryActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CallRowInfos cri = (CallRowInfos) view.getTag();

            Intent it;

            if (!ContactsWrapper.getInstance().isContactOnNet(mContext, cri.number))
                it = new Intent(mContext, ViewOffNetContact.class);
            else
                it = new Intent(mContext, ViewOnNetContact.class);

            it.putExtra(CONTACT_NAME_KEY, cri.name);
            it.putExtra(CONTACT_NO_KEY, cri.number);
            it.putExtra(CONTACT_LABEL_KEY, cri.numberLabel);
            it.putExtra(CONTACT_TYPE_KEY, cri.numberType);
            it.putExtra(CONTACT_ACCOUNT_ID_KEY, cri.accId);
            mContext.startActivity(it);
            if (callLogActionListener != null) {
                callLogActionListener.viewDetails(cri.position, cri.callIds);
            }
        }
    };

    /**
     * Re-read from the "username" preference on every click, so a change of account is seen
     * without rebuilding the adapter.
     */
    private String CELLNO;
    private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {

        private String number;

        @Override
        public void onClick(View view) {
            CallRowInfos cri = (CallRowInfos) view.getTag();
            CELLNO = SipConfigManager.getPreferenceStringValue(mContext, "username");

            // The formatted number is what gets compared to the username; the raw number is what
            // gets dialled.
            number = CallsUtils.FormatNumber(mContext, cri.number);

            // A match means the row is the user's own account, so a toast is shown and the button
            // stays enabled.
            if (number.equals(CELLNO)) {
                Toast.makeText(mContext, "You cannot call yourself.", Toast.LENGTH_SHORT).show();
            } else {
                // Disable the button for a while to avoid placing the call twice
                view.setEnabled(false);
                if (callLogActionListener != null) {
                    callLogActionListener.placeCall(cri.number, cri.accId);
                }
                // The Handler is bound to the thread that runs onClick, the UI thread, so
                // re-enabling the view after 2000 ms happens there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 2000);
            }
        }
    };

    PreferencesWrapper preferencesWrapper;

    String contactNumber;

    // when you click on contact list
    private final View.OnClickListener mviewoffnet_onnet = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CallRowInfos cri = (CallRowInfos) v.getTag();
            Intent it;
            if (!ContactsWrapper.getInstance().isContactOnNet(mContext, cri.number))
                it = new Intent(mContext, ViewOffNetContact.class);
            else
                it = new Intent(mContext, ViewOnNetContact.class);

            it.putExtra(CONTACT_NAME_KEY, cri.name);
            it.putExtra(CONTACT_NO_KEY, cri.number);
            it.putExtra(CONTACT_LABEL_KEY, cri.numberLabel);

            it.putExtra(CONTACT_TYPE_KEY, cri.numberType);
            it.putExtra(CONTACT_ACCOUNT_ID_KEY, cri.accId);
            // Unlike the primary listener, this one also passes the contact content URI and
            // updates the two static fields.
            it.putExtra(CONTACT_CONTENT_URI, cri.contactcontenturi);
            Contact_Content_uri = cri.contactcontenturi;

            // Must be assigned before startActivity, since ViewOffNetContact reads callerInfo in
            // onCreate.
            callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, cri.number);

            mContext.startActivity(it);
        }
    };

    /**
     * Message button: for an off-net contact it opens an SMS composer prefilled with the invite
     * text; for an on-net contact it opens MessageActivity with arguments built from the formatted
     * number.
     */
    private final View.OnClickListener OneClickMessageListener = new View.OnClickListener() {
        private String number;

        @Override
        public void onClick(View view) {
            CallRowInfos cri = (CallRowInfos) view.getTag();
            CELLNO = SipConfigManager.getPreferenceStringValue(mContext, "username");

            number = CallsUtils.FormatNumber(mContext, cri.number);

            if (number.equals(CELLNO)) {
                Toast.makeText(mContext, "You cannot add yourself to the conversation.", Toast.LENGTH_SHORT).show();
            } else {
                boolean offnet = !ContactsWrapper.getInstance().isContactOnNet(mContext, cri.number);
                if(offnet){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("address", number);
                    intent.putExtra("sms_body",mContext.getString(R.string.invite_sms));
                    // The smsto: URI sets the recipient; the "address" and "sms_body" extras carry
                    // the same number and the invite text for SMS apps that read them.
                    intent.setData(Uri.parse("smsto:"+number));
                    mContext.startActivity(intent);
                }
                else  {

                    number = CallsUtils.FormatNumber(mContext, cri.number);
                    // The formatted number goes in as both arguments of getArguments.
                    Bundle b = MessageFragment.getArguments(number, number);

                    Intent it = new Intent(mContext, MessageActivity.class);

                    it.putExtras(b);

                    mContext.startActivity(it);
                }

            }
        }
    };

    /**
     * isIconvisible is kept in msgIconVisibility and decides on each bind whether the message
     * button shows.
     */
    public ContactsAdapter(Context context, CallFetcher callFetcher, boolean isIconvisible) {
        super(context);


        mContext = context;
        mCallFetcher = callFetcher;
        Resources resources = mContext.getResources();
        PhoneCallDetailsHelper mPhoneCallDetailsHelper =
                new PhoneCallDetailsHelper(resources);
        mContactsViewsHelper = new ContactsListItemHelper(mPhoneCallDetailsHelper, context);
        mCallLogGroupBuilder = new ContactsGroupBuilder(this, context);

        this.msgIconVisibility = isIconvisible;
    }

    public void setOnCallLogActionListener(OnCallLogAction callLogActionListener) {
        this.callLogActionListener = callLogActionListener;
    }


    @Override
    protected void onContentChanged() {
        // Reloading goes through the fetcher, whose contract is to fetch off the main thread.
        mCallFetcher.fetchCalls();
    }

    @Override
    protected void addGroups(Cursor cursor) {
        // Only runs of two or more equal adjacent numbers become groups, all collapsed; for
        // numbers A, A, B this yields addGroup(0, 2, false) and B stays standalone.
        mCallLogGroupBuilder.addGroups(cursor);
    }

    @Override
    public View newStandAloneView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // All three row kinds share one layout and one listener setup, so any view can be bound by
        // bindView.
        View view = inflater.inflate(R.layout.contact_list_item, parent, false);
        findAndCacheViews(view);
        return view;
    }

    @Override
    public void bindStandAloneView(int position, View view, Context context, Cursor cursor) {
        // Standalone and child rows pass a count of 1, so getCallIds returns only the row's own
        // id; group headers pass the group size.
        bindView(position, view, cursor, 1);
    }

    @Override
    public View newChildView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.contact_list_item, parent, false);
        findAndCacheViews(view);
        return view;
    }

    @Override
    public void bindChildView(int position, View view, Context context, Cursor cursor) {
        bindView(position, view, cursor, 1);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View newGroupView(Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.contact_list_item, parent, false);
        findAndCacheViews(view);
        return view;
    }

    @Override
    public void bindGroupView(int position, View view, Context context, Cursor cursor, int groupSize,
                              boolean expanded) {
        bindView(position, view, cursor, groupSize);
    }

    /**
     * Listeners are attached once per inflated view; per-row data arrives later through the tags
     * bindView sets, so recycled views need no new listeners.
     */
    private void findAndCacheViews(View view) {
        // Get the views to bind to
        ContactsListItemViews views = ContactsListItemViews.fromView(view);
        views.secondaryActionView.setOnClickListener(mSecondaryActionListener);

        views.oneClickMessage.setOnClickListener(OneClickMessageListener);
        // Takes the message button out of focus traversal.
        views.oneClickMessage.setFocusable(false);
        views.quickContactView.setOnClickListener(mviewoffnet_onnet);
        view.setTag(views);
    }


    /**
     * Binds the views in the entry to the contact data.
     *
     * @param position The position of the entry in the list.
     * @param view     The corresponding view to fill in.
     * @param c        The cursor pointing to the entry.
     * @param count    The number of rows for the current number.
     */
    private void bindView(int position, View view, Cursor c, int count) {
        // The tag comes from findAndCacheViews, so the view must have been created by one of the
        // new*View methods.
        final ContactsListItemViews views = (ContactsListItemViews) view.getTag();
        views.primaryActionView.setVisibility(View.VISIBLE);

        // Set the divider between items to be invisible if it is the last list item for the current
        // header, otherwise it will be visible.
        views.bottomDivider.setVisibility(isLastOfSection(c) ? View.GONE : View.VISIBLE);

        String name;
        int ntype;
        String label;
        long date;


        // Column indexes are looked up by name on each bind, so the cursor must contain the
        // Phone.NUMBER and Phone.DISPLAY_NAME columns.
        int ni = c.getColumnIndex(Phone.NUMBER);

        int nsi = c.getColumnIndex(Phone.DISPLAY_NAME);

        String num = c.getString(ni);

        name = c.getString(nsi);
        // The time shown is the current time, not a value from the cursor.
        date = Calendar.getInstance().getTimeInMillis();


        // Looked up on every bind, before the unchanged-number check below, so the tags always
        // hold the current row's data.
        final CallerInfo ci = CallerInfo.getCallerInfoFromSipUri(mContext, num);

        Uri lookupUri = ci.contactContentUri;
        ntype = ci.numberType;
        label = ci.phoneLabel;

        CallRowInfos cri = new CallRowInfos();
        cri.name = name;
        cri.numberLabel = ci.numberLabel;
        // getCallIds moves the cursor forward to read the ids, then puts it back to this row.
        cri.callIds = getCallIds(c, count);
        cri.position = position;
        cri.number = num;
        cri.numberType = ci.numberType;
        cri.contactcontenturi = ci.contactContentUri;

        views.primaryActionView.setTag(cri);

        views.secondaryActionView.setTag(cri);
        views.oneClickMessage.setTag(cri);

        views.quickContactView.setTag(cri);

        // The call button is hidden for rows with an empty or null number.
        views.secondaryActionView.setVisibility(TextUtils.isEmpty(num) ? View.GONE : View.VISIBLE);

        if (!msgIconVisibility) views.oneClickMessage.setVisibility(View.INVISIBLE);
        else views.oneClickMessage.setVisibility(View.VISIBLE);

        // Read from the R.id.number key tag of the row view, separate from the
        // ContactsListItemViews tag.
        Object boundNumber = view.getTag(R.id.number);
        // We optimize here to not bind the number if the numbers are the same.
        // Which prevents the flickering when names are requeried and same number
        if (boundNumber == null || !((String) boundNumber).equals(num)) {

            CharSequence formattedNumber = SipUri.getCanonicalSipContact(num, false);

            // Every row in the group is marked OUTGOING_TYPE; a count of 3 gives three entries.
            int[] callTypes = new int[count];
            for (int index = 0; index < callTypes.length; ++index) {
                callTypes[index] = Calls.OUTGOING_TYPE;
            }

            PhoneCallDetails details;
            // Without a display name only the number-based details are built; otherwise the name,
            // number type, label and lookup URI are added.
            if (TextUtils.isEmpty(name)) {
                details = new PhoneCallDetails(num, formattedNumber, callTypes, date, 1000);
            } else {
                details = new PhoneCallDetails(num, formattedNumber, callTypes, date, 1000, name, ntype, label, lookupUri, null);
            }


            Typeface tf = FontsUtils.getMainFont(mContext);

            views.phoneCallDetailsViews.nameView.setTypeface(tf);
            views.phoneCallDetailsViews.numberView.setTypeface(tf);

            // On-net status chooses both how the details are drawn and the message icon, matching
            // the branch OneClickMessageListener takes on click.
            if (ContactsWrapper.getInstance().isContactOnNet(mContext, cri.number)) {
                mContactsViewsHelper.setPhoneCallDetails(views, details, true);
                views.oneClickMessage.setImageResource(R.drawable.ic_message_action);
            } else {
                mContactsViewsHelper.setPhoneCallDetails(views, details, false);
                views.oneClickMessage.setImageResource(R.drawable.ic_message_invite);
            }

            // Falls back to the row's number when the lookup gave no phone number, so the photo
            // loader gets one.
            if (ci.phoneNumber == null) ci.phoneNumber = cri.number;
            setPhoto(views, ci);
        }

    }

    private boolean isLastOfSection(Cursor c) {
        // True only for the cursor's final row, so only the very last list item hides its divider.
        return c.isLast();
    }

    public long[] getCallIdsAtPosition(int position) {
        // The item cursor is already positioned at the row, and the group size comes from the
        // grouping adapter.
        Cursor c = ((Cursor) getItem(position));
        int count = getGroupSize(position);
        return getCallIds(c, count);
    }

    /**
     * Reads "_id" for count rows starting at the current row, e.g. row 4 with count 3 gives the
     * ids of rows 4, 5 and 6. Slots past the end stay 0, and the cursor is moved back to row 4 so
     * the caller's bind is unaffected.
     */
    private long[] getCallIds(Cursor cursor, int count) {
        int position = cursor.getPosition();
        long[] ids = new long[count];

        for (int index = 0; index < count; ++index) {
            if (!cursor.isAfterLast()) {
                ids[index] = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.moveToNext();
        }

        // Restore original position
        cursor.moveToPosition(position);
        return ids;
    }


    /**
     * Returns the canonical SIP contact for the row's Phone.NUMBER column, or "" when there is no
     * cursor item.
     */
    public String getCallRemoteAtPostion(int position) {
        // getItem can return null here, and that case yields "".
        Cursor c = ((Cursor) getItem(position));
        if (c != null) {
            int ni = c.getColumnIndex(Phone.NUMBER);
            String num = c.getString(ni);
            return SipUri.getCanonicalSipContact(num, false);
        }
        return "";
    }

    /**
     * Sets the photo for the contact entry.
     */

    private void setPhoto(ContactsListItemViews views, CallerInfo info) {
        // The photo loads asynchronously into the quick-contact view, with the dark placeholder
        // shown until then.
        ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext, views.quickContactView,
                info, R.drawable.ic_contact_picture_holo_dark);
    }


    @Override
    public void addGroup(int cursorPosition, int size, boolean expanded) {
        // Called by ContactsGroupBuilder; the grouping adapter records the group.
        super.addGroup(cursorPosition, size, expanded);
    }

    /**
     * Index 0, '#', stands for rows starting with a digit, and indexes 1 to 26 stand for the
     * letters.
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Works down from the requested section toward '#' and returns the first list position
        // whose column 1 starts with that section. For example, if no name starts with C (index
        // 3), B, A and then digits are tried, and 0 is returned if nothing matches.
        for (int i = sectionIndex; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                Cursor c = (Cursor) getItem(j);
                String section = c.getString(1);
                if (i == 0) {
                    // The '#' section matches the first character against each digit 0 to 9.
                    for (int k = 0; k <= 9; k++) {
                        if (StringMatcher.match(String.valueOf(section.charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(section.charAt(0)), String.valueOf(mSections.charAt(i))))
                        return j;
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Returns 27 one-character strings in mSections order, the same indexes
        // getPositionForSection takes.
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));
        return sections;
    }

}
