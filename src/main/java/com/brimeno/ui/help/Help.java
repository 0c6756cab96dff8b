/*
 * A dialog fragment that shows the help title and text with one OK button; the button's listener
 * is null, so pressing it just closes the dialog.
 */
package com.brimeno.ui.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.wt.hiapp.R;

/** Help dialog. */
public class Help extends DialogFragment {

    /**
     * Takes no arguments, so there is no state to pass in a Bundle.
     */
    public static Help newInstance() {
        return new Help();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.core_help_title)
                .setMessage(R.string.core_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
