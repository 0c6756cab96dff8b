package com.brimeno.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeno.api.SipProfile;
import com.brimeno.service.SipServiceOtt;
import com.wt.hiapp.R;

import java.util.List;

/**
 * Shows the SIP account used for calls and messages; a tap lets the user pick another active
 * account. Until one is picked, the first active account is used.
 */
public class AccountChooserButton extends LinearLayout implements View.OnClickListener {
	private final TextView label;
	private SipProfile selected;

	public AccountChooserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		label = new TextView(context);
		addView(label);
		setOnClickListener(this);
		getSelectedAccount();
	}

	/** Whether external call handlers are offered too: the app has none besides its SIP accounts. */
	public void setShowExternals(boolean showExternals) {
	}

	/** The chosen active account, or null when there is none. */
	public SipProfile getSelectedAccount() {
		if (selected == null || SipServiceOtt.getAccount(getContext(), selected.id) == null) {
			List<SipProfile> accounts = SipServiceOtt.getActiveAccounts(getContext());
			selected = accounts.isEmpty() ? null : accounts.get(0);
			updateLabel();
		}
		return selected;
	}

	private void updateLabel() {
		label.setText(selected != null ? selected.display_name : getContext().getString(R.string.sip_no_account));
	}

	@Override
	public void onClick(View v) {
		final List<SipProfile> accounts = SipServiceOtt.getActiveAccounts(getContext());
		String[] names = new String[accounts.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts.get(i).display_name;
		}
		new AlertDialog.Builder(getContext()).setTitle(R.string.sip_choose_account)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = accounts.get(which);
						updateLabel();
					}
				}).show();
	}
}
