/*
 * Holds the name and number TextViews of a row, found by id; PhoneCallDetailsHelper writes into
 * both, so any row layout used must contain both ids.
 */
package com.brimeno.ui.contacts;

import android.view.View;
import android.widget.TextView;

import com.wt.hiapp.R;

/**
 * The name and number text of a contacts row.
 */
public class PhoneCallDetailsViews {
    public final TextView nameView;
    public final TextView numberView;

    PhoneCallDetailsViews(TextView nameView, TextView numberView) {
        this.nameView = nameView;
        this.numberView = numberView;
    }

    static PhoneCallDetailsViews fromView(View row) {
        return new PhoneCallDetailsViews((TextView) row.findViewById(R.id.name),
                (TextView) row.findViewById(R.id.number));
    }
}
