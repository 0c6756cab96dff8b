/*
 * Runs the SMS verification step of registration: the user types the code they received, and a
 * button sends it to the SOAP service along with the stored username and server id. Replies come
 * back through the IBrimeNoSoapEvents callbacks. StartedRequest clears hadException and
 * FinishedRequestWithException sets it, so FinishedRequest can choose between an error toast and
 * handling the reply. A positive reply is decrypted; the token, an eight-character password and
 * the customer id go into preferences, and an IM provider, account and provider settings are set
 * up before an XMPP account is registered in the background. The inner ReceiveMessage receiver can
 * instead take the code from an incoming SMS and run a similar setup.
 */
package com.brimeno.ui.prefs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.soap.IBrimeNoSoapEvents;
import com.brimeno.soap.brimeNoSoapService;
import com.brimeno.ui.SipHome;
import com.brimeno.utils.PreferencesProviderWrapper;
import com.brimeno.utils.PreferencesWrapper;
import com.brimeno.utils.ServerConfigrations;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.app.ImApp;
import info.briletia.otr.app.im.app.ImPluginHelper;
import info.briletia.otr.app.im.app.SignInHelper;
import info.briletia.otr.app.im.plugin.xmpp.XmppConnection;
import info.briletia.otr.app.im.provider.ottapp.Imps;
import info.briletia.otr.app.im.provider.ottapp.ImpsProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VerifySmsCode extends Activity implements IBrimeNoSoapEvents {

	/**
	 * Created in onCreate with this activity passed in. The inner receiver also sends its verify
	 * requests through this instance.
	 */
	brimeNoSoapService mWMSoapService;

	/**
	 * Static and shown while a verify request runs. Every branch of FinishedRequest dismisses it,
	 * including the error branches.
	 */
	public static ProgressDialog progressDialogVerifyCode;

	EditText smsCode;				// Verification code here 
	Button   registrSmsCode;

	String SmsVerifyCode;			// Code for Verification 
	String userName = null;
	
	/**
	 * Set only by FinishedRequestWithException and cleared by StartedRequest. FinishedRequest
	 * reads it to tell a failed call from a real reply.
	 */
	private boolean hadException;

	protected ImApp imApp;
	protected long mProviderId;
	private Uri mAccountUri;
	private SignInHelper mSignInHelper;
	private PreferencesProviderWrapper prefProviderWrapper;
	private PreferencesWrapper preferenceWraper;

	/**
	 * Holds the text the server sends between the first '>' and the next '<'. It is stored as
	 * "token" exactly as received.
	 */
	private String tokenEncryptedCode;
	/**
	 * The Base64 and AES result of decrypt. Its first eight characters become the stored password.
	 */
	private String tokenDecryptedCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_code_buzz);

		SipHome.statusbarColorChange(this);
		
		preferenceWraper = new PreferencesWrapper(getApplication());
		mWMSoapService = new brimeNoSoapService(this);
		smsCode = (EditText) findViewById(R.id.etNumberSmsCode);
		registrSmsCode = (Button) findViewById(R.id.btn_register_smsCode);

		imApp = (ImApp) getApplication();
		// Read once when the activity is created, so every typed code is verified against this
		// username.
		userName = SipConfigManager.getPreferenceStringValue(getApplicationContext(), "username");

		TextView textView = (TextView) findViewById(R.id.txt_terms_conditions);
		textView.setClickable(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		String text = "<a href='http://www.messenger.example/'> Terms & Conditions </a>";
		textView.setText(Html.fromHtml(text));

		// has_already_made_attempt
		prefProviderWrapper = new PreferencesProviderWrapper(this);

		// Progress Dialog for Verification
		progressDialogVerifyCode = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it during a request. Only FinishedRequest
		// closes it.
		progressDialogVerifyCode.setIndeterminate(true);
		progressDialogVerifyCode.setCancelable(false);
		progressDialogVerifyCode.setMessage("Verifying Code");

		registrSmsCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty field only shows a toast and sends no request. The dialog is shown only
				// when a request is about to be made.
				SmsVerifyCode = smsCode.getText().toString(); // Entered code in
																// EditText

				if (SmsVerifyCode == null || SmsVerifyCode.length() == 0) {
					Toast.makeText(getApplicationContext(), "Please enter verification code", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						progressDialogVerifyCode.show();
						mWMSoapService.verifyCodeAsync(getApplicationContext(), userName, SmsVerifyCode,
								preferenceWraper.getServerId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		});

	}

	@Override
	public void onBackPressed() {
		// Leaving this screen clears the attempt flag so the account screen starts fresh, then
		// reopens MakeAccount and finishes this activity.
		super.onBackPressed();

		// Boolean variable for making backPress watcher for making multiple
		// attempts, set to False
		prefProviderWrapper.setPreferenceBooleanValue("has_already_made_attempt", false);
		Intent makeAccountIntent = new Intent(getApplicationContext(), MakeAccount.class);
		startActivity(makeAccountIntent);
		finish();

	}

	@Override
	public void StartedRequest() {
		hadException = false;
	}

	@Override
	public void FinishedRequest(String methodName, Object Data) {

		// When the call failed, the reply content is ignored. The only output is a
		// connection-error toast.
		if (hadException) {
			if (progressDialogVerifyCode != null && progressDialogVerifyCode.isShowing()) {
				progressDialogVerifyCode.dismiss();
			}
			Toast.makeText(getApplicationContext(),
					"Something went wrong \nApplication is facing issues in connecting with server.",
					Toast.LENGTH_SHORT).show();

		} else if (methodName.equals("verifyCode") && !Data.toString().equals("0")
				&& !Data.toString().equals("")&& !Data.toString().contains("something wrong")) {
			// the server answers with the encrypted token for the password
			tokenEncryptedCode = Data.toString().split(">")[1].split("<")[0] ;
				
			
			// Example: the reply "<r>QUJD</r>" splits on '>' into "<r" and "QUJD</r", and the
			// second part splits on '<' to give "QUJD". Decryption exceptions are only printed,
			// and the length check below then decides the outcome.
			try {
				tokenDecryptedCode = decrypt(tokenEncryptedCode);
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Fewer than eight decrypted characters cannot supply the password, so the flow stops
			// here with a toast.
			if (tokenDecryptedCode == null || tokenDecryptedCode.length() < 8) {
				progressDialogVerifyCode.dismiss();
				Toast.makeText(getApplicationContext(), "Server is temporary unavailable", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Stores the encrypted form, not the decrypted text.
			SipConfigManager.setPreferenceStringValue(getApplicationContext(),
					"token", tokenEncryptedCode);
			
			// Example: a decrypted token "ab12cd34XYZ" yields the password "ab12cd34".
			String passwordString = tokenDecryptedCode.substring(0, 8);
			SipConfigManager.setPreferenceStringValue(getApplicationContext(),
					"password", passwordString );							// 0 to 7 char's from decryptedToken
			// Stores the whole raw reply string, not just the extracted token.
			SipConfigManager.setPreferenceStringValue(getApplicationContext(),
					"customer_id", Data.toString());					// Customer_ID

			ImPluginHelper helper = ImPluginHelper.getInstance(this);
			// Reuses the provider with id 1 if one exists; otherwise creates one. The rest of the
			// flow expects the id to be 1.
			if (imApp.getProvider(1L) == null) {
				mProviderId = helper.createAdditionalProvider("Hi App");
			} else {
				// to register it always in provider_id = 1
				mProviderId = 1;
			}
			// -1 signals that creating the provider failed. Only a toast is shown and registration
			// stops.
			if (mProviderId == -1) {
				// couldn't access DB
				Toast.makeText(this, "Couldn't access Database.\nPlease Try Registering again.", Toast.LENGTH_LONG)
						.show();
				if (progressDialogVerifyCode != null) {
					progressDialogVerifyCode.dismiss();
				}

			} else {
				// Any id other than 1 only triggers a warning. Registration still continues with
				// that id.
				if (mProviderId != 1) {
					// If all the above planning works, this should not happen.
					Toast.makeText(this, "Problem: Provider Id other than 1", Toast.LENGTH_LONG).show();
					if (progressDialogVerifyCode != null) {
						progressDialogVerifyCode.dismiss();
					}
				}
				helper.setRegisteredProviderId(this, mProviderId);

				// Both values are read back from preferences. The password is the eight-character
				// value stored just above.
				String userId = SipConfigManager.getPreferenceStringValue(this, "username");
				String pass = SipConfigManager.getPreferenceStringValue(this, "password");
				
				ContentResolver cr = getContentResolver();
				// Returns -1 on failure, which ends the flow with a toast.
				long mAccountId = ImApp.insertOrUpdateAccount(cr, mProviderId, userId, pass);
				if (mAccountId == -1) {
					Toast.makeText(this, "Couldn't access Database.\nPlease Try Registering again.", Toast.LENGTH_LONG)
							.show();
					if (progressDialogVerifyCode != null) {
						progressDialogVerifyCode.dismiss();
					}
				}

				else {
					helper.setRegisteredAccountId(this, mAccountId);

					// Used below to set the account's keep_signed_in column.
					mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);

					mSignInHelper = new SignInHelper(this);

					{
						// Loads the provider's name/value settings rows. The block then sets the
						// main server, port 0, the domain, required and verified TLS, and no plain
						// authentication, with OTR disabled.
						Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
								new String[] { "name", "value" },
								"provider=?", new String[] { Long.toString(mProviderId) },
								null);
						Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr,
								mProviderId, true, null);
						settings.setServer(ServerConfigrations.MAIN_SERVER);
						settings.setOtrMode("disabled");
						settings.setDomain("hiappserver");
						settings.setPort(0);
						settings.setRequireTls(true);
						settings.setTlsCertVerify(true);
						settings.setAllowPlainAuth(false);
						settings.requery();
						settings.close();
					}
					// This instance is used only for its helper methods: marking the account
					// keep-signed-in and starting the background XMPP registration.
					ReceiveMessage msgReceive = new ReceiveMessage();
					msgReceive.setAccountKeepSignedIn(true, mAccountUri);
					// Runs asynchronously with its own progress dialog. When its task succeeds, it
					// also sets RESULT_OK and finishes this activity.
					msgReceive.createNewAccount(this, userId, pass, mAccountId);

					// preparing service challenge and activate account;
					mSignInHelper.activateAccount(mProviderId, mAccountId);
					// Marks the account as created and clears the attempt flag, so the back-press
					// path and later screens see a finished registration.
					SipConfigManager.setPreferenceBooleanValue(getApplicationContext(),
							"has_already_made_account", true);
					prefProviderWrapper.setPreferenceBooleanValue("has_already_made_attempt", false);

					if (progressDialogVerifyCode != null) {
						progressDialogVerifyCode.dismiss();
					}
					
					
					Toast.makeText(getApplicationContext(), "Registration complete. Welcome to Buzz App!",Toast.LENGTH_SHORT).show();
					
					// The caller receives RESULT_OK before the background XMPP registration
					// started above has finished.
					setResult(Activity.RESULT_OK);
					finish();
				
					progressDialogVerifyCode.dismiss();
				}

			}

		} else if (Data.toString().contains("something wrong")) {
			// A reply containing "something wrong" is treated as a server-side failure rather than
			// a wrong code.
			progressDialogVerifyCode.dismiss();
			Toast.makeText(getApplicationContext(), "Server is temporary unavailable", Toast.LENGTH_SHORT).show();
		} else {
			// Reached for a reply of "0" or an empty reply. Both are reported as an invalid code.
			progressDialogVerifyCode.dismiss();
			Toast.makeText(getApplicationContext(), "Invalid verification code", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void FinishedRequestWithException(Exception ex) {
		// Only records the failure. The toast and dialog dismissal happen in FinishedRequest.
		hadException = true;

	}

	@Override
	public void EndedRequest() {

	}

	@Override
	public void EndedRequest(String result) {

	}

	
	/**
	 * Decodes the Base64 text, then decrypts it with AES in CBC mode with PKCS7 padding, using the
	 * key and IV from ServerConfigrations. The bytes are turned into a String with the platform
	 * default charset. A wrong key or corrupted input raises BadPaddingException or
	 * IllegalBlockSizeException to the caller.
	 */
	public String decrypt(String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException{
	        SecretKeySpec skeySpec = new SecretKeySpec(ServerConfigrations.DEFAULT_KEY, "AES");
	        IvParameterSpec ivSpec = new IvParameterSpec(ServerConfigrations.INIT_PARM);

	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

	        byte[] raw = Base64.decode(encrypted, Base64.DEFAULT);
	        byte[] originalBytes = cipher.doFinal(raw );
	        	 
	        return new String(originalBytes);
	    }
	
	/**
	 * Receives an SMS broadcast, pulls the code out of its text and sends it for verification. Its
	 * own FinishedRequest repeats the provider, account and settings setup and then unregisters
	 * the receiver. It shares mProviderId and imApp with the enclosing activity.
	 */
	public class ReceiveMessage extends BroadcastReceiver implements IBrimeNoSoapEvents {

		private Context context;
		String fromAddress;

		Context mContext;
		private Uri mAccountUri;
		private SignInHelper mSignInHelper;

		/**
		 * Kept so that a later createNewAccount call cancels the task that is still running.
		 */
		private AsyncTask<String, Void, String> mCreateAccountTask = null;

		@Override
		public void onReceive(Context mContext, Intent intent) {
			Bundle extras = intent.getExtras();

			this.context = mContext;
			fromAddress = null;
			if (extras != null) {

				// Parsing the SMS we received here
				Object[] pdus = (Object[]) extras.get("pdus");
				// Only the first PDU is read, so any later parts of a multipart message are
				// ignored.
				SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
				fromAddress = message.getOriginatingAddress();
				String parsedMessageContent = message.getMessageBody().trim();

				// Example: a body ending in "code: 1234" splits on ':' and the second part trims
				// to "1234". With more than one colon, only the text between the first and second
				// is used.
				String[] parts = parsedMessageContent.split(":");
				String code = parts.length > 1 ? parts[1].trim() : null;
				String number = SipConfigManager.getPreferenceStringValue(context, "username");

				// A request is sent only when a code was found and the body contains the expected
				// phrase.
				if (code != null && parsedMessageContent.contains("Buzz verify code:")) {
					try {
						mWMSoapService.verifyCodeAsync(getApplicationContext(), number, code,
								preferenceWraper.getServerId());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void StartedRequest() {

		}

		@Override
		public void FinishedRequest(String methodName, Object Data) {
			// Success here means the reply contains "<result>" and no "<error>", which is a
			// different test from the one the activity uses.
			if (methodName.equals("verifyCode") && Data.toString().contains("<result>")
					&& !Data.toString().contains("<error>")) {
				// To Save Customer_ID for future use
				SipConfigManager.setPreferenceStringValue(context, "customer_id",
						Data.toString());

				try {
					// Sets up the database helper before the provider lookup. A failure only shows
					// a toast, and the setup continues.
					ImpsProvider pro = new ImpsProvider();
					pro.initDBHelper_new("", context, false);
				} catch (Exception e) {
					Toast.makeText(context, "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				try {
					ImPluginHelper helper = ImPluginHelper.getInstance(VerifySmsCode.this);
					// Assigns the enclosing activity's mProviderId field, which doInBackground in
					// createNewAccount later reads.
					if (imApp.getProvider(1L) == null) {
						mProviderId = helper.createAdditionalProvider("Hi App");
					} else {
						// to register it always in provider_id = 1
						mProviderId = 1;
					}
					if (mProviderId == -1) {
						// couldn't access DB
						Toast.makeText(VerifySmsCode.this, "Couldn't access Database.\nPlease Try Registering again.",
								Toast.LENGTH_LONG).show();
						// Returns before the account flag is set and before the unregister step at
						// the end.
						return;
					}

					else {
						if (mProviderId != 1) {
							// If all the above planning works, this should not
							// happen.
							Toast.makeText(VerifySmsCode.this, "Problem: Provider Id other than 1", Toast.LENGTH_LONG)
									.show();

						}
						helper.setRegisteredProviderId(context, mProviderId);

						String userId = SipConfigManager.getPreferenceStringValue(context,
								"username");
						// This path does not set the password; the value stored earlier in
						// preferences is used.
						String pass = SipConfigManager.getPreferenceStringValue(context,
								"password");
						ContentResolver cr = getContentResolver();
						long mAccountId = ImApp.insertOrUpdateAccount(cr, mProviderId, userId, pass);
						if (mAccountId == -1) {
							Toast.makeText(VerifySmsCode.this,
									"Couldn't access Database.\nPlease Try Registering again.", Toast.LENGTH_LONG)
									.show();
							// Like the provider failure above, this returns before the flag and
							// unregister steps.
							return;
						}

						else {
							helper.setRegisteredAccountId(context, mAccountId);

							mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);

							mSignInHelper = new SignInHelper(VerifySmsCode.this);

							{
								Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
										new String[] { "name", "value" },
										"provider=?",
										new String[] { Long.toString(mProviderId) }, null);
								Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor,
										cr, mProviderId, true, null);
								settings.setServer(ServerConfigrations.MAIN_SERVER);
								settings.setOtrMode("disabled");
								settings.setDomain("hiappserver");
								settings.setPort(0);
								settings.setRequireTls(true);
								settings.setTlsCertVerify(true);
								settings.setAllowPlainAuth(false);
								settings.requery();
								settings.close();
							}

							// Writes keep_signed_in to this receiver's copy of the account URI,
							// not the activity's copy.
							setAccountKeepSignedIn(true, mAccountUri);
							createNewAccount(mContext, userId, pass, mAccountId);

							// preparing service challenge and activate account;
							mSignInHelper.activateAccount(mProviderId, mAccountId);
						}
					}
				} catch (Exception e) {
					Toast.makeText(context, "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
					return;
				}

				// Set Boolean check value for once entry to MakeAccount
				SipConfigManager.setPreferenceBooleanValue(context, "has_already_made_account", true);
			} else if (Data.toString().contains("<error>")) {
				Toast.makeText(context, "Verification code incorrect", Toast.LENGTH_SHORT).show();
			}
			// The receiver may not be registered at this point, so that IllegalArgumentException
			// is logged instead of thrown.
			try {
				unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				Log.w("Brimeno", "Receiver was not registered and you called unregister receiver.");
			}

		}

		@Override
		public void FinishedRequestWithException(Exception ex) {
			unregisterReceiver(this);

		}

		@Override
		public void EndedRequest() {

		}

		@Override
		public void EndedRequest(String result) {

		}

		/**
		 * Cancels any unfinished registration task and starts a new one. The username and password
		 * become params[0] and params[1] of doInBackground.
		 */
		public void createNewAccount(Context context, String usernameNew, String passwordNew, long newAccountId) {
			mContext = context;

			if (mCreateAccountTask != null && !mCreateAccountTask.isCancelled())
				mCreateAccountTask.cancel(true);
			
			mCreateAccountTask = new AsyncTask<String, Void, String>() {
				private ProgressDialog dialog;

				
				
				protected void onPreExecute() {
					// The dialog belongs to the enclosing activity. It can be cancelled, unlike
					// the verification dialog.
					dialog = new ProgressDialog(VerifySmsCode.this);
					dialog.setCancelable(true);
					dialog.setMessage(getString(R.string.registering_new_account_));
					dialog.show();
				}

				// Returns null on success, or the exception's localized message on failure. The
				// settings cursor is closed in every case through finally.
				protected String doInBackground(String... params) {
					ContentResolver cr = getContentResolver();
					Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
							new String[] { "name", "value" },
							"provider=?", new String[] { Long.toString(mProviderId) }, null);
					Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr,
							mProviderId, false, null);
					try {
						settingsForDomain("hiappserver", 0, settings);

						XmppConnection xmppConn = new XmppConnection(mContext);
						xmppConn.initUser(mProviderId, newAccountId);
						// Registers the account on the XMPP server using the settings just applied
						// by settingsForDomain.
						xmppConn.registerAccount(settings, params[0],	params[1]);
					} catch (Exception e) {
						return e.getLocalizedMessage();
					} finally {
						settings.close();
					}
					return null;
				}

				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							dialog = null;
						}
					} catch (IllegalArgumentException e) {
						// dialog is no longer attached to a window
					}
					
					// a 409 (conflict) means the account already exists
					if (result != null && result.contains("409")) {
						// A message containing "409" counts as success, just like a null result.
						SuccessInRegistration();
					} else if (result == null) {
						SuccessInRegistration();
					} else {
						// Any other message is shown to the user, and the activity stays open.
						Toast.makeText(mContext, "Registration failed.\n" + result, Toast.LENGTH_LONG).show();
					}

				}

				// Sets the XMPP-account flag and RESULT_OK, then calls the enclosing activity's
				// finish, since neither AsyncTask nor BroadcastReceiver has one.
				private void SuccessInRegistration() {
					SipConfigManager.setPreferenceBooleanValue(mContext,
							"has_already_made_xmpp_account", true);
					Toast.makeText(mContext, "Registration and Verification Complete.\nThank you for your patience.",
							Toast.LENGTH_LONG).show();
					VerifySmsCode.this.setResult(Activity.RESULT_OK);
					finish();
					}
			};

			mCreateAccountTask.execute(usernameNew, passwordNew);
		}

		/**
		 * Writes 1 or 0 into the keep_signed_in column of the account row at accountUri.
		 */
		public void setAccountKeepSignedIn(boolean keepSignedIn, Uri accountUri) {
			ContentValues values = new ContentValues();
			values.put("keep_signed_in", keepSignedIn ? 1 : 0);
			getContentResolver().update(accountUri, values, null, null);
		}

		/**
		 * Reads provider_id_xmpp, which defaults to -1. Only when that value is -1 does it load
		 * the matching settings rows, apply the domain settings and close them. Any other stored
		 * value only shows a toast.
		 */
		void settingsForDomain(String domain, int port) {
			long mProviderId = SipConfigManager.getPreferenceLongValue(context, "provider_id_xmpp",
					Long.parseLong("-1"));

			if (mProviderId == -1) {
				ContentResolver cr = getContentResolver();
				Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
						new String[] { "name", "value" },
						"provider=?", new String[] { Long.toString(mProviderId) }, null);
				Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr,
						mProviderId, false, null);
				settingsForDomain(domain, port, settings);

				settings.close();
			} else {
				Toast.makeText(context, "Problem on SettingsForDomain", Toast.LENGTH_SHORT).show();
			}

		}

		/**
		 * Sets the domain and port. If no server is stored, it turns on DNS SRV lookup and stores
		 * an empty server. It then requires TLS with certificate checks, disables plain
		 * authentication and requeries so the map reflects the stored values.
		 */
		private void settingsForDomain(String domain, int port, Imps.ProviderSettings.QueryMap settings) {

			settings.setDomain(domain);

			settings.setPort(port);
			{
				if (settings.getServer() == null || settings.getServer().length() == 0) {
					settings.setDoDnsSrv(true);
					settings.setServer(""); // XMPP default setting
				}
			}
			settings.setRequireTls(true);
			settings.setTlsCertVerify(true);
			settings.setAllowPlainAuth(false);

			settings.requery();
		}

	}

}
