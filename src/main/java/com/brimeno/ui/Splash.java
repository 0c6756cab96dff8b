package com.brimeno.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Window;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.prefs.VerifySmsCode;
import com.brimeno.utils.PreferencesProviderWrapper;
import com.wt.hiapp.R;

import java.util.Calendar;

public class Splash extends Activity {
	private final int SPLASH_DISPLAY_LENGHT = 1250;

	private PreferencesProviderWrapper prefProviderWrapper;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.splashscreen);
		SipHome.statusbarColorChange(this);
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		
			try{
				String strTimeInMillis = SipConfigManager.getPreferenceStringValue(Splash.this, "splash_last_shown", "");

				if(strTimeInMillis != null && (strTimeInMillis == "" ||	!DateUtils.isToday(Long.parseLong(strTimeInMillis)))){
					Calendar c = Calendar.getInstance(); 
					SipConfigManager.setPreferenceStringValue(Splash.this, "splash_last_shown", 
							""+c.getTimeInMillis());
					new Handler().postDelayed(new Runnable() {
						public void run() {
							/* Create an intent that will start the main activity. */
							Intent mainIntent = new Intent(Splash.this,
									SipHome.class);
							Splash.this.startActivity(mainIntent);
							/* Finish splash activity since we don't want to go back to it anymore. */
							Splash.this.finish();
						}
					}, SPLASH_DISPLAY_LENGHT);
				}else{
					// After an earlier registration attempt continue with SMS code verification
					if (prefProviderWrapper
							.getPreferenceBooleanValue("has_already_made_attempt", false)) {
						Intent verifyCodeSmsIntent = new Intent(this,
								VerifySmsCode.class);
						startActivity(verifyCodeSmsIntent);
						finish();
					} else {
						Intent mainIntent = new Intent(Splash.this,
								SipHome.class);
						Splash.this.startActivity(mainIntent);
						/* Finish splash activity since we don't want to go back to it anymore. */
						Splash.this.finish();
					}
				}
			}catch (Exception e) {
				Intent mainIntent = new Intent(Splash.this,
						SipHome.class);
				Splash.this.startActivity(mainIntent);
				/* Finish splash activity since we don't want to go back to it anymore. */
				Splash.this.finish();
			}
		
	}

}
