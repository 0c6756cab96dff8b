/*
 * Shows the user's balance and the ways to add credit, and opens the scratch-card or card-payment
 * screen on a tap. onCreate binds the views and starts a GetCreditAPIAsync with the stored
 * username and the balance view. It then fills that view at once from the cached credit_amount
 * preference, prefixed with the stored currency. For users not on the Pakistani server, the
 * scratch-card option and its separator are hidden, which leaves card payment as the only choice.
 */
package com.brimeno.credit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.calllog.ScratchCardPopup;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

public class Billingflow extends Activity implements View.OnClickListener {

	ImageButton imgBtnBack;
	TextView titleText;
	PreferencesWrapper preferencesWrapper;
	private String AccountStatus;
	TextView infoText;
	private String CLI;
	
	TextView BalanceValuesTV,ScratchCardTV,CreditCardTV,orTV,CountryForRatesTV;
	boolean isPakistaniServer = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billingflow);
		SipHome.statusbarColorChange(this);
		
		
		 imgBtnBack=(ImageButton)findViewById(R.id.back_ib);
		 titleText=(TextView)findViewById(R.id.txt_title);
		 preferencesWrapper = new PreferencesWrapper(this);
		 
		 
		LoadViews();
		CreditCardTV.setOnClickListener(this);
		ScratchCardTV.setOnClickListener(this);
		CountryForRatesTV.setOnClickListener(this);
		
		CLI = SipConfigManager.getPreferenceStringValue(
				getApplicationContext(), "username");
		// The request runs off the UI thread, so the cached balance below is set without waiting
		// for it.
		GetCreditAPIAsync getCredit = new GetCreditAPIAsync(
				getApplicationContext(), BalanceValuesTV);
		getCredit.execute(CLI); 

		String creditAmount = SipConfigManager.getPreferenceStringValue(this,
				"credit_amount", "");
		
		// An empty preference, its default, shows the currency followed by "0.0".
		if (creditAmount.equals("")) {
			BalanceValuesTV.setText(preferencesWrapper.getCurrency() + "0.0");
		} else {
			BalanceValuesTV.setText(preferencesWrapper.getCurrency()
					+ creditAmount);
		}
		
		
		
		// ScratchCardTV keeps its click listener, but a view set to GONE takes no taps.
		if(!preferencesWrapper.isPakServerUser()){
			  infoText = (TextView)findViewById(R.id.descText);
			  infoText.setText("Add credit directly through credit/debit card and feel free to talk, chat and share.");
			  orTV.setVisibility(View.GONE);
			  ScratchCardTV.setVisibility(View.GONE);
		}	

		
		imgBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Billingflow.this.finish();

			}
		});
		
		// A tap on the title closes the screen, the same as the back button.
		titleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Billingflow.this.finish();
				
			}
		});

		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// CountryForRatesTV also uses this listener, but its id matches no case, so its taps fall
		// to default and do nothing.
		case R.id.tv_ScratchCard:
			
			startActivity(new Intent(Billingflow.this,
					ScratchCardPopup.class));
			
			break;
		case R.id.tv_CreditCard:
			
				startActivity(new Intent(Billingflow.this,
								CreditDebitDialog.class));
				
				
			break;
		default:
			break;
		}
	}
	
	/**
	 * Must run after setContentView and before the listeners are set in onCreate, because the view
	 * fields stay null until it runs.
	 */
	public void LoadViews(){
		BalanceValuesTV= (TextView)findViewById(R.id.tv_BalaceValue);
		ScratchCardTV= (TextView)findViewById(R.id.tv_ScratchCard);
		CreditCardTV= (TextView)findViewById(R.id.tv_CreditCard);
		orTV= (TextView)findViewById(R.id.tv_OR);
		CountryForRatesTV= (TextView)findViewById(R.id.tv_CountryForRates);
		infoText= (TextView)findViewById(R.id.descText);
	}

}
