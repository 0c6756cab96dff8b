package com.brimeno.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brimeno.api.SipCallSession;
import com.brimeno.api.SipConfigManager;
import com.wt.hiapp.R;

public class CallsUtils {
	
	/**
	 * State codes outside 0 to 6 give an empty string.
	 */
	public static final String getStringCallState(SipCallSession call, Context ctxt) {
		String callState = "";
		
		switch (call.getCallState()) {
		case 1:
			callState = ctxt.getString(R.string.call_state_calling);
			break;
		case 5:
			callState = ctxt.getString(R.string.call_state_confirmed);
			break;
		case 4:
			callState = ctxt.getString(R.string.call_state_connecting);
			break;
		case 6:
			callState = ctxt.getString(R.string.call_state_disconnected);
			break;
		case 3:
			callState = ctxt.getString(R.string.call_state_early);
			break;
		case 2:
			callState = ctxt.getString(R.string.call_state_incoming);
			break;
		case 0:
			callState = ctxt.getString(R.string.call_state_null);
			break;
		default:
			break;
		}
		return callState;
	}

	/**
	 * format number as <countrycode><number>, using the region of the account number
	 * for numbers given without a country code.
	 */
	public static String FormatNumber(Context context, String strphonenumber){
		
		Phonenumber.PhoneNumber parsedNumber=null;
		String strUserNumber=null;
		
		strphonenumber = PhoneNumberUtils.stripSeparators(strphonenumber);
		
		strphonenumber=strphonenumber.replace("+", "");
		
		// Input with any non-digit character only keeps its digits and dots and is returned
		// without country-code handling, so "a12.3" becomes "12.3".
		if (!strphonenumber.matches("[0-9]+")) {
			strphonenumber =strphonenumber.toString().replaceAll("[^0-9.]", "");
		}
		else {
			// An international "00" prefix is dropped, so "0049301234" continues as "49301234".
			if (strphonenumber.startsWith("+"))
				strphonenumber=strphonenumber.replace("+", "");
			else 
				if (strphonenumber.startsWith("00"))
				strphonenumber=strphonenumber.substring(2);
    
			//get country code according to the account
			PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			strUserNumber= SipConfigManager.getPreferenceStringValue(context, "phone_number_account");
			// Without an account number in the preferences, or with one that does not parse,
			// all-digit input yields null.
			if (strUserNumber!=null){
				Phonenumber.PhoneNumber ctp = null; //country Phone
				try {
					// The account number is stored without "+", so it is prefixed and parsed with
					// region "001" to take its country code from the digits themselves.
					ctp = pnu.parse("+"+strUserNumber, "001");
				} catch (NumberParseException e) { e.printStackTrace(); return null;}
				
				try {
					// A leading "0" marks a national number, read in the account's region; other
					// digits are read as already starting with a country code.
					if (strphonenumber.startsWith("0"))
						parsedNumber = pnu .parse(strphonenumber, pnu.getRegionCodeForNumber(ctp)); //local number: use the region of the account number
					else
						parsedNumber = pnu .parse("+"+strphonenumber, pnu.getRegionCodeForNumber(ctp));
					} catch (NumberParseException e) {e.printStackTrace();}
					catch(Exception e){e.printStackTrace();}
				if (parsedNumber==null){
					try {
						parsedNumber = pnu .parse(strphonenumber, pnu.getRegionCodeForNumber(ctp));
							   						
				    } catch (NumberParseException e) {
				        
				    	// Digits the parser rejects, as not a number or for any other reason, are
				    	// returned as the stripped digits.
				    	if (e.getErrorType().name().equals("NOT_A_NUMBER")) {
				    		return strphonenumber;
				    	}
				    	e.printStackTrace();
				    	return strphonenumber;
				    }
				}
		   		
				// Country code 0 means no country was found, so the first "0" becomes the
				// account's code: account 44 turns "0123" into "44123".
				if (parsedNumber.getCountryCode()==0)
					strphonenumber=strphonenumber.replaceFirst("0",String.valueOf(ctp.getCountryCode())); //in case it starts with zero
				else 
					strphonenumber=String.valueOf(parsedNumber.getCountryCode()) +String.valueOf(parsedNumber.getNationalNumber());}
			else
				strphonenumber=null;
		}
		return strphonenumber;
		
	}

	/**
	 * format number as <countrycode>:<number>, using the region of the account number
	 * for numbers given without a country code.
	 */
	public static String FormatNumberWithOutCountryCode(Context context, String strphonenumber){
		
		Phonenumber.PhoneNumber parsedNumber=null;
		String strUserNumber=null;
		
		strphonenumber = PhoneNumberUtils.stripSeparators(strphonenumber);
		
		strphonenumber=strphonenumber.replace("+", "");
		
		if (!strphonenumber.matches("[0-9]+")) {
			strphonenumber =strphonenumber.toString().replaceAll("[^0-9.]", "");
		}
		else {
			if (strphonenumber.startsWith("+"))
				strphonenumber=strphonenumber.replace("+", "");
			else 
				if (strphonenumber.startsWith("00"))
				strphonenumber=strphonenumber.substring(2);
    
			//get country code according to the account
			PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
			strUserNumber= SipConfigManager.getPreferenceStringValue(context, "phone_number_account");
			if (strUserNumber!=null){
				Phonenumber.PhoneNumber ctp = null; //country Phone
				try {
					ctp = pnu.parse("+"+strUserNumber, "001");
				} catch (NumberParseException e) { e.printStackTrace(); return null;}
				
				try {
					if (strphonenumber.startsWith("0"))
						parsedNumber = pnu .parse(strphonenumber, pnu.getRegionCodeForNumber(ctp)); //local number: use the region of the account number
					else
						parsedNumber = pnu .parse("+"+strphonenumber, pnu.getRegionCodeForNumber(ctp));
					} catch (NumberParseException e) {e.printStackTrace();}
					catch(Exception e){e.printStackTrace();}
				if (parsedNumber==null){
					try {
						parsedNumber = pnu .parse(strphonenumber, pnu.getRegionCodeForNumber(ctp));
							   						
				    } catch (NumberParseException e) {
				        
				    	if (e.getErrorType().name().equals("NOT_A_NUMBER")) {
				    		return strphonenumber;
				    	}
				    	e.printStackTrace();
				    	return strphonenumber;
				    }
				}
		   		
				if (parsedNumber.getCountryCode()==0)
					strphonenumber=strphonenumber.replaceFirst("0",String.valueOf(ctp.getCountryCode())); //in case it starts with zero
				else 
					strphonenumber=String.valueOf(parsedNumber.getCountryCode()) +":" +String.valueOf(parsedNumber.getNationalNumber());}
			else
				strphonenumber=null;
		}
		return strphonenumber;
		
	}


}
