/*
 * Backs a contact search list: each filter query runs ContactsWrapper's contact search (T9 or
 * plain, per isT9) on a background thread, and the returned cursor also feeds an AlphabetIndexer
 * for fast-scroll sections. bindView fills each row with name, number, photo and action icons,
 * choosing the dial icon and the message button's action by an on-net check of the number. Each
 * row's data goes into a CallRowInfos tag on its clickable views, and the click listeners read it
 * back to place a call, open a message screen or open a contact screen. Calls go out only after
 * setOnCallLogActionListener has been given a listener, and convertToString rewrites numbers for
 * the account last passed to setSelectedAccount.
 */
package com.brimeno.utils.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.brimeno.api.SipProfile;
import com.brimeno.api.SipUri;
import com.brimeno.models.CallerInfo;
import com.brimeno.models.Filter;
import com.brimeno.ui.contacts.ContactsAdapter;
import com.brimeno.ui.contacts.ContactsListItemViews;
import com.brimeno.ui.contacts.PhoneCallDetails;
import com.brimeno.ui.contacts.ViewOffNetContact;
import com.brimeno.ui.contacts.ViewOnNetContact;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.ui.messages.MessageFragment;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.brimeno.utils.FontsUtils;
import com.wt.hiapp.R;

import java.util.Calendar;

public class ContactsSearchAdapterCustom extends CursorAdapter implements SectionIndexer {

	/**
	 * Created by the first query and then re-pointed at each new cursor, so it stays null until a
	 * search has run.
	 */
	AlphabetIndexer alphaIndexer;

	/**
	 * Stays INVALID_ID until setSelectedAccount is called, and convertToString passes it to
	 * Filter.rewritePhoneNumber.
	 */
	private long currentAccId = SipProfile.INVALID_ID;
	public boolean isT9 = false;
	
	private final Context mContext;
	public static String contact_account_id_updated = null ;
	private boolean msgIconVisibility = false;
    
	public ContactsSearchAdapterCustom(Context context, boolean isT9, boolean msgIconVisibility) {
		// Starts with no cursor and with auto-requery off; rows appear only once a filter query
		// returns a cursor.
		super(context, null, false);
		mContext = context;
		this.isT9 = isT9;	
		this.msgIconVisibility =msgIconVisibility;
	}

	public final void setSelectedAccount(long accId) {
		currentAccId = accId;
	}
    
	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.contact_list_item, parent, false);
    }
    
    
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ContactsWrapperCustom.getInstance().bindAutoCompleteView(view, context, cursor);
		 // A new holder is built and stored as the view's tag on every bind, and the next line
		 // reads that tag back.
		 findAndCacheViews(view);
		 ContactsListItemViews views = (ContactsListItemViews) view.getTag();		
         views.primaryActionView.setVisibility(View.VISIBLE);	 
         
         // Fixed for the adapter's life by the constructor flag; INVISIBLE keeps the icon's space
         // in the row, unlike GONE.
         if(!msgIconVisibility){
        	 views.oneClickMessage.setVisibility(View.INVISIBLE);
         }
         else{
        	 views.oneClickMessage.setVisibility(View.VISIBLE);
         }
         
         int nummberColIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);	//data1
		 int nameColIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		 String number = cursor.getString(nummberColIndex);
		 
		 long date = Calendar.getInstance().getTimeInMillis();
		 
		 // Set before the early return below, so a row that skips rebinding still has its photo
		 // click handler.
		 views.quickContactView.setOnClickListener(quickContactClickListener);
         
         String currentNumber = (String) view.getTag(R.id.number);
         // Skips the rest of binding when the view's R.id.number tag already holds this row's
         // number.
         if (currentNumber != null && currentNumber.equals(number)) {
        	 return;
         }
                 
         CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, number);
 		 Uri personUri = callerInfo.contactContentUri;
		
		 String name = cursor.getString(nameColIndex);
		 int ntype = callerInfo.numberType;
		 String label = callerInfo.phoneLabel;
		 CharSequence formattedNumber = SipUri.getCanonicalSipContact(number, false);
		 // A one-entry call-type array whose only entry the loop sets to OUTGOING_TYPE, as
		 // PhoneCallDetails expects one type per call.
		 int[] parts = new int[1];
	        for (int i = 0; i < parts.length; i++) {
	        	parts[i] = Calls.OUTGOING_TYPE;
	        }
	        
	        PhoneCallDetails details;
	        // Without a display name, the shorter constructor is used and the caller's number
	        // type, label and contact URI are left out.
	        if (TextUtils.isEmpty(name)) {
	            details = new PhoneCallDetails(number, formattedNumber, parts, date, 1000L);
	        } else {
	            details = new PhoneCallDetails(number, formattedNumber, parts, date, 1000L, name, ntype, label, personUri,null);
	        }
	        
	        /* FONTS TypeFace*/
	       Typeface tf = FontsUtils.getMainFont(mContext);
		   views.phoneCallDetailsViews.nameView.setTypeface(tf);
		   views.phoneCallDetailsViews.numberView.setTypeface(tf);
		   ImageView msgButton = (ImageView) view.findViewById(R.id.message_action_icon);
		   // Set here and then set again in the on-net branch below; the off-net branch replaces
		   // it with the invite listener.
		   msgButton.setOnClickListener(OneClickMessageListener);
		  
		   // The same on-net check as the contact screens, against the stored on-net number list.
		   // The chosen branch sets both the dial icon and which listener the message button gets.
		   if(ContactsWrapper.getInstance().isContactOnNet(mContext, number)){			   // If the number is in the On net address book list.
		   		   views.secondaryActionView.setImageResource(R.drawable.contact_list_dial_onnet_icon);
                   views.secondaryActionView.setVisibility(View.VISIBLE);
                   
                   msgButton.setImageResource(R.drawable.ic_message_action);
                   msgButton.setOnClickListener(OneClickMessageListener);
		  }
		   else{
			   views.secondaryActionView.setImageResource(R.drawable.contact_list_dial_offnet_icon);
               views.secondaryActionView.setVisibility(View.VISIBLE);
               
               msgButton.setImageResource(R.drawable.ic_message_invite);
               msgButton.setOnClickListener(OneClickInviteListener);
		   }
		   
		   setPhoto(views, callerInfo);
        
        // One shared object is tagged on all four clickable views, so every listener sees the same
        // name, number and contact URI for this row.
        final CallRowInfos objRowInfos = new CallRowInfos();
        objRowInfos.name = name;
        objRowInfos.numberLabel = callerInfo.numberLabel;
        objRowInfos.number = number;
        objRowInfos.numberType = callerInfo.numberType;
        objRowInfos.contactcontenturi = callerInfo.contactContentUri;
        views.primaryActionView.setTag(objRowInfos);
        views.secondaryActionView.setTag(objRowInfos);
        views.quickContactView.setTag(objRowInfos);
        msgButton.setTag(objRowInfos);

        // Runs last so it overrides the VISIBLE set in either branch above: a row with an empty or
        // null number shows no dial button.
        views.secondaryActionView.setVisibility(TextUtils.isEmpty(number) ? View.GONE : View.VISIBLE);
	}
	
	 /**
     * Set the photo for the contact.
     *
     * @param views the ContactListItemViews holder for the current contact.
     * @param ci the CallerInfo object for the current contact.
     */
    private void setPhoto(ContactsListItemViews views, CallerInfo ci) {
        // Set the photo, if found
        ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(mContext, views.quickContactView,
        		ci, R.drawable.ic_contact_picture_holo_dark);
    }


	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		  
		// Runs off the UI thread; isT9 decides which kind of match the wrapper's search makes on
		// the constraint.
		Cursor c = ContactsWrapper.getInstance().searchContact(mContext, constraint, isT9);
		
		if (alphaIndexer == null) {
			// Sections are the 26 letters A to Z, taken from the column the wrapper reports as
			// indexable for this cursor.
			alphaIndexer = new AlphabetIndexer(c, ContactsWrapper.getInstance().getContactIndexableColumnIndex(c), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		} else {
			// Later queries keep the same indexer and only swap its cursor, so the section list
			// stays the same.
			alphaIndexer.setCursor(c);
		}
		
		return c;
	}
	
	 // Listener that places calls from a row
    private ContactsAdapter.OnCallLogAction callLogActionListener = null;
   	    
	/**
	 * Row data carried in view tags from bindView to the click listeners.
	 */
	public class CallRowInfos{
        public Long accId;	
        public String name;
        public String numberLabel;
        public String number;
        public int numberType;
        public int position;     
        public long[] callIds;
        public Uri contactcontenturi;
    }
	
	// Set incoming object of "OnCallLogAction" type
    public void setOnCallLogActionListener(ContactsAdapter.OnCallLogAction l){
    	callLogActionListener = l;    	
    }
    
   
    /**
     * Only the secondary action button is configured from these details.
     */
    public void setPhoneCallDetails(ContactsListItemViews views, PhoneCallDetails details) {
        configureCallSecondaryAction(views, details);
    }

    /**
     * Configures the secondary action button of a row.
     *
     * @param views ContactListItemViews to configure.
     * @param details PhoneCallDetails of the row.
     */
    private void configureCallSecondaryAction(ContactsListItemViews views, PhoneCallDetails details) {
        // Forces the button visible before its icon is chosen.
        views.secondaryActionView.setVisibility(View.VISIBLE);

        Drawable secAction = null;

        // Without a defined secondary action drawable, use the default dial icon
        if (secAction == null) {
            views.secondaryActionView.setImageResource(R.drawable.ic_contact_dial_one_click);
        } else {
            views.secondaryActionView.setImageDrawable(secAction);    
        }
    }
    

	private void findAndCacheViews(View view) {
        // Get the views to bind to
        ContactsListItemViews views = ContactsListItemViews.fromView(view);
        // Turning off clicks on the primary view leaves the secondary button, message icon and
        // photo as the row's touch targets.
        views.primaryActionView.setLongClickable(false);
	    views.primaryActionView.setClickable(false);
	    views.secondaryActionView.setOnClickListener(mSecondaryActionListener);
	    view.setTag(views);
	}
	
	/**
     * Listener that places a call when the call icon is clicked
     */
    private final View.OnClickListener mSecondaryActionListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// The tag is the CallRowInfos set in bindView.
        	CallRowInfos cri = (CallRowInfos) view.getTag();
            // With no listener registered, a tap on the dial button does nothing.
            if (callLogActionListener != null) {
                // Verify if the call Log Action Listener is present
        		callLogActionListener.placeCall(cri.number, cri.accId);
            }
        }
    };
    
    private final View.OnClickListener OneClickInviteListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Shares the invite_sms string as plain text through a chooser; nothing from the
			// tapped row is used.
			Intent sendIntent = new Intent().setAction(Intent.ACTION_SEND)
	                .putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.invite_sms))
	                .setType("text/plain");
			mContext.startActivity(Intent.createChooser(sendIntent, "Share"));
		}	
    };    
    
    /**
     * Click Listener to show the message page.
     */
    private final View.OnClickListener OneClickMessageListener = new View.OnClickListener() {
        public void onClick(View view) {
        	CallRowInfos cri = (CallRowInfos) view.getTag();
        	// The row's number is formatted once and the same value is passed as both arguments to
        	// MessageFragment.getArguments.
        	String remoteContact = CallsUtils.FormatNumber(mContext, cri.number);
        	Bundle b = MessageFragment.getArguments(remoteContact, remoteContact);	
        	Intent i = new Intent(mContext, MessageActivity.class);
        	i.putExtras(b);
        	mContext.startActivity(i);
        }
    };    
    
    private final View.OnClickListener quickContactClickListener = new View.OnClickListener () {
		@Override
		public void onClick(View v) {
			CallRowInfos cri = (CallRowInfos) v.getTag();
			// A null tag means the view was never given row data by bindView, so no screen is
			// opened.
			if (cri != null) {
				Intent intentContact;
        		 // The same on-net check as in bindView picks which contact screen opens, so it
        		 // matches the dial icon the row shows.
        		 if(!ContactsWrapper.getInstance().isContactOnNet(mContext,cri.number)){
        			 intentContact = new Intent(mContext, ViewOffNetContact.class);
        			 }
        		 else{
        			 intentContact = new Intent(mContext, ViewOnNetContact.class);
        			 }
				   
                   intentContact.putExtra(ContactsAdapter.CONTACT_NAME_KEY, cri.name);
                   intentContact.putExtra(ContactsAdapter.CONTACT_NO_KEY, cri.number);
                   intentContact.putExtra(ContactsAdapter.CONTACT_LABEL_KEY, cri.numberLabel);
                   intentContact.putExtra(ContactsAdapter.CONTACT_TYPE_KEY,  cri.numberType);
                   intentContact.putExtra(ContactsAdapter.CONTACT_ACCOUNT_ID_KEY, cri.accId);
                   // These static fields on ContactsAdapter are assigned just before the screen
                   // starts; each later click overwrites them.
                   ContactsAdapter.Contact_Content_uri = cri.contactcontenturi;
                   
                // Store the CallerInfo to pass it to View Contact Activity
                  ContactsAdapter.callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, cri.number);

                  mContext.startActivity(intentContact);
			}
			 // Logged on every tap, whether or not a screen was opened.
			 Log.e("cri","on contact search click");
		}		
	};
	    
	    
    
	@Override
	public final CharSequence convertToString(Cursor cursor) {
		// Builds the text for the chosen row from the cursor's current position.
		CharSequence number = ContactsWrapper.getInstance().transformToSipUri(mContext, cursor);
		// An empty or null result is returned as it is, without rewriting.
		if (!TextUtils.isEmpty(number)) {
			// stripSeparators keeps digits and dial characters, for example "+1 (555) 123-4567"
			// becomes "+15551234567", before the account's rewrite rules are applied.
			String numberStr = PhoneNumberUtils.stripSeparators(number.toString());
			number = Filter.rewritePhoneNumber(mContext, currentAccId, numberStr);
		}
		return number;
	}

	
	///
	// Section Indexer methods
	/////
	
	
	@Override
	public int getPositionForSection(int section) {
		// Before the first query there is no indexer, and every position maps to 0.
		if (alphaIndexer != null) {
			try {
				// The indexer can throw while its cursor is not ready; that case falls through to
				// 0.
				return alphaIndexer.getPositionForSection(section);
			} catch (CursorIndexOutOfBoundsException e) {
				// Cursor probably not yet ready.
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (alphaIndexer != null) {
			try {
				return alphaIndexer.getSectionForPosition(position);
			} catch (CursorIndexOutOfBoundsException e) {
				// Cursor probably not yet ready.
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Returns null until the first query has created the indexer.
		if (alphaIndexer != null) {
			return alphaIndexer.getSections();
		}
		return null;
	}
}
