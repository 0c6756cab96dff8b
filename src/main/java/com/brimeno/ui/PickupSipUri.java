/*
 * Lets the user pick a callee and returns it to the calling activity as a result. onCreate reads
 * the KEY_FOR_ALL_CONTACTS boolean extra to choose one of two layouts, backed by
 * EditSipUriAllContacts or by EditSipUri, and records the choice in isForAllContacts. Pressing Go
 * on the keyboard or the OK button calls sendPositiveResult, which copies the original intent's
 * extras into the result and adds the callee and account id; Cancel returns RESULT_CANCELED.
 * Pressing back also finishes the open MessageActivity, if any.
 */
package com.brimeno.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.widgets.EditSipUri;
import com.brimeno.widgets.EditSipUriAllContacts;
import com.wt.hiapp.R;

/**
 * This class will just pick up a SIP Uri like the call intent
 */
public class PickupSipUri extends Activity implements View.OnClickListener {

    /**
     * Boolean extra; when absent or false the account-contacts layout is used.
     */
    public static String KEY_FOR_ALL_CONTACTS = "key_for_all_contacts";

    private EditSipUri sipUri;
    private EditSipUriAllContacts sipUriAllContacts;

    /**
     * Decides which of sipUri and sipUriAllContacts is set; only that one is non-null, and
     * sendPositiveResult reads only that one.
     */
    private boolean isForAllContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean(KEY_FOR_ALL_CONTACTS)){
            isForAllContacts = true; // show all contacts
            setContentView(R.layout.pickup_uri_all_contacts);

            sipUriAllContacts = (EditSipUriAllContacts) findViewById(R.id.sip_uri);
            TextView tv = sipUriAllContacts.getTextField();

            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Go action is consumed; other editor actions return false and keep
                    // their default handling.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        sendPositiveResult();
                        handled = true;
                    }
                    return handled;
                }
            });
            sipUriAllContacts.setShowExternals(false);


        }
        else {
            isForAllContacts = false; // show only account contacts
            setContentView(R.layout.pickup_uri);

            sipUri = (EditSipUri) findViewById(R.id.sip_uri);
            TextView tv = sipUri.getTextField();

            tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        sendPositiveResult();
                        handled = true;
                    }
                    return handled;
                }
            });

            sipUri.setShowExternals(false);

        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.ok) {
            sendPositiveResult();
        } else if (vId == R.id.cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The super call finishes this activity with its default result; the static
        // MessageActivity.messageActivity is finished too when set.
        super.onBackPressed();
        if(MessageActivity.messageActivity != null) {
            MessageActivity.messageActivity.finish();
        }
    }

    public void sendPositiveResult() {
        Intent resultValue = new Intent();
        EditSipUri.ToCall result = null;
        EditSipUriAllContacts.ToCall result2 = null;
        // Only the picker of the active layout is read; the other result stays null.
        if (isForAllContacts) {
            result2 = sipUriAllContacts.getValue();
        } else {
            result = sipUri.getValue();
        }

        // Incoming extras are copied first so arguments of the starting intent reach the caller,
        // then EXTRA_PHONE_NUMBER and id overwrite any keys of the same name.
        if (result != null) {
            // Submit original intent in order to be able to propagate arguments
            Intent it = getIntent();
            if (it != null) {
                Bundle b = it.getExtras();
                if (b != null) {
                    resultValue.putExtras(b);
                }
            }
            // Any way push callee previously evaluated
            resultValue.putExtra(Intent.EXTRA_PHONE_NUMBER, result.getCallee());
            resultValue.putExtra("id", result.getAccountId());
            setResult(RESULT_OK, resultValue);
        } else if (result2 != null) {
            // Submit original intent in order to be able to propagate arguments
            Intent it = getIntent();
            if (it != null) {
                Bundle b = it.getExtras();
                if (b != null) {
                    resultValue.putExtras(b);
                }
            }
            // Any way push callee previously evaluated
            resultValue.putExtra(Intent.EXTRA_PHONE_NUMBER, result2.getCallee());
            resultValue.putExtra("id", result2.getAccountId());
            setResult(RESULT_OK, resultValue);
        } else {
            // getValue returned null, so the caller gets RESULT_CANCELED.
            setResult(RESULT_CANCELED);
        }

        // finish runs in every branch, so each call delivers a result and closes the picker.
        finish();
    }
}
