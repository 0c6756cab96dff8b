/*
 * Redeems a scratch-card PIN with the credit server on a background thread and reports the outcome
 * as a toast. onPreExecute shows a progress dialog that cannot be cancelled and reads the stored
 * virtual number. doInBackground builds a POST URL from data[1] and that number, sends the stored
 * token as a header, and returns either the response body or a marker string. onPostExecute maps
 * the marker, or the parsed Status, ReturnCode and Reason tags, to a message and closes the
 * dialog. The virtualNumber field carries state from the UI-thread step to the background step, so
 * it depends on AsyncTask running onPreExecute first.
 */
package com.brimeno.credit;

import com.brimeno.utils.ServerConfigrations;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.SslCertificateClass;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class AddCreditAPIAsync extends AsyncTask<String, Void, String> {

	/**
	 * Builds the progress dialog and toasts and reads preferences.
	 */
	Context mContext;
	private String encryptedCode;
	ProgressDialog progressDialog;

	URL url = null;
	HttpURLConnection con = null;
	private SslCertificateClass sslCert;
	String responseBody;
	/**
	 * These marker strings are returned by doInBackground, and onPostExecute compares them by
	 * reference, which matches only because these same constant objects are returned.
	 */
	private static final String ERROR_TIMEOUT = "error_timeout";
	private static final String EXCEPTION = "exception";
	private String virtualNumber;

	public AddCreditAPIAsync(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Verifying Pin. Please Wait.");
		progressDialog.show();

		// Read on the UI thread before the background step starts; doInBackground sends the
		// literal notExit as cli when this is null.
		virtualNumber = SipConfigManager.getPreferenceStringValue(mContext,
				"virtual_number");

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... data) {

		sslCert = new SslCertificateClass();
		String url_add_credit;
		String result = null;
		

		// Only data[1] is sent, as the sc parameter, but at least two arguments are required.
		if (data.length > 1) {
			
			if (virtualNumber!=null) {
				url_add_credit = "https://" + ServerConfigrations.CREDIT_SERVER
						+ ":8443/AuthenticationTicTalk/AuthenticationService?type=adcrt&sc="
						+ data[1] + "&cli=" + virtualNumber;
				
				
			}else{
				url_add_credit = "https://" + ServerConfigrations.CREDIT_SERVER
						+ ":8443/AuthenticationTicTalk/AuthenticationService?type=adcrt&sc="
						+ data[1] + "&cli="+"notExit";
			
				
			}

			encryptedCode = SipConfigManager.getPreferenceStringValue(mContext,
					"token");

			try {

				url = new URL(url_add_credit);
				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("user-agent", "android");
				con.setRequestProperty("autherization", "YOUR_AUTH_TOKEN");
				con.setRequestProperty("token", encryptedCode);
				con.setRequestMethod("POST");

				con.setDoInput(true);
				con.setDoOutput(true);

				try {
					if (con != null) {
						// Only HTTP 200 reads the body. Any other code throws, is logged by the
						// inner catch, and leaves responseBody null, so onPostExecute shows the
						// generic failure toast. A SocketTimeoutException is an IOException, so
						// one thrown here is also caught by this inner block and not by the outer
						// timeout catch.
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

							responseBody = sslCert.readHttpInputStreamToString(con);
						} else {
							throw new IOException(con.getResponseMessage());
						}

					}
				} catch (IOException IOE) {
					IOE.printStackTrace();
				}

				result = responseBody;

			} catch (ConnectTimeoutException e) {
				result = ERROR_TIMEOUT;
			} catch (SocketTimeoutException e) {
				result = ERROR_TIMEOUT;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				result = EXCEPTION;
			} catch (IOException e) {
				e.printStackTrace();
				result = EXCEPTION;
			} finally {

				con.disconnect();

			}

		} else {
			// This text has no tags, so onPostExecute parses no Status, Reason or ReturnCode from
			// it and shows the invalid PIN toast.
			result = "Incomplete Info for sending to server.";
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// A reference check that is true only for the ERROR_TIMEOUT constant returned above.
		if (result == ERROR_TIMEOUT) {

			Toast.makeText(mContext, "Attempt Timed out. Please try again.",
					Toast.LENGTH_LONG).show();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		} else if (result == EXCEPTION || result == null) {

			Toast.makeText(mContext,
					"Some problem occured while loading Scratch Card. Please try again.",
					Toast.LENGTH_LONG).show();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		} else {

			int intStart = 0;
			int intEnd = 0;

			// parsing Status tag

			intStart = result.indexOf("<Status>");
			intEnd = result.indexOf("</Status>");
			String statusText = null;
			if (intEnd != -1 && intStart != -1) {
				statusText = result.substring(intStart, intEnd);
			}

			intStart = 0;
			intEnd = 0;
			intStart = result.indexOf("<ReturnCode>");
			// Adding 12, the length of the opening tag, skips past it. For
			// "<ReturnCode>0</ReturnCode>" at offset 0, the start becomes 12 and the end 13, which
			// gives "0".
			intStart += 12;
			intEnd = result.indexOf("</ReturnCode>");
			String returnCode = null;
			if (intEnd != -1 && intStart != -1) {
				returnCode = result.substring(intStart, intEnd);
			}

			intStart = 0;
			intEnd = 0;
			intStart = result.indexOf("<Reason>");
			intEnd = result.indexOf("</Reason>");
			String reason = null;
			if (intEnd != -1 && intStart != -1) {
				reason = result.substring(intStart, intEnd);
			}

			// When both Status and Reason are present, code "500" is split by the text of the
			// reason, and any other code shows the raw status and reason.
			if (statusText != null && reason != null) {
				if (returnCode != null && returnCode.equals("500")
						&& reason.contains("notfound")) {
					Toast.makeText(mContext,
							"Invalid PIN number. Please try again.",
							Toast.LENGTH_LONG).show();

				} else if (returnCode != null && returnCode.equals("500")
						&& reason.contains("used")) {
					Toast.makeText(mContext, "PIN number already used.",
							Toast.LENGTH_LONG).show();

				} else if (returnCode != null && returnCode.equals("500")) {

					Toast.makeText(mContext,
							"Couldn't load credit. Please try again.",
							Toast.LENGTH_LONG).show();

				} else {
					Toast.makeText(
							mContext,
							"Add Credit Result:\n" + statusText + "\n"
									+ reason, Toast.LENGTH_LONG).show();

				}
			}

			else {

				// When Status or Reason is absent, only return code "0" counts as success. Any
				// other code, or a missing ReturnCode, is reported as an invalid PIN.
				if (returnCode != null && returnCode.equals("0")) {
					Toast.makeText(mContext,
							"Credit loaded successfully. PIN redeemed",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext,
							"Invalid PIN number. Please try again.",
							Toast.LENGTH_LONG).show();
				}
			}

			// The progress dialog is dismissed on every path through onPostExecute.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			super.onPostExecute(result);

		}

	}

}
