/*
 * Uploads the device's phone contacts to the server and acts as the listener for the SOAP replies.
 * SyncContactsWithServerSip sends the list only when no earlier upload time is stored or a sync is
 * forced, and only when a customer id is stored. A successful setContactList reply stores the
 * upload time and requests the friends list. The getFriendsList reply is turned into a quoted
 * number list kept in preferences, thumbnails are fetched for numbers that have no avatar row, and
 * the contacts list fragment is notified through its handler.
 */
package com.brimeno.ui;

import com.brimeno.utils.ServerConfigrations;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipManager;
import com.brimeno.soap.IBrimeNoSoapEvents;
import com.brimeno.soap.Vectorcontacts;
import com.brimeno.soap.contacts;
import com.brimeno.soap.brimeNoSoapService;
import com.brimeno.ui.contacts.ContactsListFragment;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ImageCompressionUtils;

import info.briletia.otr.app.im.provider.ottapp.Imps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class SyncContactsWithServer implements IBrimeNoSoapEvents {

	private Context mcontext;
	/**
	 * Sorts by display name in ascending order, using localized collation.
	 */
	String sortingStr = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	private String selection;

	public SyncContactsWithServer(Context context) {
		// The application context is kept because the reply callbacks and download tasks use
		// mcontext after the caller's context may be gone.
		mcontext = context.getApplicationContext();
	}

	public void SyncContactsWithServerSip(boolean isForceSync, Context context) {
		brimeNoSoapService WMSS = new brimeNoSoapService(this);
		ContentResolver cr = context.getContentResolver();
		String strTimeInMillis = SipConfigManager.getPreferenceStringValue(context, "contacts_last_sent_to_server", "");
		String countryCode = SipConfigManager.getPreferenceStringValue(context, "country_code_xmpp", "");
		// An empty timestamp means the list has never been uploaded; once FinishedRequest stores a
		// time, later calls upload only when isForceSync is true.
		if (strTimeInMillis.equals("")
				|| isForceSync) {

			try {
				String Customer_ID = SipConfigManager.getPreferenceStringValue(context, "customer_id", "-1");
				String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME,
						Phone.NUMBER, Phone.STARRED };

				// The default "-1" means no customer id is stored, and nothing is sent.
				if (!Customer_ID.equals("-1")) {

						Cursor cursor = cr.query(SipManager.PHONE_URI,
								PROJECTION, Phone.NUMBER + " IS NOT NULL AND "
										+ Phone.DISPLAY_NAME + " IS NOT NULL",
								null, sortingStr);

						String tokenInBase64 = SipConfigManager
								.getPreferenceStringValue(mcontext,
										"token");
						// The reply arrives in FinishedRequest with the method name
						// setContactList.
						WMSS.setContactListAsync(mcontext, Customer_ID, new Vectorcontacts(cursor),countryCode, tokenInBase64);
				}
			} catch (Exception e) {
				// Failures are only printed; the timestamp stays empty, so the next call tries
				// again.
				e.printStackTrace();

			}

		}

	}

	@Override
	public void StartedRequest() {

	}

	@Override
	public void FinishedRequest(String methodName, Object Data) {
		if (methodName.equals("setContactList")) {
			// Success is found by the "<result>" substring; a reply with neither marker is ignored
			// without a log.
			if (Data.toString().contains("<result>")) {

				Calendar c = Calendar.getInstance();
				SipConfigManager.setPreferenceStringValue(mcontext,
						"contacts_last_sent_to_server",
						String.valueOf(c.getTimeInMillis()));

				try {
					// Request the list of friends on the network
					brimeNoSoapService WMSS = new brimeNoSoapService(
							this);
					String tokenInBase64 = SipConfigManager
							.getPreferenceStringValue(mcontext,
									"token");
					WMSS.getFriendsListAsync(mcontext, tokenInBase64);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (Data.toString().contains("<error>")) {
				Log.e("Contact Syncing", "Contact Syncing Failed.");
			}

		} else if (methodName.equals("getFriendsList")) {

			// Each friend adds its raw and separator-stripped numbers, each quoted, for example
			// "555-12" gives '555-12','55512'; a comma is added after every pair except the one
			// equal to the last element.
			String contactNumberList = "";

			Vectorcontacts vc = (Vectorcontacts) Data;

			Iterator<contacts> iterator = vc.iterator();
			while (iterator.hasNext()) {

				contacts contact = iterator.next();
				String formattedNumber = PhoneNumberUtils
						.stripSeparators(contact.number);
				if (contact.equals(vc.lastElement())) {
					contactNumberList += "'" + contact.number + "'," + "'"
							+ formattedNumber + "'";
				} else {
					contactNumberList += "'" + contact.number + "'," + "'"
							+ formattedNumber + "',";
				}

				// downloading thumbnails of contacts that have no avatar entry yet
				selection = "contact LIKE ?";
				ContentResolver cr = mcontext.getContentResolver();
				Cursor mCursor = cr.query(Imps.Avatars.CONTENT_URI, null,
						selection, new String[] { "%"
								+ CallsUtils.FormatNumber(mcontext, formattedNumber) + "%" }, null);
				// A count of zero means no avatar row matches this number, so one download task is
				// started for each such friend, and each task runs on its own.
				if (mCursor.getCount() == 0) {
					Log.e("this contact profile to be downloaded", ""
							+ formattedNumber);
					new DownloadThumbnailPicture()
							.execute(CallsUtils.FormatNumber(mcontext, formattedNumber));
				}
				mCursor.close();

			}

			SipConfigManager.setPreferenceStringValue(mcontext,
					"onnet_contact_number_list",
					contactNumberList);

			// An empty list still stores an empty number list and shows a sync message.
			if (vc.size() == 0) {
				Toast.makeText(mcontext, "On-Net list synced.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mcontext, "You have " + vc.size() + " Friends on Buzz",
						Toast.LENGTH_LONG).show();
			}
			Message msg = new Message();
			msg.what = ContactsListFragment.CONTACT_SYNCING;
			// A null handler means no fragment is listening; errors while sending the message are
			// ignored.
			if (ContactsListFragment.contactSyncingHandler != null)
			try {
				ContactsListFragment.contactSyncingHandler
						.sendMessage(msg);
			} catch (Exception e) {
			}

		}

	}

	@Override
	public void FinishedRequestWithException(Exception ex) {

	}

	@Override
	public void EndedRequest() {

	}

	@Override
	public void EndedRequest(String result) {

	}

	/**
	 * Fetches one contact's thumbnail by POST, writes it to the storage folder as T_<msisdn>.jpg
	 * and records the bytes in the avatar table; args[0] must be a String number.
	 */
	class DownloadThumbnailPicture extends AsyncTask<Object, Integer, Void> {
		String msisdn, recUrlString, input, body, FileName, responseFileID;

		File file;

		InputStream inStream = null;
		int statusCode = 0;
		Boolean isAvatar = false;
		URL url = null;

		private SslCertificateClass sslCer;
		HttpURLConnection con = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		private byte[] bytes;

		@Override
		protected Void doInBackground(Object... args) {
			sslCer = new SslCertificateClass();

			// The number has its separators stripped and is formatted again, so it matches the
			// form used in the avatar query.
			msisdn = CallsUtils.FormatNumber(mcontext,PhoneNumberUtils
					.stripSeparators((String) args[0]));
			String encryptedCode = SipConfigManager.getPreferenceStringValue(mcontext, "token");

			String t = "T";
			recUrlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/FileHandlingService_V1/ProfilePictureHandling?type=";

			// The folder is created before the file path is built so the later write has a parent
			// directory.
			File folder = new File(ImageCompressionUtils.storagePath);
			/* create the storage folder if it is missing */
			if (!folder.exists()) {
				folder.mkdirs();
			}

			file = new File(ImageCompressionUtils.storagePath + t + "_"
					+ msisdn + ".jpg");

			// For msisdn 12345 this gives ...ProfilePictureHandling?type=T_&msisdn=12345.
			String pictureUrl = recUrlString + t + "_" + "&" + "msisdn=" + msisdn;
			try {
				url = new URL(pictureUrl);

				con = (HttpURLConnection) url.openConnection();
				con.setRequestProperty("user-agent", "android");
				con.setRequestProperty("autherization", "YOUR_AUTHORIZATION_KEY");
				con.setRequestProperty("token", encryptedCode);
				con.setRequestMethod("POST");
				con.setDoInput(true);
				con.setDoOutput(true);

				if (con != null) {
					try {
						// Only an HTTP 200 reply fills bytes; any other code reads the body as
						// text through sslCer, bytes stays null, and nothing is stored.
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

							bytes = IOUtils.toByteArray(con.getInputStream());

						} else {
							input = sslCer.readHttpInputStreamToString(con);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						con.disconnect();
					}

				}

				if (bytes != null) {
					// Replies shorter than 100 bytes are not saved.
					if (bytes.length >= 100) {
						// An existing thumbnail is deleted so that the new bytes replace it.
						if (file.exists()) {

							// deleting existing file

							file.delete();
							file = new File(ImageCompressionUtils.storagePath + file.getName());
						}

						try (FileOutputStream fos = new FileOutputStream(
								file.getPath())) {
							fos.write(bytes);
						}
						
						
						// Stores the same bytes in the avatar provider under msisdn, so the data
						// is kept in the provider as well as on disk.
						Imps.insertOrUpdateAvatarData(
								mcontext.getContentResolver(), msisdn, 1,0,1,bytes, null);
					}

					

				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// onPostExecute does nothing, so the results are kept only in the file and the
			// provider.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}
}
