/*
 * Asks for a scratch-card PIN to add credit. On submit, it reads the stored "username" through
 * SipConfigManager and hands it, together with the typed PIN, to AddCreditAPIAsync. The cancel
 * button and the close icon both finish the activity without submitting.
 */
package com.brimeno.ui.calllog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.credit.AddCreditAPIAsync;
import com.brimeno.utils.FontsUtils;
import com.wt.hiapp.R;

public class ScratchCardPopup extends AppCompatActivity {
	public static final String CALLER_NAME = "caller_name";
	public static final String MESSAGE = "caller_message";
	public Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.scratch_card_activity);
	    // The single font from FontsUtils is applied to the header, submit and cancel buttons.
	    typeface=FontsUtils.getMainFont(this);
	    
	    
	    final EditText etInputScratchCardNumber = (EditText) findViewById(R.id.etPinNumber);	    
	    Button txtHeader = (Button) findViewById(R.id.title);
	    txtHeader.setTypeface(typeface);
	    
	    Button b = (Button) findViewById(R.id.button_submit);
	    
	    Button cancel = (Button) findViewById(R.id.btn_scratch_cancel);	    
	    
	    cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    b.setOnClickListener(new View.OnClickListener() {
	    	
		    @Override
			public void onClick(View v) {
		    	
		    	// The stored username and the PIN text as typed are passed to execute in that
		    	// order (CLI, then PIN); each tap creates a new task.
		    	String CLI = SipConfigManager.getPreferenceStringValue(ScratchCardPopup.this, "username");
		    	String PIN = etInputScratchCardNumber.getText().toString();
		    	
		    	AddCreditAPIAsync task = new AddCreditAPIAsync(ScratchCardPopup.this);
		    	task.execute(CLI,PIN);
			}
	    });  	    	    
	    
		b.setTypeface(typeface);
		cancel.setTypeface(typeface);
		
		// The close icon behaves like cancel and just finishes the activity.
		ImageView im=(ImageView) findViewById(R.id.close_ib);
		im.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	
}
