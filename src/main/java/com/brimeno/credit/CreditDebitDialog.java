/*
 * Offers three fixed top-up amounts and opens CreditCardActivity with a payment-gateway URL for
 * the chosen one. onCreate reads the stored server flag and username, labels the three views in
 * rupees or dollars, and prepares a confirmation dialog. That dialog's Ok button opens the gateway
 * and closes this screen. In onClick, Pakistani-server users go straight to the gateway, while
 * others first see the dialog, which reads the URL from the strUrl field set just before it is
 * shown.
 */
package com.brimeno.credit;

import com.brimeno.utils.ServerConfigrations;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

public class CreditDebitDialog extends Activity implements View.OnClickListener {

	/**
	 * Written by onClick and read later by the dialog's Ok listener, so it always holds the URL of
	 * the most recent tap.
	 */
	private String strUrl;

	private AlertDialog.Builder redirectDialogBuilder;

	WebView wvMain;

	WebViewClient wvClient;

	Button btnCancel;

	/**
	 * Static, so it is shared by every instance; it keeps its empty default until onCreate loads
	 * the username preference.
	 */
	public static String CELLNO = "";
	public static String AMOUNT = "amount";

	TextView tV1, tV2, tV3;
	PreferencesWrapper preferencesWrapper;

	/**
	 * If reading the preference throws, this default of true is kept and the rupee amounts are
	 * used.
	 */
	boolean isPakistaniServer = true;
	private String dummyServerIp = ServerConfigrations.PAYMENT_SERVER;
	private String dummyPort = "9098";

	private AlertDialog alertdialog;

	AlertDialog.Builder alertDialogBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e_voucher);
		LoadViews();
		preferencesWrapper = new PreferencesWrapper(this);

		try {
			isPakistaniServer = preferencesWrapper.isPakServerUser();
		} catch (Exception e) {
			Log.e("CreditDebitDialog", e.getMessage());
		}

		btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		tV1.setOnClickListener(this);
		tV2.setOnClickListener(this);
		tV3.setOnClickListener(this);

		// Rupee labels put the symbol on its own line above the amount, while dollar labels put it
		// inline.
		if (isPakistaniServer) {
			setPakistaniServerAmount(tV1, tV2, tV3);
		} else {
			setUSServerAmount(tV1, tV2, tV3);
		}

		alertDialogBuilder = new AlertDialog.Builder(this);

		CELLNO = SipConfigManager.getPreferenceStringValue(this,
				"username");

		redirectDialogBuilder = new AlertDialog.Builder(this);

		// Cancelable, so the back key closes the dialog without choosing a button.
		redirectDialogBuilder.setTitle("Alert!")
				.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true);

		redirectDialogBuilder
				.setMessage("Your amount would be charged in Pakistani Rupees (Rs.)\nNow you would be redirected to Credit Card Payment Gateway.");

		redirectDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						startActivity(new Intent(CreditDebitDialog.this,
								CreditCardActivity.class).putExtra("string_url",
								strUrl));
						dialog.dismiss();
						// This screen is finished after the gateway starts, so going back from the
						// gateway skips it.
						finish();

					}
				});

		redirectDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		// Created once and reused for each tap; the Ok listener reads strUrl when it is pressed,
		// not when the dialog is built.
		alertdialog = redirectDialogBuilder.create();

	}

	@Override
	public void onClick(View v) {

		String strAmount = null;
		String strCurrency;

		if (isPakistaniServer) {

			// If a view id matched no case, strAmount would stay null and the URL would contain
			// the text "null" as the amount, since Java string concatenation renders null that
			// way.
			switch (v.getId()) {
			case R.id.tv1:
				strAmount = getString(R.string._100);
				break;

			case R.id.tv2:
				strAmount = getString(R.string._300);
				break;

			case R.id.tv3:
				strAmount = getString(R.string._500);
				break;
			}

			strCurrency = getString(R.string.pakistan_currency);
			strUrl = getURLString(strAmount, strCurrency, CELLNO);
			// On this path the gateway opens directly, without the confirmation dialog.
			startActivity(new Intent(this, CreditCardActivity.class)
					.putExtra("string_url", strUrl));

		} else {

			switch (v.getId()) {
			case R.id.tv1:
				strAmount = getString(R.string._1);
				break;

			case R.id.tv2:
				strAmount = getString(R.string._3);
				break;

			case R.id.tv3:
				strAmount = getString(R.string._5);
				break;
			}

			strCurrency = getString(R.string.usa_currency);
			strUrl = getURLString(strAmount, strCurrency, CELLNO);
			alertdialog.show();

		}

	}

	public void LoadViews() {

		tV1 = (TextView) findViewById(R.id.tv1);
		tV2 = (TextView) findViewById(R.id.tv2);
		tV3 = (TextView) findViewById(R.id.tv3);

	}

	public void setPakistaniServerAmount(TextView tv1, TextView tv2,
			TextView tv3) {

		tv1.setText(getString(R.string.pakistani_currency_symbol) + "\n"
				+ getString(R.string._100));
		
		tv2.setText(getString(R.string.pakistani_currency_symbol) + "\n"
				+ getString(R.string._300));
		
		tv3.setText(getString(R.string.pakistani_currency_symbol) + "\n"
				+ getString(R.string._500));

	}

	public void setUSServerAmount(TextView tv1, TextView tv2, TextView tv3) {

		tv1.setText(getString(R.string.usa_currency_symbol)
				+ getString(R.string._1));
		tv2.setText(getString(R.string.usa_currency_symbol)
				+ getString(R.string._3));
		tv3.setText(getString(R.string.usa_currency_symbol)
				+ getString(R.string._5));

	}

	public String getURLString(String amount, String currency, String cellno) {

		return "http://" + dummyServerIp + ":" + dummyPort
				+ "/examplepay/payment/api/register/amount/" + amount
				+ "/currency/" + currency + "/"
				+ "order_name/examplepay/order_info/Payment for examplepay/"
				+ "cellno/" + cellno;

	}

}
