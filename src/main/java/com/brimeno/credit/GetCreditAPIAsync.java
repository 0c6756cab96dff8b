/*
 * Fetches the user's credit balance from the authentication server on a background thread and
 * applies the reply on the UI thread. doInBackground sends a POST carrying the stored "token"
 * preference and keeps the raw reply text in responseBody. onPostExecute pulls tagged values out
 * of that text by plain string search. A ReturnCode of "0" stores the balance, formatted to one
 * decimal, in preferences and shows it in the given TextView; "2000002" clears the payment-account
 * flag; any other code except "90001" raises a toast.
 */
package com.brimeno.credit;

import com.brimeno.utils.ServerConfigrations;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.SslCertificateClass;
import com.brimeno.utils.PreferencesProviderWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the available credit from the server and shows it.
 */
public class GetCreditAPIAsync extends AsyncTask <String, Void, String>{
	URL url = null;
	/**
	 * Set in doInBackground and checked for null before the reply is read, so a failure while
	 * building the URL or opening the connection skips the request.
	 */
	HttpURLConnection con = null;
	Context mContext;
	String responseBody;
	ProgressDialog progressDialog;
	TextView txt_Balance;
	private String encryptedCode;
	private SslCertificateClass sslCert;
	private PreferencesProviderWrapper prefWrapper;

	/**
	 * txt_balance may be null; the balance is then still stored in preferences but not shown.
	 */
	public GetCreditAPIAsync(
			Context context,
			TextView txt_balance) {
		mContext=context;
		txt_Balance=txt_balance;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... data) {
		String returnValue = null;
		// Only the number of arguments is checked and their values are never read, so execute
		// needs at least one argument of any value.
		if(data.length!=0){
			String urlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/AuthenticationTicTalk/AuthenticationService?type=gtcrt";
			sslCert = new SslCertificateClass();
			encryptedCode = SipConfigManager.getPreferenceStringValue(mContext, "token");
	        try {
	            url = new URL(urlString);
	            con = (HttpURLConnection) url.openConnection();
	            con.setRequestProperty("user-agent", "android");
	            con.setRequestProperty("autherization", "AUTHORIZATION_KEY_PLACEHOLDER");
	            con.setRequestProperty("token", encryptedCode);
	            con.setRequestMethod("POST");
	            con.setDoInput(true);
	            con.setDoOutput(true);
	        } catch (MalformedURLException e1) {
	            e1.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        if (con != null) {
	            try {
					// A non-200 status becomes an IOException so it shares the logging path;
					// responseBody then stays null, and onPostExecute ignores a null result.
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { // okay
						responseBody = sslCert.readHttpInputStreamToString(con);
					} else {
						throw new IOException(con.getResponseMessage());
					}
	            } catch (IOException e) {
					e.printStackTrace();
				} finally {
	                // Runs on success and failure alike, so the connection is always released.
	                con.disconnect();
	            }
			}
	        returnValue=responseBody;
		}else
			returnValue="Incomplete Info for sending to the API.";
        return returnValue;
	}

	@Override
	protected void onPostExecute(String result) {
		if(result!=null ) {
			prefWrapper = new PreferencesProviderWrapper(mContext);

			String Status = null;
			if(result.indexOf("<Status>")!=-1 && result.indexOf("</Status>")!=-1){
				Status=result.substring(result.indexOf("<Status>"),result.indexOf("</Status>"));
			}

			String Reason = null;
			if (result.indexOf("<Reason>")!=-1 && result.indexOf("</Reason>")!=-1) {
				Reason = result.substring(result.indexOf("<Reason>"), result.indexOf("</Reason>"));
			}

			String statusMessage=null;
			if(Status!=null)
				statusMessage=Status+"\n";
			if(Reason!=null)
				statusMessage+=Reason;

			if(statusMessage!=null){
				// Cuts from the opening tag up to the closing tag, then strips the opening tag;
				// for example "<ReturnCode>0</ReturnCode>" gives "0".
				String ResponseCode=result.substring(result.indexOf("<ReturnCode>"),result.indexOf("</ReturnCode>")).replace("<ReturnCode>", "");

				if(ResponseCode.equals("0")){
					String balance=result.substring(result.indexOf("<Balance>"),result.indexOf("</Balance>")).replace("<Balance>", "");
                    if(balance!=null){
                        try{
                            // For example "125.37" becomes "125.4"; if parsing fails, the raw text
                            // is kept as it is.
                            balance = String.format("%.1f",Float.parseFloat(balance)); //convert to float and format to one digit after decimal
                        }catch(Exception e){
                        }
                        SipConfigManager.setPreferenceStringValue(mContext,"credit_amount",balance); //stored in preferences for global access
                        //set the flag that the user has a payment account
                        prefWrapper.setPreferenceStringValue("has_no_payment_account","1");
                        //show the balance
                        if(txt_Balance!=null)
                        txt_Balance.setText("Rs."+balance);
                    }
                }else if(ResponseCode.equals("2000002")) {
                    // Marks the user as having no payment account and shows no message.
                    prefWrapper.setPreferenceStringValue("has_no_payment_account","0");

                } else if(!ResponseCode.equals("90001")) {
					Toast.makeText(mContext, "Getting Credit Failed:\n"+ statusMessage, Toast.LENGTH_LONG).show();
				}

			}else{
				Toast.makeText(mContext, "Couldn't update Credit. ", Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}
}
