/*
 * Shows an off-net contact, meaning one ContactsAdapter did not find on the network, with buttons
 * to share the app invite or place a call. onCreate inflates the layout, and LoadViews looks up
 * the views before LoadContactInfo writes into them and before the dial and SMS listeners are
 * attached. LoadContactInfo reads the name, number and account id extras put by ContactsAdapter,
 * and loads the photo from the static ContactsAdapter.callerInfo. Both call buttons dial "00" plus
 * the formatted number through a csip URI, and both share buttons send the invite text through a
 * chooser.
 */
package com.brimeno.ui.contacts;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.api.SipUri;
import com.brimeno.ui.SipHome;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.wt.hiapp.R;

public class ViewOffNetContact extends AppCompatActivity {
    private ImageButton mobileCallLayout;
    private ImageView contactBadge;
    private TextView hiInviteLayout;
    private TextView contactNameTV, contactNoTV;
    private TextView txtInvite, txtinviteCall;

    private ImageButton editLayout;
    private Typeface tf;
    /**
     * Each screen keeps its own contact; LoadContactInfo fills these from its intent.
     */
    private String CONTACT_NAME = null, CONTACT_NO = null, CONTACT_MOBILE = null;
    /**
     * Filled from the account id extra; Bundle.getLong gives 0 when the extra is missing or not a
     * long.
     */
    private long ACCOUNT_ID = 0;
    private static String CONTACT_HOME = null;
    ImageView imgCallDial, imgInviteSms;

    private static String TYPEFACE_PATH = "OpenSans-Regular.ttf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_offnetcontact_buzz);

        tf = Typeface.createFromAsset(getAssets(), TYPEFACE_PATH);
        // Must run before LoadContactInfo and before the imgCallDial and imgInviteSms listeners
        // below, which use the fields it fills.
        LoadViews();

        setTypeFace();

        LoadContactInfo();

        SipHome.statusbarColorChange(ViewOffNetContact.this);

        // The back image simply finishes this screen.
        ImageView ib = (ImageView) findViewById(R.id.back_ib);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        FloatingActionButton hiInvite = (FloatingActionButton) findViewById(R.id.hiinvite_tv);
        hiInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain-text share of the invite message through a chooser; it is not addressed
                // to this contact's number.
                Intent sendIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_sms))
                        .setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });

        FloatingActionButton creditCall = (FloatingActionButton) findViewById(R.id.creditcall_tv);
        creditCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent callIntent = new Intent(Intent.ACTION_CALL);
                String formattedNumber = CallsUtils.FormatNumber(ViewOffNetContact.this, CONTACT_NO);
                // Prefixing "00" turns a formatted "12345" into "0012345", which is made canonical
                // and wrapped in a csip URI.
                String dialNumber = "00" + formattedNumber;

                callIntent.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(dialNumber, false)));
                // FLAG_ACTIVITY_NEW_TASK starts the call in a new task rather than on top of this
                // screen.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        });

        // Same dial path as the credit-call button, from the row's own call icon.
        imgCallDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                String formattedNumber = CallsUtils.FormatNumber(ViewOffNetContact.this, CONTACT_NO);
                String dialNumber = "00" + formattedNumber;

                callIntent.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(dialNumber, false)));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        });

        // Same invite share as the floating invite button.
        imgInviteSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_sms))
                        .setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    private void LoadContactInfo() {

        // getExtras() must be non-null; ContactsAdapter always starts this screen with extras.
        CONTACT_NAME = getIntent().getExtras().getString(ContactsAdapter.CONTACT_NAME_KEY);
        CONTACT_NO = getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);
        ACCOUNT_ID = getIntent().getExtras().getLong(ContactsAdapter.CONTACT_ACCOUNT_ID_KEY);


        // The name falls back to the number, and each number field falls back to "NA".
        contactNameTV.setText(CONTACT_NAME != null ? CONTACT_NAME : CONTACT_NO);
        contactNoTV.setText(CONTACT_NO != null ? CONTACT_NO : "NA");
        txtInvite.setText(CONTACT_NO != null ? CONTACT_NO : "NA");
        txtinviteCall.setText(CONTACT_NO != null ? CONTACT_NO : "NA");


        CONTACT_MOBILE = getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);

        // Changes the shared caller info in place, adding the hiRes=1 query parameter to the
        // content URI the photo loader uses.
        if (ContactsAdapter.callerInfo != null) {
            if (ContactsAdapter.callerInfo.contactContentUri != null) {
                ContactsAdapter.callerInfo.contactContentUri = ContactsAdapter.callerInfo.contactContentUri.buildUpon().
                        appendQueryParameter("hiRes", "1").build();
            }
        }
        // Works with a null callerInfo too, passing it straight to the loader, with
        // ic_view_offnet_contact as the placeholder.
        ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(this, contactBadge,
                ContactsAdapter.callerInfo, R.drawable.ic_view_offnet_contact);
    }

    private void setTypeFace() {
    }

    private void LoadViews() {

        contactNoTV = (TextView) findViewById(R.id.tv_contactno);
        contactBadge = (ImageView) findViewById(R.id.user_iv);
        contactNameTV = (TextView) findViewById(R.id.callername);
        txtInvite = (TextView) findViewById(R.id.txt_buzz_msg_number);
        txtinviteCall = (TextView) findViewById(R.id.txt_buzz_number);
        imgCallDial = (ImageView) findViewById(R.id.img_call_dial);
        imgInviteSms = (ImageView) findViewById(R.id.img_buzz_text);


    }

}
