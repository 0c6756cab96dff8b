/*
 * Shows the details of a single on-net contact, which it reads from the launching intent's extras,
 * and lets the user call, chat with, block or unblock that contact. onCreate binds the views,
 * starts background downloads of the full profile picture and the thumbnail when the local avatar
 * table marks a picture as available but not yet downloaded, fills the screen through
 * LoadContactInfo, and wires the click listeners. Four AsyncTask inner classes send HTTPS POST
 * requests to the main server using the stored session token. The block tasks change the local
 * blocked list and the block label according to the server's result. The picture tasks write the
 * image to storage and record it in the avatar provider, and ReceiveProfilePicture then calls
 * LoadContactInfo again so the badge shows the new picture.
 */
package com.brimeno.ui.contacts;

import com.brimeno.utils.ServerConfigrations;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.api.SipUri;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.SslCertificateClass;
import com.brimeno.ui.messages.MessageActivity;
import com.brimeno.ui.messages.MessageFragment;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.brimeno.utils.ImageCompressionUtils;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ViewOnNetContact extends AppCompatActivity{

	/**
	 * Sends a block request for one number and, when the server confirms it, adds the number to
	 * the local blocked list and closes the screen. It uses the activity's progressDialog and
	 * encryptedCode, so it must only run after onCreate has set both; the click listener that
	 * starts it is attached at the end of onCreate.
	 */
	public class BlockMemberAsync extends AsyncTask<String, Void, String> {

		private String content = null;
		URL url = null;
		HttpURLConnection con = null;
		/**
		 * Kept from doInBackground so that onPostExecute can add this same number to the local
		 * blocked list.
		 */
		private String membertoBlock;

		@Override
		protected void onPreExecute() {

			// The dialog is not cancelable, so the screen stays blocked until onPostExecute
			// dismisses it on one of its three paths.
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			try {
				membertoBlock = urls[0];

				// The number is appended to the query string exactly as given, so the caller
				// passes it already formatted with CallsUtils.FormatNumber.
				String urlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/AuthenticationTicTalk/AuthenticationService?type=blk&m="
						+ membertoBlock;
				url = new URL(urlString);
				// Step:1
				con = (HttpURLConnection) url.openConnection();

				// The token header holds the session token that onCreate read from preferences
				// under "token".
				con.setRequestProperty("token", encryptedCode);
				con.setRequestProperty("user-agent", "android");
				con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
				con.setRequestMethod("POST");

				con.setDoInput(true);
				con.setDoOutput(true);

				// Step:2
				if (con != null) {
					try {
						// Step:3
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

							content = sslCer.readHttpInputStreamToString(con);

						} else {
							// A non-200 response becomes an IOException that the inner catch only
							// prints, so content stays null and onPostExecute shows the server
							// error toast.
							throw new IOException(con.getResponseMessage());
						}
					} catch (IOException ex) {

						ex.printStackTrace();
					}
				}
			} // end of try block.
			catch (IOException e) {
				Log.w("HTTP3:", e);
				// When an exception escapes, its message is returned in place of a response body;
				// onPostExecute treats it as a failure because it does not contain a result tag.
				content = e.getMessage();
			} catch (Exception e) {
				Log.w("HTTP4:", e);
				content = e.getMessage();
			} finally {
				con.disconnect();
			}
			return content;
		}

		@Override
		protected void onPostExecute(String content) {
			// A reply counts as success only when it contains a result element whose text is
			// exactly "1"; any other reply, or a null one, shows "Server Error try again".
			if (content != null && content.toString().contains("<result>")) {
				// Splitting on either tag leaves the element's text at index 1, e.g.
				// "<r><result>1</result></r>" becomes ["<r>", "1", "</r>"].
				if (content.toString().split("<result>|</result>")[1].equals("1")) {
					if (progressDialog != null)
						progressDialog.dismiss();
					// Add to Block List

					ContentResolver cr = getApplicationContext().getContentResolver();
					// The local list is changed only after the server confirms, so the list never
					// records a block the server refused.
					Imps.BlockedList.addToBlockList(cr, membertoBlock);

					Toast.makeText(
							getApplicationContext(),
							"Contact blocked successfully", Toast.LENGTH_SHORT).show();
					
					blockContact.setText("Unblock Contact");
					// Closing the screen right after blocking means the updated "Unblock Contact"
					// label is shown only briefly.
					finish(); //after blocking the contact finish the activity
				} else {
					if (progressDialog != null)
						progressDialog.dismiss();
					Toast.makeText(getApplicationContext(),
							"Server Error try again", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"Server Error try again", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Downloads the contact's thumbnail ("T_" type) and saves it both as a file and as avatar data
	 * in the provider. It reads its own token from preferences and does nothing in onPostExecute.
	 */
	class DownloadThumbnailPicture extends AsyncTask<Object, Integer, Void> {

		String recUrlString, body, FileName, responseFileID, input;
		private byte[] bytes;
		InputStream inStream = null;
		int statusCode = 0;
		Boolean isAvatar = false;
		URL url = null;
		HttpURLConnection con = null;
		File file;
		String msisdn;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... args) {

			// The raw number has its separators stripped and is then formatted, so it matches the
			// form that is used for file names and for the provider rows.
			msisdn = CallsUtils.FormatNumber(getApplicationContext(), PhoneNumberUtils.stripSeparators((String) args[0]));
			String encryptedCode = SipConfigManager.getPreferenceStringValue(getApplicationContext(), "token");
			recUrlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/FileHandlingService_V1/ProfilePictureHandling?type=";

			File folder = new File(ImageCompressionUtils.storagePath);

			if (!folder.exists()) {
				folder.mkdirs();

			}

			// Thumbnails are stored under the name "T_" plus the formatted number plus ".jpg" in
			// the shared image storage folder.
			file = new File(ImageCompressionUtils.storagePath + "T_" + msisdn + ".jpg");

			String urlString = recUrlString + "T_" + "&" + "msisdn=" + msisdn;

			try {

				url = new URL(urlString);
				// Step:1
				con = (HttpURLConnection) url.openConnection();

				con.setRequestProperty("user-agent", "android");
				con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
				con.setRequestProperty("token", encryptedCode);
				con.setRequestMethod("POST");

				con.setDoInput(true);
				con.setDoOutput(true);

				// Step:2
				if (con != null) {
					try {

						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

							// convert reponse to byte array
							bytes = IOUtils.toByteArray(con.getInputStream());

						} else {
							// On a non-200 response the body is read as text into input and bytes
							// stays null, so nothing is saved.
							input = sslCer.readHttpInputStreamToString(con);
						}

					} catch (IOException ex) {

						ex.printStackTrace();
					}
				}

				//avatar part
				if (bytes != null && bytes.length >= 100) {
					
					// Any older thumbnail is deleted before the write so that the new bytes
					// replace it completely.
					if (file.exists()) {
						file.delete();

						// recreate the file reference
						file = new File(ImageCompressionUtils.storagePath + file.getName());
					}

					// The try-with-resources block closes the stream even when the write fails;
					// that IOException reaches the outer catch and ends the task.
					try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
						fos.write(bytes);
					}
					
					//insert in db
					ContentResolver cr = getApplicationContext().getContentResolver();
					
					// The raw image bytes themselves are stored in the provider, and this is where
					// LoadContactInfo later reads the thumbnail from the "data" column.
					Imps.insertOrUpdateAvatarData(cr, msisdn, 1, 0, 1,bytes,null);
				}

			} // end of try block.
			catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;

			} finally {
				con.disconnect();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * Downloads the contact's full profile picture ("P_" type), writes it to storage and records
	 * its file path in the provider. It then calls LoadContactInfo on the UI thread so that the
	 * badge picks up the new picture.
	 */
	class ReceiveProfilePicture extends AsyncTask<Object, Integer, Void> {

		String recUrlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/FileHandlingService_V1/UploadDownloadFileServices", body,
				FileName, responseFileID, input;
		private byte[] bytes;
		InputStream inStream = null;
		int statusCode = 0;
		Boolean isAvatar = false;
		URL url = null;
		HttpURLConnection con = null;
		File file;
		String UserMISIDN;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... args) {

			// The number is used as it was passed in; onCreate formats it before starting the
			// task.
			UserMISIDN = (String) args[0];

			recUrlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/FileHandlingService_V1/ProfilePictureHandling?type=";

			File folder = new File(ImageCompressionUtils.storagePath);

			if (!folder.exists()) {
				folder.mkdirs();

			}

			// The full picture file name has the form "P_" plus the number plus ".jpg", which sits
			// next to the "T_" thumbnail of the same contact.
			file = new File(ImageCompressionUtils.storagePath + "P_" + UserMISIDN + ".jpg");

			recUrlString = recUrlString + "P_" + "&" + "msisdn=" + UserMISIDN;

			try {

				url = new URL(recUrlString);
				// Step:1
				con = (HttpURLConnection) url.openConnection();

				con.setRequestProperty("user-agent", "android");
				con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
				// Uses the activity's encryptedCode field, which onCreate sets before it starts
				// this task.
				con.setRequestProperty("token", encryptedCode);
				con.setRequestMethod("POST");

				con.setDoInput(true);
				con.setDoOutput(true);

				// Step:2
				if (con != null) {
					try {

						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

							// convert reponse to byte array
							bytes = IOUtils.toByteArray(con.getInputStream());

						} else {
							input = sslCer.readHttpInputStreamToString(con);
						}

					} catch (IOException ex) {

						ex.printStackTrace();
					}
				}

				// nothing was downloaded
				if (bytes == null) {
					// When nothing was downloaded, the task returns without writing anything, and
					// onPostExecute still reloads the contact info.
					return null;
				}

				if (file.exists()) {
					file.delete();

					// recreate the file reference
					file = new File(ImageCompressionUtils.storagePath + file.getName());
				}

				try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
					fos.write(bytes);
				}

				// Stores the file path, not the bytes; LoadContactInfo decodes the image from this
				// path when isdownloadedpp is set.
				Imps.UpdateProfilePictureData(getContentResolver(), UserMISIDN, 1, 1, file.toString());

			} // end of try block.
			catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;

			} finally {
				con.disconnect();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so it is allowed to set the badge image from the newly
			// recorded picture.
			LoadContactInfo();
		}

	}

	/**
	 * The reverse of BlockMemberAsync: it sends an unblock request and, when the server confirms,
	 * removes the number from the local blocked list and stays on the screen.
	 */
	public class unBlockMemberAsync extends AsyncTask<String, Void, String> {

		private String content = null;
		URL url = null;
		HttpURLConnection con = null;
		private String memberToUnBlock;

		@Override
		protected void onPreExecute() {

			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			try {
				memberToUnBlock = urls[0];

				String urlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/AuthenticationTicTalk/AuthenticationService?type=unblk&m="
						+ memberToUnBlock;
				url = new URL(urlString);
				// Step:1
				con = (HttpURLConnection) url.openConnection();

				con.setRequestProperty("token", encryptedCode);
				con.setRequestProperty("user-agent", "android");
				con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
				con.setRequestMethod("POST");

				con.setDoInput(true);
				con.setDoOutput(true);

				// Step:2
				if (con != null) {
					try {
						// Step:3
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

							content = sslCer.readHttpInputStreamToString(con);

						} else {
							// As in the block task, a non-200 status leaves content null, which
							// onPostExecute reports as a server error.
							throw new IOException(con.getResponseMessage());
						}
					} catch (IOException ex) {

						ex.printStackTrace();
					}
				}
			} // end of try block.
			catch (IOException e) {
				Log.w("HTTP3:", e);
				content = e.getMessage();
			} catch (Exception e) {
				Log.w("HTTP4:", e);
				content = e.getMessage();
			} finally {
				con.disconnect();
			}
			return content;
		}

		@Override
		protected void onPostExecute(String content) {

			if (content != null && content.toString().contains("<result>")) {
				// Success needs the same result text "1" that the block task checks for, taken
				// from index 1 after the split on the tags.
				if (content.toString().split("<result>|</result>")[1].equals("1")) {
					if (progressDialog != null)
						progressDialog.dismiss();
					// Remove from Block List

					ContentResolver cr = getApplicationContext().getContentResolver();
					// The number removed here is the one that was passed to execute, i.e. the
					// formatted CONTACT_NO.
					Imps.BlockedList.deleteFromBlockList(cr, memberToUnBlock);

					Toast.makeText(getApplicationContext(),
							"Contact Unblocked successfully", Toast.LENGTH_SHORT)
							.show();
					blockContact.setText("Block Contact");
					// Clearing the name makes the next tap on the label offer to block the contact
					// instead of unblocking it.
					blockContactName = null;
				} else {
					if (progressDialog != null)
						progressDialog.dismiss();
					Toast.makeText(getApplicationContext(),
							"Server error try again", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"Server error try again", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Used only during onCreate to find out whether the contact is already on the blocked list; it
	 * is closed there.
	 */
	private Cursor mCursorContactBlock;

	private static String TYPEFACE_PATH = "OpenSans-Regular.ttf";

	/**
	 * Static, so its value is shared by every instance of this activity; LoadContactInfo
	 * overwrites it from the intent each time it runs.
	 */
	private static long ACCOUNT_ID;

	private ContactsAdapter.OnCallLogAction callLogActionListener = null;

	private ImageView imgStartCall, imgStartChat;

	private ImageButton editLayout;

	private Button moreContactsButton;

	private TextView contactNameTV, contactNoTV, txtBuzzNumber, txtBuzzNumberMessage, txtBuzzNumberGsm;

	private ImageView contactBadge;

	ImageView imgBuzzGsmCall;

	/**
	 * Static like CONTACT_HOME; onStop and onDestroy reset both to null.
	 */
	private static String CONTACT_NAME = null;

	/**
	 * The intent's number, used for display, for calls and for block requests. onStop clears it
	 * and onResume reloads it from the intent.
	 */
	private String CONTACT_NO = null;

	private String CONTACT_MOBILE = null;

	private static String CONTACT_HOME = null;

	private Typeface tf;

	private Uri CONTACT_CONTENT_URI;

	private Bitmap bitmap;

	/**
	 * The user's own number, read from the "username" preference, which the buttons compare
	 * against to prevent calling or chatting with oneself.
	 */
	private String CELLNO;

	private String encryptedCode;

	/**
	 * Created in onCreate and shown and dismissed by the two block tasks.
	 */
	ProgressDialog progressDialog;

	SslCertificateClass sslCer;

	PreferencesWrapper preferencesWrapper;

	TextView blockContact;

	/**
	 * Non-null only while the contact is on the local blocked list, and it decides whether the
	 * label offers to block or to unblock.
	 */
	private String blockContactName;

	/**
	 * The formatted mobile number, computed once in onCreate and used only for the chat buttons'
	 * self-check.
	 */
	private String number;

	FloatingActionButton freeCallLayout;

	FloatingActionButton freeChatLayout;

	ImageView iv_Back;

	String selection;

	private String onNetNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_onnet_buzz);
		SipHome.statusbarColorChange(this);
		preferencesWrapper = new  PreferencesWrapper(getApplicationContext());
		sslCer = new SslCertificateClass();
		
		iv_Back = (ImageView) findViewById(R.id.back_ib);
		blockContact = (TextView) findViewById(R.id.txt_block_contact);

		tf = Typeface.createFromAsset(getAssets(), TYPEFACE_PATH);
		// Must run before setTypeFace and LoadContactInfo, because both of them use the views that
		// it looks up.
		LoadViews();
		setTypeFace();
		// Read before the picture tasks start, since ReceiveProfilePicture sends this field as its
		// token header.
		encryptedCode = SipConfigManager.getPreferenceStringValue(this.getApplicationContext(), "token");
		
        onNetNumber = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);
        
        // Matches avatar rows for this number that have a profile picture on the server (haspp=1)
        // which has not yet been downloaded (isdownloadedpp=0).
        selection = "contact LIKE '%" + CallsUtils.FormatNumber(this,onNetNumber)
				+ "%' and haspp=1 and isdownloadedpp=0";
        
        ContentResolver cr = getContentResolver();

		Cursor mCursor = cr.query(Imps.Avatars.CONTENT_URI,
				null, selection, null, null);

		if (mCursor !=null && mCursor.moveToFirst()) 
		{

			// Starts both downloads only when such a row exists, so a picture that has already
			// been downloaded is not fetched again.
			new ViewOnNetContact.ReceiveProfilePicture().execute(CallsUtils.FormatNumber(
					this,onNetNumber));
			
			new DownloadThumbnailPicture().execute(CallsUtils.FormatNumber(this,onNetNumber));
		}
		
		mCursor.close();

		
		// Fills the screen right away from what is stored locally; ReceiveProfilePicture calls it
		// again after it finishes.
		LoadContactInfo();
		CELLNO = SipConfigManager.getPreferenceStringValue(
				getApplicationContext(), "username");
		
		// Depends on LoadContactInfo having already set CONTACT_MOBILE.
		number = CallsUtils.FormatNumber(getApplicationContext(), CONTACT_MOBILE);
		
		//init progress dialog box values
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Processing. Please Wait.");
		


		// Go back to the previous screen
		((ImageView) findViewById(R.id.back_ib)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		// Go back to the previous screen
		iv_Back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {

				finish();
			}
		});
		
		//Start Buzz Call
		freeCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String number = CallsUtils.FormatNumber(ViewOnNetContact.this, CONTACT_NO);

				// Compares the formatted number with the user's own number so that the user cannot
				// place a call to themselves.
				if (number.equals(CELLNO)) {
					Snackbar.make(
							findViewById(R.id.main_viewonnet),
							"You cannot call yourself.",
							Snackbar.LENGTH_SHORT).show();
				} else {
					Intent it = new Intent(Intent.ACTION_CALL);
					it.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(number, false)));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}
			}
		});
		
		
		//Start Buzz Call
		imgStartCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String number = CallsUtils.FormatNumber(ViewOnNetContact.this, CONTACT_NO);
				
				if (number.equals(CELLNO)) {
					Snackbar.make(
							findViewById(R.id.main_viewonnet),
							"You cannot call yourself.",
							Snackbar.LENGTH_SHORT).show();
				} else {
					Intent it = new Intent(Intent.ACTION_CALL);
					it.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(number, false)));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(it);
				}
			}
		});
		
		//Start GSM call
		imgBuzzGsmCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Starts a regular phone call using a dialable number built from the country code
				// and the local part.
				String number = CallsUtils.FormatNumberWithOutCountryCode(ViewOnNetContact.this, CONTACT_NO);
				
				// number comes as "countryCode:localNumber"
				String countryCode = number.split(":")[0];
				
				// With country code 92 the local form with a leading zero is used; for example
				// "92:3001234567" becomes "03001234567".
				if(countryCode.equals("92")) {
					
					number = "0"+number.split(":")[1];
					
				} else {
					
					// Any other country gets the international prefix "00", so "44:7700900123"
					// becomes "00447700900123".
					number = "00"+countryCode+number.split(":")[1];
				}
				
				Intent it = new Intent(Intent.ACTION_CALL);
				it.setData(SipUri.forgeSipUri("csip", SipUri.getCanonicalSipContact(number, false)));
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		});
		
		//Start Message chat
		imgStartChat.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// The chat needs a mobile number; the self-check below uses the number field that
				// was computed in onCreate.
				if (CONTACT_MOBILE == null || CONTACT_MOBILE.isEmpty()) 
				{
					Toast.makeText(ViewOnNetContact.this,
							"Mobile Number is not available.",
							Toast.LENGTH_SHORT).show();
					
				} 
				else if (number.equals(CELLNO)) 
				{
					Snackbar.make(
							findViewById(R.id.main_viewonnet),
							"You cannot add yourself to the conversation.",
							Snackbar.LENGTH_SHORT).show();

				} 
				else 
				{
					
					// This local number shadows the field and is passed to MessageFragment as both
					// of its arguments.
					String number = CallsUtils.FormatNumber(ViewOnNetContact.this, CONTACT_MOBILE);
					Bundle b = MessageFragment.getArguments(number, number);

					// Open the conversation with this contact
					Intent it = new Intent(ViewOnNetContact.this, MessageActivity.class);
					it.putExtras(b);
					startActivity(it);
				}

			}
		});
		
		//Start Message Chat
		freeChatLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if (CONTACT_MOBILE == null || CONTACT_MOBILE.isEmpty()) 
				{
					Toast.makeText(ViewOnNetContact.this,
							"Mobile Number is not available.",
							Toast.LENGTH_SHORT).show();
					
				} 
				else if (number.equals(CELLNO)) 
				{
					Snackbar.make(
							findViewById(R.id.main_viewonnet),
							"You cannot add yourself to the conversation.",
							Snackbar.LENGTH_SHORT).show();

				} 
				else 
				{
					String number = CallsUtils.FormatNumber(ViewOnNetContact.this,CONTACT_MOBILE);
					Bundle b = MessageFragment.getArguments(number, number);
					
					// Open the conversation with this contact
					Intent it = new Intent(ViewOnNetContact.this, MessageActivity.class);
					it.putExtras(b);
					startActivity(it);
				}

			}
		});

		// Matches blocked-list rows whose username contains the formatted number, so the initial
		// label reflects the stored block state.
		String blockedSelection = "username LIKE '%" +  
				CallsUtils.FormatNumber(this,CONTACT_NO) + "%'";
		
		ContentResolver crContactBlock = getContentResolver();
		
		mCursorContactBlock = crContactBlock.query(
				Imps.BlockedList.CONTENT_URI, null, blockedSelection, null,
				null);
		
		if(mCursorContactBlock != null && mCursorContactBlock.moveToFirst())
		{
			// The row's nickname is used only as a flag; any non-null value marks the contact as
			// blocked.
			blockContactName = mCursorContactBlock.getString(mCursorContactBlock.getColumnIndex("nickname"));
		}
		
		mCursorContactBlock.close();
		
		if(blockContactName != null)
		{
			blockContact.setText("Unblock Contact");
		}
		
		blockContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = 
						new AlertDialog.Builder(ViewOnNetContact.this);
				
				// The dialog's title, message and task are all chosen from blockContactName at the
				// moment of the tap.
				if(blockContactName != null)
				{
					alertDialogBuilder.setTitle("Unblock Contact");
					// set up the alert dialog
					alertDialogBuilder.setMessage("Click yes to unblock contact").setCancelable(false)
							
						// Unblock the contact
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									// Both dialogs are non-cancelable, so the user has to choose
									// Yes or No.
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Server call to unblock the contact
										new unBlockMemberAsync().execute(new String[] {CallsUtils.FormatNumber(ViewOnNetContact.this,
												CONTACT_NO)});
									}
								})
													
						// Do not unblock contact
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
					
					// create and show the alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					
				}
				else
				{
					alertDialogBuilder.setTitle("Block Contact");
					// set up the alert dialog
					alertDialogBuilder.setMessage("Click yes to block contact").setCancelable(false)
							
						// Block the member
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// Server call to block the contact
										new BlockMemberAsync().execute(new String[] {CallsUtils.FormatNumber(ViewOnNetContact.this,
												CONTACT_NO)});
									}
								})
													
						// Do not block member
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
					
					// create and show the alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Turn off base class method
        return true;
    }
	
	/**
	 * Reads the contact's details from the intent extras into the fields and labels, then picks an
	 * avatar. A downloaded full picture comes first if it decodes; if it fails to decode, the
	 * contact photo helper is used. A thumbnail blob is used when only that has been downloaded,
	 * and when there is no avatar row with haspp=1 the contact photo helper fills the badge.
	 */
	private void LoadContactInfo()
	{
		CONTACT_NAME = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NAME_KEY);
        CONTACT_NO = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);
        ACCOUNT_ID = this.getIntent().getExtras().getLong(ContactsAdapter.CONTACT_ACCOUNT_ID_KEY);
        // The content URI is taken from a static field on ContactsAdapter rather than from the
        // intent.
        CONTACT_CONTENT_URI = ContactsAdapter.Contact_Content_uri;
        
        contactNameTV.setText((CONTACT_NAME != null? CONTACT_NAME : CONTACT_NO));
        contactNoTV.setText((CONTACT_NO != null? CONTACT_NO :"Mobile | NA"));
        txtBuzzNumber.setText((CONTACT_NO != null? CONTACT_NO :"Mobile | NA"));
        txtBuzzNumberGsm.setText((CONTACT_NO != null? CONTACT_NO :"Mobile | NA"));
        txtBuzzNumberMessage.setText((CONTACT_NO != null? CONTACT_NO :"Mobile | NA"));

        // Numbers whose type is not mobile are kept in CONTACT_HOME.
        if(this.getIntent().getExtras().getInt(ContactsAdapter.CONTACT_TYPE_KEY) == Phone.TYPE_MOBILE) 
        {
        	CONTACT_MOBILE = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);
        }
        else
        {
        	CONTACT_HOME = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);
        }
        
        // CONTACT_MOBILE is set to the intent's number whatever the branch above did, so the chat
        // buttons' empty check depends only on that extra.
        CONTACT_MOBILE = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);

		// Set bigger contact avatar if applicable
		if (ContactsAdapter.callerInfo != null && ContactsAdapter.callerInfo.contactContentUri != null) {
			// Adds "hiRes=1" to the caller's photo URI before it is passed to the photo helper
			// below.
			ContactsAdapter.callerInfo.contactContentUri = ContactsAdapter.callerInfo.contactContentUri.buildUpon()
					.appendQueryParameter("hiRes", "1")
					.build();
		}
		
		  
	    String number = CallsUtils.FormatNumber(this, CONTACT_NO);
	    	     
		// Unlike the onCreate query, this one also matches rows that are already downloaded, so
		// that the stored picture can be shown.
		String selection = "contact LIKE '%" + number + "%' and haspp=1";
			
		ContentResolver cr = getContentResolver();
		
		Cursor mCursor = cr.query(Imps.Avatars.CONTENT_URI,
				null, selection, null, null);

		
		if (mCursor!=null && mCursor.moveToFirst()) 
		{

			int isDownloadedPp =mCursor.getInt(mCursor.getColumnIndex("isdownloadedpp"));
			int isDownloadedTT =mCursor.getInt(mCursor.getColumnIndex("isdownloadedtt"));
			
			// A downloaded full picture takes priority over the thumbnail.
			if(isDownloadedPp != 0)
			{
				//get profile picture from local and show
			
				String imgPathPP = mCursor.getString(mCursor.getColumnIndex("data_pp"));
				Uri mediaUri = Uri.parse(imgPathPP);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				
				Bitmap imgPpResult = 
						BitmapFactory.decodeFile(mediaUri.toString(), opts);
				
				// If the stored path does not decode to an image, the badge falls back to the
				// contact photo, with ic_view_onnet_contact as its default.
				if(imgPpResult != null)
				{
					contactBadge.setImageBitmap(BitmapFactory.decodeFile(mediaUri.toString(), opts));
					mCursor.close();
					return;
				}
				else
				{
					ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(this, 
							contactBadge, ContactsAdapter.callerInfo, R.drawable.ic_view_onnet_contact);
				}
			}
			else if(isDownloadedTT != 0)
			{
				//get thumbnail from local and show
				byte[] imgDataTT = mCursor.getBlob(mCursor.getColumnIndex("data"));
				// Decodes the thumbnail bytes that DownloadThumbnailPicture wrote into the
				// provider's "data" column.
				bitmap = BitmapFactory.decodeByteArray(imgDataTT, 0, imgDataTT.length);
				contactBadge.setImageBitmap(bitmap);
				
				mCursor.close();
			}
			
			
		} 
		else 
		{
			
			// No avatar row with a picture exists, so the helper loads the contact photo or the
			// default drawable.
			ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(this,
					contactBadge, ContactsAdapter.callerInfo,
					R.drawable.ic_view_onnet_contact);
		}
		
		mCursor.close();
	}
	
	/**
	 * txtBuzzNumberGsm is not given the font here.
	 */
	private void setTypeFace()
	{
		contactNameTV.setTypeface(tf);
		contactNoTV.setTypeface(tf);
		txtBuzzNumber.setTypeface(tf);
		txtBuzzNumberMessage.setTypeface(tf);
	}

	/**
	 * Looks up the views that are not bound in onCreate; every reference is then used in onCreate,
	 * setTypeFace or LoadContactInfo.
	 */
	private void LoadViews() 
	{

		contactBadge = (ImageView) findViewById(R.id.ivContactPhoto);
		contactNameTV = (TextView) findViewById(R.id.callername);
		contactNoTV = (TextView) findViewById(R.id.tv_contactno);
		txtBuzzNumber = (TextView) findViewById(R.id.txt_buzz_number);
		txtBuzzNumberMessage = (TextView) findViewById(R.id.txt_buzz_msg_number);
		txtBuzzNumberGsm = (TextView) findViewById(R.id.txt_buzz_offnet);
		imgBuzzGsmCall = (ImageView) findViewById(R.id.img_buzz_offnet_call);
		freeCallLayout = (FloatingActionButton) findViewById(R.id.freecall_tv);
		freeChatLayout = (FloatingActionButton) findViewById(R.id.freechat_tv);
		imgStartCall = (ImageView) findViewById(R.id.img_call_dial);
		imgStartChat = (ImageView) findViewById(R.id.img_buzz_text);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// Resets the shared static contact fields so that a later instance does not show stale
		// values before it loads its own.
		CONTACT_NAME = null;
		CONTACT_NO = null;
		CONTACT_HOME = null;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// CONTACT_NO is cleared when the screen stops, which is why onResume reads it from the
		// intent again.
		CONTACT_NAME = null;
		CONTACT_NO = null;
		CONTACT_HOME = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Restores CONTACT_NO after onStop cleared it, so the call and block actions have a number
		// when the screen comes back.
		CONTACT_NO = this.getIntent().getExtras().getString(ContactsAdapter.CONTACT_NO_KEY);
	}
}
