package com.brimeno.ui.prefs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.brimeno.soap.IBrimeNoSoapEvents;
import com.brimeno.soap.Vectorcontacts;
import com.brimeno.soap.contacts;
import com.brimeno.soap.brimeNoSoapService;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.messages.GPSTracker;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registration screen: picks the country, requests the SMS verification code
 * and creates the messaging account once the code is verified.
 */
public class MakeAccount extends AppCompatActivity implements IBrimeNoSoapEvents {

    /**
     * Application object cast in onCreate; the verification paths ask it whether provider id 1
     * already exists before deciding to create one.
     */
    protected ImApp imApp;
    private EditText etNumber;
    private TextView tvCountryCode;
    private Spinner spCountryCode;
    /**
     * Filled in step with arrCountryName with labels of the form "code   Name".
     */
    private ArrayList<String> arrCountryCodeAndName;
    /**
     * Display names that back the spinner; index i here always matches index i in
     * arrMccCountryCode because both are appended in the same loop, which is what lets the
     * selection listener use the spinner position directly.
     */
    private ArrayList<String> arrCountryName;
    /**
     * Parsed country records in the order they appear in countriesString, so position 0 is the
     * "selectcountry" placeholder.
     */
    private ArrayList<CountryRecord> arrMccCountryCode;
    /**
     * Comma-separated entries, each "mcc name dialcode" separated by single spaces; the first
     * entry is a placeholder with MCC 0 and code 111.
     */
    private String countriesString;
    /**
     * Comma-joined list searched with String.contains, so any local number appearing anywhere in
     * this text takes the demo path.
     */
    private String DemoNumbers;
    private ImageView flagimage;
    /**
     * Dialing code of the selected country as a string, set both by the MCC match in onCreate and
     * by the spinner listener; "111" marks the placeholder and blocks registration.
     */
    private String mCountryCode;
    private Button btnRegister;
    private Uri mAccountUri;
    /**
     * Set while handling a verifyCode result: 1 when provider 1 exists, otherwise whatever
     * createAdditionalProvider returns, where -1 means failure. The createNewAccount background
     * task reads it when it runs.
     */
    protected long mProviderId;
    private SignInHelper mSignInHelper;
    /**
     * Non-cancelable spinner shown by StartedRequest for every service call and dismissed by the
     * end, exception and error paths.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown after the server accepts the code request and while the app waits for the SMS;
     * RegistrationTimeout and the verify paths dismiss it.
     */
    private ProgressDialog smsWaitDialog;
    /**
     * Token text taken from the verifyCode response; it is stored as "token" in preferences
     * exactly as received.
     */
    private String tokenEncryptedCode;
    /**
     * Plain text from decrypt(); only its first 8 characters are used, as the password.
     */
    private String tokenDecryptedCode;
    /**
     * Holds the server id chosen from the country code; isPakServerUser and isUSServerUser read it
     * back after the code request.
     */
    PreferencesWrapper preferenceWraper = null;
    List<Address> addresses;
    AlertDialog.Builder alertDialogBuilder;
    String mLocationCurrent;
    double lat;
    double log;
    /**
     * Set by FinishedRequestWithException and cleared by StartedRequest; FinishedRequest tests it
     * first so a failed call shows the connection error instead of parsing Data.
     */
    boolean hadException;
    String exceptionMessage;
    /**
     * Snapshot taken once in onCreate; the register button tests this snapshot, so a network
     * change after the screen opens is not seen.
     */
    NetworkInfo netInfo;
    private brimeNoSoapService mWMSoapService;
    /**
     * The only message code RegistrationHandler acts on.
     */
    private static final int SHOW_TOAST_REGISTRATION_TIMEOUT = 0;
    /**
     * Two-press exit flag for onBackPressed: the first press only sets it and shows a hint, and a
     * later press finishes.
     */
    private boolean BackPressed;
    /**
     * Static, so one timer thread is shared by every instance of this screen; it runs
     * RegistrationTimeout tasks.
     */
    private static Timer mTimer = new Timer();
    private PreferencesProviderWrapper prefProviderWrapper;
    /**
     * Static handle on the receiver currently registered for SMS; each confirmed send replaces it,
     * and onDestroy, the timeout handler and the success path unregister it.
     */
    public static ReceiveMessage receiveMessage;
    String fromAddress;
    private String[] tempCountriesArray;
    /**
     * Mobile country code from the network operator; it stays 0 when the operator string is too
     * short, and 0 then matches the placeholder entry "000 selectcountry 111".
     */
    int mymcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buzz_registration);
        SipHome.statusbarColorChange(MakeAccount.this);
        TextView txt_terms_conditions = (TextView) findViewById(R.id.txt_terms_conditions);
        btnRegister = (Button)findViewById(R.id.btn_register);
        etNumber = (EditText)findViewById(R.id.etNumberRegistration);

        txt_terms_conditions.setClickable(true);
        // LinkMovementMethod makes the anchor in the HTML text respond to taps; without it the
        // link renders but does nothing.
        txt_terms_conditions.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.terms.example/'> Terms & Conditions </a>";
        txt_terms_conditions.setText(Html.fromHtml(text));

        imApp= (ImApp)getApplication();
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is the MCC followed by the MNC as digits; it can be empty when the
        // phone is not registered on a network.
        String networkOperator = tel.getNetworkOperator();

        preferenceWraper = new PreferencesWrapper(getApplication());

        mWMSoapService = new brimeNoSoapService(MakeAccount.this);

        prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        netInfo = conMgr.getActiveNetworkInfo();

        progressDialog = new ProgressDialog(MakeAccount.this);
        progressDialog.setIndeterminate(true);
        // Non-cancelable so the user cannot dismiss the dialog while a service call is still
        // running.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Registering");

        smsWaitDialog = new ProgressDialog(MakeAccount.this);
        smsWaitDialog.setIndeterminate(true);
        smsWaitDialog.setCancelable(false);
        smsWaitDialog.setMessage("Please Wait");

        /* ---- MCC of country from handset network. ----*/
        if(networkOperator != null && networkOperator.length() > 4) {

            // Takes the first three digits as the MCC, e.g. "40445" gives "404", parsed to 404;
            // the length check requires more than the three MCC digits before parsing.
            mymcc = Integer.parseInt(networkOperator.substring(0,3));
        }


        arrMccCountryCode = new ArrayList<CountryRecord>();
        arrCountryCodeAndName = new ArrayList<String>();
        arrCountryName = new ArrayList<String>();
        countriesString = "000 selectcountry 111,289 abkhazia 7,412 afghanistan 93,276 albania 355,603 algeria 213,544 american_samoa 684,213 andorra 376,631 angola 244,365 anguilla 1264,344 antigua_and_barbuda 1268,722 argentina_republic 54,283 armenia 374,363 aruba 297,505 australia 61,232 austria 43,400 azerbaijan 994,364 bahamas 1242,426 bahrain 973,470 bangladesh 880,342 barbados 1246,257 belarus 375,206 belgium 32,702 belize 501,616 benin 229,350 bermuda 1441,402 bhutan 975,736 bolivia 591,218 bosnia_and_herzegov 387,652 botswana 267,724 brazil 55,348 british_virgin_islands 284,528 brunei_darussalam 673,284 bulgaria 359,613 burkina_faso 226,414 burma 95,642 burundi 257,456 cambodia 855,624 cameroon 237,302 canada 1,625 cape_verde 238,346 cayman_islands 1345,623 central_african_rep 236,622 chad 235,730 chile 56,460 china 86,732 colombia 57,654 comoros 269,630 congo_dem_rep 243,629 congo_republic 242,548 cook_islands 682,712 costa_rica 506,219 croatia 385,368 cuba 53,280 cyprus 357,230 czech_republic 420,238 denmark 45,638 djibouti 253,366 dominica 1767,370 dominican_republic 1809,740 ecuador 593,602 egypt 20,706 el_salvador 503,627 equatorial_guinea 240,657 eritrea 291,248 estonia 372,636 ethiopia 251,288 faroe_islands 298,542 fiji 679,244 finland 358,208 france 33,340 french_guiana 594,547 french_polynesia 689,628 gabon 241,607 gambia 220,282 georgia 995,262 germany 49,620 ghana 233,266 gibraltar 350,202 greece 30,290 greenland 299,352 grenada 1473,310 guam 1671,704 guatemala 502,611 guinea 224,632 guinea_bissau 245,738 guyana 592,372 haiti 509,708 honduras 504,454 hong_kong 852,216 hungary 36,274 iceland 354,405 india 91,510 indonesia 62,432 iran 98,418 iraq 964,272 ireland 353,425 israel 972,222 italy 39,612 ivory_coast 225,338 jamaica 1876,440 japan 81,441 japan 81,416 jordan 962,401 kazakhstan 7,639 kenya 254,545 kiribati 686,67 north_korea 850,450 south_korea 82,419 kuwait 965,437 kyrgyzstan 996,457 laos 856,247 latvia 371,415 lebanon 961,651 lesotho 266,618 liberia 231,606 libya 28,295 liechtenstein 423,246 lithuania 370,270 luxembourg 352,455 macao_china 853,294 macedonia 389,646 madagascar 261,650 malawi 265,502 malaysia 60,472 maldives 960,610 mali 223,278 malta 356,609 mauritania 222,617 mauritius 230,334 mexico 52,550 micronesia 691,259 moldova 373,212 monaco 377,428 mongolia 976,297 montenegro 382,354 montserrat 1664,604 morocco 212,643 mozambique 258,649 namibia 264,429 nepal 977,204 netherlands 31,362 netherlands_antilles 599,546 new_caledonia 687,530 new_zealand 64,710 nicaragua 505,614 niger 227,621 nigeria 234,242 norway 47,422 oman 968,410 pakistan 92,425 palestinian_territory 970,714 panama 507,537 papua_new_guinea 675,744 paraguay 595,716 peru 51,15 philippines 63,260 poland 48,268 portugal 351,427 qatar 974,647 reunion 262,226 romania 40,250 russian_federation 79,635 rwanda 250,356 saint_kitts_and_nevis 1869,358 saint_lucia 1758,549 samoa 685,292 san_marino 378,626 sao_tome_and_principe 239,901 satellite_networks 870,420 saudi_arabia 966,608 senegal 221,220 serbia 381,633 seychelles 248,619 sierra_leone 232,525 singapore 65,231 slovakia 421,293 slovenia 386,540 solomon_islands 677,637 somalia 252,655 south_africa 27,214 spain 34,413 srilanka 94,308 st_pierre_and_miquelon 508,360 saint_vincent_gren 1784,634 sudan 249,746 suriname 597,653 swaziland 268,240 sweden 46,228 switzerland 41,417 syrian_arab_republic 963,466 taiwan 886,436 tajikistan 992,640 tanzania 255,520 thailand 66,514 east_timor 670,615 togo 228,539 tonga 676,374 trinidad_and_tobago 1868,605 tunisia 216,286 turkey 90,438 turkmenistan 993,641 uganda 256,255 ukraine 380,424 united_arab_emirates 971,234 united_kingdom 44,235 united_kingdom 44,310 united_states 1,311 united_states 1,316 united_states 1,748 uruguay 598,434 uzbekistan 998,541 vanuatu 678,734 venezuela 58,452 vietnam 84,376 us_virgin_islands 1340,421 yemen 967,645 zambia 260,48 zimbabwe 263 ";
        DemoNumbers = " 920000000010,920000000011,920000000012,920000000013,920000000014,920000000015,920000000016,920000000017,920000000018,920000000019,5550100001,5550100002,5550100003,5550100004";

        // Splitting on commas yields entries such as "412 afghanistan 93"; the trailing space
        // after the last code stays inside that last entry and is dropped by the space split
        // below.
        tempCountriesArray = countriesString.split(",");
        String mcc="",name="",code="", tempCountryName;

        // Each entry splits on single spaces into exactly three parts, so a name with a space
        // instead of an underscore would shift the fields and break parsing.
        for(int i=0;i<tempCountriesArray.length;i++)
        {
            String[] mccCountrynameCountrycodeArr=tempCountriesArray[i].split(" ");
            mcc=mccCountrynameCountrycodeArr[0];
            name=mccCountrynameCountrycodeArr[1];
            code=mccCountrynameCountrycodeArr[2];

            CountryRecord record = new CountryRecord();

            // Integer.parseInt drops leading zeros, so the placeholder MCC "000" becomes 0.
            record.mcc = Integer.parseInt(mcc);
            record.country=name;
            record.countrycode=Integer.parseInt(code);

            // Display name: first letter upper-cased and underscores turned into spaces, e.g.
            // "united_states" becomes "United states"; the rest of the name keeps its case.
            tempCountryName = record.country.substring(0, 1).toUpperCase() + record.country.substring(1).replace("_", " ");
            arrCountryCodeAndName.add(String.valueOf(record.countrycode) + "   " + tempCountryName);
            arrCountryName.add(tempCountryName);
            // Records can share a name with different MCCs (japan appears with 440 and 441), so
            // the spinner can show the same country name more than once.
            arrMccCountryCode.add(record);
        }

        flagimage = (ImageView) findViewById(R.id.flagview);
        // Tapping the flag opens the spinner; spCountryCode is assigned further down, which is
        // fine because the click can only arrive after onCreate has returned.
        flagimage.setOnClickListener((new View.OnClickListener() {
            public void onClick(View v) {
                spCountryCode.performClick();
            }
        }));

        tvCountryCode = (TextView) findViewById(R.id.tvCountryCode);
        spCountryCode = (Spinner) findViewById(R.id.spCountryCode);
        // The spinner shows only names; the dialing code is looked up from arrMccCountryCode by
        // position when an item is selected.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrCountryName);
        spCountryCode.setAdapter(adapter);
        spCountryCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The raw lower-case key from the string, e.g. "india", is used as the drawable
                // name for the flag.
                String mCountryName = arrMccCountryCode.get(i).country;
                mCountryCode = String.valueOf(arrMccCountryCode.get(i).countrycode);
                // getIdentifier returns 0 when no drawable has that name, and decoding resource 0
                // gives no bitmap, so the flag image is cleared for such countries.
                int imgResId = getResources().getIdentifier(getApplicationContext().getPackageName() + ":drawable/" + mCountryName, null, null);
                flagimage.setImageBitmap(BitmapFactory.decodeResource(getResources(), imgResId));
                // The placeholder's code 111 is shown as "XX" rather than as a number.
                if (mCountryCode.equals("111")) {
                    tvCountryCode.setText("XX");
                } else {
                    tvCountryCode.setText(mCountryCode);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Picks the first record whose MCC equals the handset's; with mymcc 0 this is the
        // placeholder at index 0, and an MCC not in the list leaves the default selection.
        for (int i = 0; i < arrMccCountryCode.size(); i++) {
            if (arrMccCountryCode.get(i).mcc == mymcc) {

                String mCountryName = arrMccCountryCode.get(i).country;
                mCountryCode = String.valueOf(arrMccCountryCode.get(i).countrycode);
                // setSelection also leads to onItemSelected, which sets mCountryCode and the flag
                // again from the same record.
                spCountryCode.setSelection(i);
                int imgResId = getResources().getIdentifier("com.wt.hiapp" + "/:drawable/"
                        + mCountryName, null, null);
                flagimage.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), imgResId));
                BackPressed=false;
                // A number saved by an earlier attempt is shown again only when an MCC match was
                // found in this loop.
                if (SipConfigManager.getPreferenceStringValue(getApplicationContext(), "phone_number_account", "").equals("")==false)
                {
                    // The stored value is the full user id, so stripping the leading dialing code
                    // restores the local part, e.g. "919876543210" with code "91" gives
                    // "9876543210".
                    etNumber.setText(SipConfigManager.getPreferenceStringValue(getApplicationContext(), "phone_number_account").replaceFirst("^" + mCountryCode,""));

                }

                // Stops at the first match, so a later record with the same MCC is never chosen
                // automatically.
                break;
            }
        }

        btnRegister.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // The placeholder code "111" means no real country is chosen, so no SMS is
                // requested.
                if(mCountryCode.equals("111"))
                {
                    Toast.makeText(MakeAccount.this, "Select your country", Toast.LENGTH_SHORT).show();
                }
                else {
                    // netInfo null means there was no active network when the screen opened.
                    if(netInfo == null)
                    {
                       Toast.makeText(getApplicationContext(), "No network available. Please check your internet connection.", Toast.LENGTH_SHORT).show();

                    }
                    else
                    {
                        if (netInfo != null && netInfo.isConnected()) {

                            alertDialogBuilder = new AlertDialog.Builder(MakeAccount.this);
                            alertDialogBuilder.setTitle("Sending SMS");

                            String number = etNumber.getText().toString();

                            // Only digit-only input reaches the length checks; anything else
                            // clears the field.
                            if (number.matches("[0-9]+")) {

                                // Lengths 4 to 11 open the confirm dialog, 12 or more show "too
                                // long", and 1 to 3 fall through to the "too short" branch, e.g.
                                // "123" shows the short message.
                                if (number.length() <= 11 && number.length() >= 4) {
                                    alertDialogBuilder.setMessage("Buzz will automatically generate an verification SMS to the number:\n" + number + "\n You may be prompted to enter the verfication code to confirm registration.").setCancelable(false)
                                            .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                                // Built when Send is pressed and used for both the
                                                // preferences and the SMS request.
                                                private String userID;

                                                public void onClick(DialogInterface dialog, int id) {

                                                    String localNumber = "";

                                                    // A leading trunk zero is removed before the code is
                                                    // prefixed, e.g. "03001234567" with code "92" gives
                                                    // user id "923001234567".
                                                    if (etNumber.getText().toString().startsWith("0"))
                                                        localNumber = etNumber.getText().toString().substring(1);
                                                    else
                                                        localNumber = etNumber.getText().toString();

                                                    // Demo numbers are always registered under country code 92.
                                                    if (DemoNumbers.contains(localNumber)) {
                                                        // Demo numbers ignore the selected country and use
                                                        // "92" for the user id, the server id and
                                                        // "country_code_xmpp".
                                                        userID = "92" + localNumber;
                                                        preferenceWraper.setServerId("92");
                                                        SipConfigManager.setPreferenceStringValue(getApplicationContext(), "country_code_xmpp", "92");
                                                        SipConfigManager.setPreferenceStringValue(getApplicationContext(), "username", userID);
                                                        SipConfigManager.setPreferenceStringValue(getApplicationContext(), "phone_number_account", userID);
                                                    } else {
                                                        // Normal path: selected dialing code plus local
                                                        // number, stored as both "username" and
                                                        // "phone_number_account", which onCreate later
                                                        // strips when prefilling.
                                                        userID = mCountryCode + localNumber;
                                                        SipConfigManager.setPreferenceStringValue(getApplicationContext(), "country_code_xmpp", mCountryCode);
                                                        SipConfigManager.setPreferenceStringValue(getApplicationContext(), "username", userID);
                                                        SipConfigManager.setPreferenceStringValue(getApplicationContext(), "phone_number_account", userID);
                                                    }

                                                    boolean hasErrors = false;
                                                    // The field is read again here, after the
                                                    // preferences were already written; an empty field
                                                    // only flags the error and skips the request.
                                                    if (etNumber.getText().length() == 0) {
                                                        etNumber.setError("Required");
                                                        hasErrors = true;
                                                    }

                                                    if (!hasErrors) {
                                                        try {
                                                            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                                                            try {
                                                                // Removes any receiver left by an earlier attempt
                                                                // before the static field is replaced, so repeated
                                                                // sends do not leave old receivers listening; the
                                                                // catch covers the case where none is registered
                                                                // yet.
                                                                unregisterReceiver(receiveMessage);
                                                            } catch (IllegalArgumentException e) {
                                                                Log.w("Brimeno", "Receiver was not registered and you called unregister receiver.");
                                                            }
                                                            receiveMessage = new ReceiveMessage();
                                                            registerReceiver(receiveMessage, filter);

                                                            // The server id is derived from the stored country
                                                            // code; if it cannot be set the request is not sent,
                                                            // though the new SMS receiver stays registered.
                                                            if (!preferenceWraper.setServerId(SipConfigManager.getPreferenceStringValue(getApplicationContext(), "country_code_xmpp"))) {
                                                                Toast.makeText(getApplicationContext(), "Something went wrong\nTry again!", Toast.LENGTH_SHORT).show();
                                                                return;
                                                            }

                                                            // This activity is passed as the listener, so
                                                            // StartedRequest, FinishedRequest and the other
                                                            // callbacks of this class receive the outcome of the
                                                            // request.
                                                            mWMSoapService.requestCodeOnSMSAsync(MakeAccount.this, userID, "", userID, "", preferenceWraper.getServerId());

                                                            // These branches only log which server group the id
                                                            // falls in; none of them changes state.
                                                            if (preferenceWraper.isPakServerUser()) {
                                                                Log.i("MakeAccount","FOR_PAKISTAN");
                                                            } else if (preferenceWraper.isUSServerUser()) {
                                                                Log.i("MakeAccount","FOR_OTHER_COUNTRIES");
                                                            } else {
                                                                Log.i("MakeAccount","NEITHER PAKISTAN NOR US SERVER. SETTING PAKISTAN");
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getApplicationContext(), "Something went wrong\nTry again!", Toast.LENGTH_SHORT).show();
                                                        }
                                                        // Reached after success or a caught exception, but
                                                        // not after the early return above, which leaves the
                                                        // dialog for the system to close.
                                                        dialog.dismiss();
                                                    }
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();

                                } else if (number.length() >= 12) {
                                    Toast.makeText(getApplication(),
                                            "Number entered is too long. Please re-enter",
                                            Toast.LENGTH_SHORT).show();
                                } else if (number.length() <= 9) {
                                    Toast.makeText(getApplication(),
                                            "Number entered is too short. Please re-enter",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplication(),
                                        "You can not add characters. Please re-enter",
                                        Toast.LENGTH_SHORT).show();
                                etNumber.setText("");
                            }
                        }
                    }
                }

            }


        });


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume; when location is unavailable the tracker shows its settings
        // prompt.
        GPSTracker gps = new GPSTracker(MakeAccount.this);

        if (!gps.canGetLocation())
        {
            gps.showSettingsAlert();
        }
    }

    /**
     * Receives SMS broadcasts while registration waits for the code, and as an inner class it uses
     * the activity's service, preferences, dialogs and content resolver. It also carries the
     * account-creation helpers the activity calls after verification, and its own result callbacks
     * repeat the activity's provider and account setup.
     */
    public class ReceiveMessage extends BroadcastReceiver implements IBrimeNoSoapEvents {

        /**
         * Set by createNewAccount and used by the async task's callbacks for preferences and
         * toasts.
         */
        Context mContext;
        private Uri mAccountUri;
        private SignInHelper mSignInHelper;
        /**
         * Kept so a second createNewAccount call can cancel the task still running from the first.
         */
        private AsyncTask<String, Void, String> mCreateAccountTask = null;
        /**
         * Set in onReceive and used by FinishedRequest and settingsForDomain; an instance created
         * only to call helpers never runs onReceive, so it stays null there.
         */
        private Context context;
        String fromAddress;

        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            // No extras means there is nothing to parse, and the broadcast is ignored.
            Bundle mBundle = mIntent.getExtras();
            context = mContext;
            fromAddress = null;

            if (mBundle != null) {
                Object[] mPdus = (Object[]) mBundle.get("pdus");
                // Only the first PDU is decoded, so just the first part of a multipart message is
                // checked for the code.
                SmsMessage message = SmsMessage.createFromPdu((byte[]) mPdus[0]);
                fromAddress = message.getOriginatingAddress();
                String parsedMessageContent = message.getMessageBody().trim();
                // The code is the text after the first colon, e.g. "Buzz verify code: 4821" gives
                // "4821"; any text after a second colon is dropped.
                String[] messageParts = parsedMessageContent.split(":");
                String code = messageParts.length > 1 ? messageParts[1].trim() : null;
                // The user id saved when Send was pressed, which the server matches against the
                // code.
                String number = SipConfigManager.getPreferenceStringValue(context, "username");

            // Both a colon-separated code and the exact verification phrase are required, so
            // unrelated SMS are ignored.
            if (code != null && parsedMessageContent.contains("Buzz verify code:")) {

                try {
                    // MakeAccount.this is the listener, so the verifyCode result is handled by the
                    // activity's FinishedRequest rather than by this receiver's callbacks.
                    mWMSoapService.verifyCodeAsync(MakeAccount.this, number, code, preferenceWraper.getServerId());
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

                // Accepts any response containing "<result>", or any response when the method is
                // verifyCode, and stores it as customer_id unparsed.
                if (Data.toString().contains("<result>") || methodName.equals("verifyCode")) {
                    SipConfigManager.setPreferenceStringValue(context, "customer_id",
                            Data.toString());

                /* ----- Initialise the database helper ----- */
                    try {
                        ImpsProvider dbInstance = new ImpsProvider();
                        // Database helper is set up before the provider lookup below; a failure
                        // here is only shown as a toast and setup continues.
                        dbInstance.initDBHelper_new("", context, false);
                    } catch (Exception e) {
                        Toast.makeText(context, "Exception:"+e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    /*------------ Getting Our Provider existency or Creation Here -----*/
                    try {
                        ImPluginHelper helper = ImPluginHelper.getInstance(MakeAccount.this);
                        // Provider id 1 is reused when it exists; otherwise a new provider is
                        // created and should come back as 1.
                        if(imApp.getProvider(1L)==null){              //Creating new Provider

                            mProviderId = helper.createAdditionalProvider("Hi App");

                        }
                        else {

                            mProviderId=1L;
                        }

                        // -1 from createAdditionalProvider means the provider row could not be
                        // created, so the account cannot be added and setup stops.
                        if(mProviderId==-1){
                            Toast.makeText(MakeAccount.this,"Couldn't access Database.\nPlease Try Registering again.",Toast.LENGTH_LONG).show();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }
                        else if(mProviderId!=1) {
                            Toast.makeText(MakeAccount.this,"Problem: Provider Id other than 1",Toast.LENGTH_LONG).show();
                        }
                        helper.setRegisteredProviderId(context,mProviderId);   //setting mProviderId as official provider

                    /* ------------ Adding account, Provider's ID needed for this -------- */
                        String userId = SipConfigManager.getPreferenceStringValue(context, "username");
                        String pass = SipConfigManager.getPreferenceStringValue(context, "password");
                        ContentResolver resolver = getContentResolver();
                        // Inserts the account for this provider or updates an existing one; -1
                        // means the write failed.
                        long mAccountId = ImApp.insertOrUpdateAccount(resolver, mProviderId, userId, pass);
                        if (mAccountId == -1) {
                            Toast.makeText(MakeAccount.this, "Couldn't access Database.\nPlease Try Registering again.", Toast.LENGTH_LONG).show();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            return;
                        }
                        helper.setRegisteredAccountId(context,mAccountId); ///setting mAccountId as official account

                    /* ----------------- Insert ServerSettings for new Provider -----------------*/
                        mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);

                        mSignInHelper = new SignInHelper(MakeAccount.this);

                        // Reads the provider's name/value settings rows into a QueryMap, which
                        // writes changes back through the resolver.
                        Cursor cursor = resolver.query(Imps.ProviderSettings.CONTENT_URI, new String[]{
                                        "name",
                                        "value"
                                }, "provider=?", new String[]{Long.toString(mProviderId)},
                                null);
                        Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor,
                                resolver, mProviderId, true, null);

                        settings.setServer(ServerConfigrations.MAIN_SERVER);//Setting xmpp server server side here
                        settings.setOtrMode("disabled"); // Disabling Otr on registration into server
                        settings.setDomain("messaging.example");     //Settting Domain for xmpp server
                        settings.setPort(0);
                        settings.setRequireTls(true);
                        settings.setTlsCertVerify(true);
                        settings.setAllowPlainAuth(false);

                        // Reloads the map after the writes, and close releases its cursor.
                        settings.requery();
                        settings.close();

                        // The keep-signed-in flag is written before XMPP registration starts;
                        // activateAccount runs right after createNewAccount returns, without
                        // waiting for the background task to finish.
                        setAccountKeepSignedIn(true, mAccountUri);    //Keeping Account still signed-in
                        createNewAccount(mContext, userId, pass, mAccountId);   //mProviderId, and accountId needed for new Account insertion
                        mSignInHelper.activateAccount(mProviderId, mAccountId);    ///Signing in through Activating account
                    } catch (Exception e) {
                        Toast.makeText(context, "Exception:"+e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        return;
                    }

                // Marks registration as done; onBackPressed and RegistrationTimeout check this
                // flag.
                SipConfigManager.setPreferenceBooleanValue(context, "has_already_made_account", true);
            } else if (Data.toString().contains("<error>")) {
                Toast.makeText(context, "Verification code incorrect", Toast.LENGTH_SHORT).show();
            }

            // Runs on every path that reaches this point, including after the incorrect-code
            // toast.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                // The receiver removes itself once a result has been handled; the catch covers the
                // case where it is no longer registered.
                unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                Log.w("Brimeno", "Receiver was not registered and you called unregister receiver.");
            }

        }

        @Override
        public void FinishedRequestWithException(Exception ex) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Unlike the other unregister calls, this one has no catch for an unregistered
            // receiver.
            unregisterReceiver(this);
        }

        @Override
        public void EndedRequest() {
            // Both EndedRequest variants only close the progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss(); }
        }

        @Override
        public void EndedRequest(String s) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss(); }
        }

        /**
         * Starts XMPP account registration in the background with the given credentials; the
         * result decides whether the activity finishes.
         */
        public void createNewAccount(Context context, final String usernameNew, final String passwordNew, final long newAccountId) {
            // The context passed in is used by the task's callbacks; the activity passes itself.
            mContext = context;

            /*------------------- creating dialog ----------------------*/
            if (mCreateAccountTask != null && !mCreateAccountTask.isCancelled()) {
                mCreateAccountTask.cancel(true);
            }

            mCreateAccountTask = new AsyncTask<String, Void, String>() {

                // Dialog is tied to the activity window, so showing it can fail if the activity is
                // finishing, which the catch in onPreExecute absorbs.
                private ProgressDialog dialog = new ProgressDialog(MakeAccount.this);

                @Override
                protected void onPreExecute() {

                    // Unlike progressDialog, this one can be dismissed by the user.
                    dialog.setCancelable(true);
                    dialog.setMessage(getString(R.string.registering_new_account_));
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        Log.e("Exception in dismissing dialog in creatnewaccount method ", "" + e.toString());
                    }
                }

                @Override
                protected String doInBackground(String... credentials) {   ///credentials[0]=usernameNew,credentials[1]=passwordNew

                    // Runs on a background thread and reads mProviderId at that moment, so it uses
                    // the id set during verification.
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(Imps.ProviderSettings.CONTENT_URI, new String[]{
                                    "name",
                                    "value"
                            }, "provider=?", new String[]{Long.toString(mProviderId)},
                            null);
                    Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor,
                            resolver, mProviderId, false, null);
                    // Applies domain, port and TLS rules to the provider settings, then registers
                    // the user on the XMPP server through a connection bound to this provider and
                    // account.
                    try {
                        settingsForDomain("messaging.example", 0, settings);
                        XmppConnection connection = new XmppConnection(mContext);
                        connection.initUser(mProviderId, newAccountId);
                        connection.registerAccount(settings, credentials[0], credentials[1]);
                    } catch (Exception e) {
                        // The exception's message becomes the task result, and null means success.
                        return e.getLocalizedMessage();
                    } finally {
                        // Closes the settings map on both success and failure.
                        settings.close();
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    // On cancel only the dialog is closed; no result is delivered.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    } }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // Dismiss can throw IllegalArgumentException when the window is already gone;
                    // it is ignored so the result is still handled.
                    try {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    } catch (IllegalArgumentException e) {

                    }

                    // A message containing "409", e.g. "409 conflict", counts as success, as does
                    // a null result; any other text is shown in a failure toast.
                    if (result != null && result.contains("409")) { // Conflict: the account already exists on the server.
                        SuccessInRegistration();
                    } else if (result == null) {
                        // No error messages found.
                        SuccessInRegistration();
                    } else {
                        Toast.makeText(mContext, "Registration failed.\n" + result, Toast.LENGTH_LONG).show();
                    }
                }

                // Records that the XMPP account exists, reports RESULT_OK and closes the activity.
                private void SuccessInRegistration() {
                    SipConfigManager.setPreferenceBooleanValue(mContext, "has_already_made_xmpp_account", true);
                    Toast.makeText(mContext, "Registration and Verification Complete.\nThank you for your patience.", Toast.LENGTH_LONG).show();
                    MakeAccount.this.setResult(RESULT_OK);
                    // Calls the activity's finish, since neither the task nor the receiver has its
                    // own.
                    finish();
                }

            };
            mCreateAccountTask.execute(usernameNew, passwordNew);
        }

        /**
         * Writes keep_signed_in as 1 or 0 directly on the account row through the content
         * resolver.
         */
        public void setAccountKeepSignedIn(boolean keepSignedIn, Uri accountUri) {
            // Store the keep-signed-in flag for the account
            ContentValues values = new ContentValues();
            values.put("keep_signed_in", keepSignedIn ? 1 : 0);
            ContentResolver resolver = getContentResolver();
            resolver.update(accountUri, values, null, null);

        }

        /**
         * Proceeds only when "provider_id_xmpp" is unset, in which case myProviderId is the
         * default -1 and the settings rows are queried for provider -1; any stored id just shows a
         * toast.
         */
        void settingsForDomain(String domain, int port) {
            long myProviderId = SipConfigManager.getPreferenceLongValue(context, "provider_id_xmpp", Long.parseLong("-1"));
            if (myProviderId == -1) {
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(Imps.ProviderSettings.CONTENT_URI, new String[]{
                                "name",
                                "value"
                        }, "provider=?", new String[]{Long.toString(myProviderId)},
                        null);
                Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor,
                        resolver, myProviderId, false, null);

                // Delegates to the three-argument overload and then closes the map.
                settingsForDomain(domain, port, settings);

                settings.close();
            } else {
                Toast.makeText(context, "Problem on SettingsForDomain", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Applies domain and port, then the TLS rules, to an open settings map; the caller owns
         * the map and must close it.
         */
        private void settingsForDomain(String domain, int port, Imps.ProviderSettings.QueryMap settings) {
            settings.setDomain(domain);
            settings.setPort(port);

            // An empty or missing server switches on DNS SRV lookup; a server already set, such as
            // the one written during verification, is kept.
            if (settings.getServer() == null || settings.getServer().length() == 0) {
                settings.setDoDnsSrv(true);
                // leave server blank for auto-configure
                settings.setServer("");
            }

            // TLS is required with certificate checking and plain authentication is refused on
            // every call, whatever the server value was.
            settings.setRequireTls(true);
            settings.setTlsCertVerify(true);
            settings.setAllowPlainAuth(false);
            // Reloads the map so later reads see the new values.
            settings.requery();
        }
    }

    /**
     * One parsed entry of countriesString: MCC, raw name key and dialing code.
     */
    class CountryRecord {
        int mcc;
        String country;
        int countrycode;
    }

    @Override
   public void onBackPressed() {
        // The flag is read fresh from the preference provider on each back press.
        prefProviderWrapper = new PreferencesProviderWrapper(MakeAccount.this);
        // With an account already made, finish is called, but the two-press logic below still runs
        // in the same call.
        if (prefProviderWrapper.getPreferenceBooleanValue("has_already_made_account", false)) {
            finish();
        }
        // The second press, or any press after the first, finishes with RESULT_CANCELED; the flag
        // is never cleared once set.
        if (BackPressed) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            BackPressed = true;
            Toast.makeText(getApplicationContext(), "Press Back Button again to exit", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Clears the SMS receiver; the catch covers the case where it was already removed on
            // the success or timeout path.
            unregisterReceiver(receiveMessage);
        } catch (IllegalArgumentException e) {
            Log.w("Brimeno", "Receiver was not registered and you called unregister receiver.");
        }
        super.onDestroy();
    }

    @Override
    public void StartedRequest() {
        // Resets the exception state for the new call so a stale failure does not affect the next
        // FinishedRequest.
        hadException = false;
        exceptionMessage = "";
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public void FinishedRequest(String methodName, Object Data) {

        // Set by FinishedRequestWithException; both dialogs are closed and a connection error is
        // shown without reading Data.
        if (hadException) { // When any exception occured.

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (smsWaitDialog != null && smsWaitDialog.isShowing()) {
                smsWaitDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), "Something went wrong \nApplication is facing issues in connecting with server.", Toast.LENGTH_SHORT).show();

        } else if(methodName.equals("registerUser") || methodName.equals("requestCodeOnSMS")) {

            try {
                // A "<result>" tag means the server accepted the request; the 30 000 ms timer
                // starts and the wait dialog shows while the SMS is expected.
                if (Data.toString().contains("<result>")) {

                    RegistrationTimeout task = new RegistrationTimeout();
                    mTimer.schedule(task, 30000);
                    if (smsWaitDialog != null) {
                        smsWaitDialog.show();
                    }

                } else if (Data.toString().contains("<error>")) {

                    // Takes the text between the error tags, e.g. "<error>Invalid number</error>"
                    // splits into "", "Invalid number", so index 1 is the message; an empty error
                    // body throws and lands in the catch.
                    String errorString = Data.toString().split("<error>|</error>")[1];
                    Toast.makeText(getApplicationContext(), "Please Try again!\n" + errorString, Toast.LENGTH_SHORT).show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                } else {

                    // Reached only when no "<result>" tag is present, so a response with no
                    // "</result>" either splits into a single element and index 1 throws, landing
                    // in the catch below.
                    String errorString = Data.toString().split("<result>|</result>")[1];
                    Toast.makeText(getApplicationContext(), "Please Try again!\n" + errorString, Toast.LENGTH_SHORT).show();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Something went wrong\nTry again!", Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }
        else if (methodName.equals("verifyCode") && !Data.toString().equals("0")  && Data.toString() != null && !Data.toString().trim().isEmpty() && !Data.toString().contains("something wrong")) {

//////// Normal Scenario ///////
            tokenEncryptedCode = Data.toString().split(">")[1].split("<")[0] ;
            try {
                // On any crypto or encoding failure the stack trace is printed and
                // tokenDecryptedCode keeps its previous value, which is null on a first attempt,
                // so the length check below catches it.
                tokenDecryptedCode = decrypt(tokenEncryptedCode);

            } catch (InvalidKeyException e) {e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {e.printStackTrace();
            } catch (NoSuchPaddingException e) {e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {e.printStackTrace();
            } catch (IllegalBlockSizeException e) {e.printStackTrace();
            } catch (BadPaddingException e) {e.printStackTrace();
            } catch (UnsupportedEncodingException e) {e.printStackTrace();
            }
            // At least 8 characters are needed because the password is the first 8; shorter or
            // missing text stops setup here.
            if (tokenDecryptedCode == null || tokenDecryptedCode.length() < 8) {
                if (smsWaitDialog != null && smsWaitDialog.isShowing()) {
                    smsWaitDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "Something went wrong\nTry again!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The token is kept encrypted; only its decrypted prefix becomes the password, and
            // customer_id gets the whole raw response.
            SipConfigManager.setPreferenceStringValue(getApplicationContext(), "token", tokenEncryptedCode);
            String passwordString = tokenDecryptedCode.substring( 0,8);
            SipConfigManager.setPreferenceStringValue(getApplicationContext(), "password", passwordString);
            SipConfigManager.setPreferenceStringValue(getApplicationContext(), "customer_id", Data.toString());

                    /*------------ Getting Our Provider existency or Creation Here -----*/
            ImPluginHelper helper = ImPluginHelper.getInstance(this);
            // Same provider choice as in ReceiveMessage: reuse id 1 if present, otherwise create
            // one, with -1 meaning failure.
            if(imApp.getProvider(1L)==null){              //Creating new Provider

                mProviderId = helper.createAdditionalProvider("Hi App");

            }
            else {
                mProviderId=1L;
            }

            if(mProviderId==-1){
                Toast.makeText(this,"Couldn't access Database.\nPlease Try Registering again.",Toast.LENGTH_LONG).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }
            else if(mProviderId!=1) {
                Toast.makeText(this,"Problem: Provider Id other than 1",Toast.LENGTH_LONG).show();
            }
            helper.setRegisteredProviderId(this,mProviderId);   //setting mProviderId as official provider

                    /* ------------ Adding account, Provider's ID needed for this -------- */
            String userId = SipConfigManager.getPreferenceStringValue(this, "username");
            String pass = SipConfigManager.getPreferenceStringValue(this, "password");
            ContentResolver resolver = getContentResolver();
            // -1 means the account row could not be written, so no settings are stored and the
            // activity stays open.
            long mAccountId = ImApp.insertOrUpdateAccount(resolver, mProviderId, userId, pass);
            if (mAccountId == -1) {
                Toast.makeText(this, "Couldn't access Database.\nPlease Try Registering again.", Toast.LENGTH_LONG).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }
            helper.setRegisteredAccountId(this,mAccountId); ///setting mAccountId as official account

                    /* ----------------- Insert ServerSettings for new Provider -----------------*/
            mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);

            mSignInHelper = new SignInHelper(this);

            Cursor cursor = resolver.query(Imps.ProviderSettings.CONTENT_URI, new String[]{
                            "name",
                            "value"
                    }, "provider=?", new String[]{Long.toString(mProviderId)},
                    null);
            // Writes server, OTR mode, domain, port and TLS rules into the provider's settings
            // before XMPP registration reads them back in the background task.
            Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor,
                    resolver, mProviderId, true, null);

            settings.setServer(ServerConfigrations.MAIN_SERVER);//Setting xmpp server server side here
            settings.setOtrMode("disabled"); // Disabling Otr on registration into server
            settings.setDomain("messaging.example");     //Settting Domain for xmpp server
            settings.setPort(0);
            settings.setRequireTls(true);
            settings.setTlsCertVerify(true);
            settings.setAllowPlainAuth(false);

            settings.requery();
            settings.close();

            // A fresh receiver is used only for its helper methods; it is never registered, and
            // createNewAccount gets this activity as its context.
            ReceiveMessage msgReceive = new ReceiveMessage();
            msgReceive.setAccountKeepSignedIn(true, mAccountUri);    //Keeping Account still signed-in
            msgReceive.createNewAccount(this, userId, pass, mAccountId); //mProviderId, and accountId needed for new Account insertion
            // Sign-in starts right away and does not wait for the background registration task
            // started just above.
            mSignInHelper.activateAccount(mProviderId, mAccountId);    ///Signing in through Activating account

            // Marks registration as done so a pending RegistrationTimeout does not open the
            // manual-entry screen.
            SipConfigManager.setPreferenceBooleanValue(getApplicationContext(), "has_already_made_account", true);

            if (smsWaitDialog != null && smsWaitDialog.isShowing()) {
                smsWaitDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), "Registration complete. Welcome to Buzz App!", Toast.LENGTH_SHORT).show();
            // finish does not destroy the activity at once, so the unregister below still runs;
            // onDestroy then catches the second unregister.
            setResult(RESULT_OK);
            finish();

            unregisterReceiver(receiveMessage);


        } else if (methodName.equals("verifyCode") && Data.toString().equals("0")) {

//////// Verification Code wrong ///////
            Toast.makeText(getApplicationContext(), "Verification code incorrect", Toast.LENGTH_SHORT).show();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        } else if (methodName.equals("setContactList")) {

            // Only the exact text "Success" records the time, in milliseconds since the epoch, of
            // the last contact upload.
            if (Data.toString().equals("Success")){

                /*-------- Storing System Time to Preferences -----*/
                Calendar c = Calendar.getInstance();
                SipConfigManager.setPreferenceStringValue(getApplicationContext(), "contacts_last_sent_to_server", String.valueOf(c.getTimeInMillis()));
            }
        } else if (methodName.equals("getFriendsList")) {
            // Builds a quoted, comma-separated list, e.g. numbers 111 and 222 give "'111','222'";
            // an empty vector leaves it empty.
            String contactNumberList = "";
            Vectorcontacts vc = (Vectorcontacts)Data;
            Iterator<contacts> iterator = vc.iterator();
            while (iterator.hasNext()){
                contacts contact = iterator.next();
                // The loop ends at the first element equal to the vector's last element, and that
                // element gets no trailing comma.
                if (contact.equals(vc.lastElement())){
                    contactNumberList += "'" + contact.number + "'";
                    break;
                } else {
                    contactNumberList += "'" + contact.number + "'" + ",";
                }
            }
            SipConfigManager.setPreferenceStringValue(getApplicationContext(), "onnet_contact_number_list", contactNumberList);
        } else { ///////////  for any other request to server ////////

            // Covers unknown method names and a verifyCode response that is blank or contains
            // "something wrong".
            if (smsWaitDialog != null && smsWaitDialog.isShowing()) {
                smsWaitDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), "Something went wrong\nTry again!", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 123 with RESULT_OK counts as sent; any other request code or result
        // shows the failure toast.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), "SMS Sent", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Couldn't send SMS. Try Again!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void FinishedRequestWithException(Exception ex) {
        // Records the failure for the next FinishedRequest and closes the progress dialog; the
        // message is saved but not shown here.
        hadException = true;
        exceptionMessage = ex.getMessage();
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            Log.e("Exception in dialog ",""+ e.toString());
        }
    }

    @Override
    public void EndedRequest(String result) {

        // Closing the dialog can throw if the window is gone, so the exception is only logged.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Exception progess dialog dismissing ", ""+ e.toString());
        }
    }

    @Override
    public void EndedRequest() {

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Exception progess dialog dismissing ",""+ e.toString());
        }
    }

    // Fires when no verification SMS has arrived in time.
    class RegistrationTimeout extends TimerTask {
        @Override
        public void run() {

            // Acts only if the wait dialog is still showing, i.e. no verify path has closed it,
            // and hands the screen switch to RegistrationHandler.
            if (smsWaitDialog != null && smsWaitDialog.isShowing()) {
                smsWaitDialog.dismiss();
                // Skipped when an account was made in the meantime, so a completed registration is
                // not sent to manual entry.
                if (!prefProviderWrapper.getPreferenceBooleanValue("has_already_made_account", false)) {
                    Message msg = new Message();
                    msg.what = SHOW_TOAST_REGISTRATION_TIMEOUT;
                    RegistrationHandler.sendMessage(msg);
                }
            }
        }
    }

    /////////////////// Handling registration timeout message //////////////
    Handler RegistrationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what){
                case SHOW_TOAST_REGISTRATION_TIMEOUT:

                    // Marks that an SMS attempt was made, then opens manual code entry and closes
                    // this screen.
                    prefProviderWrapper.setPreferenceBooleanValue("has_already_made_attempt", true);

                    Intent intent = new Intent(getApplicationContext(), VerifySmsCode.class);
                    startActivity(intent);
                    finish();

                    Toast.makeText(getApplication(), "Couldn't find verification code. Please enter verification code.", Toast.LENGTH_SHORT).show();

                    // Stops listening for SMS because the code is now entered by hand; this call
                    // has no catch for an already removed receiver.
                    unregisterReceiver(receiveMessage);

                    break;

                default:
                    break;
            }
        }
    };

    ////////////////////////// decrypting pin /////////////////
    public String decrypt(String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException,UnsupportedEncodingException {

        // AES key and IV both come from ServerConfigrations, so the server must encrypt the token
        // with the same pair in CBC mode with PKCS7 padding.
        SecretKeySpec skeySpec = new SecretKeySpec(ServerConfigrations.DEFAULT_KEY, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ServerConfigrations.INIT_PARM);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        // Decode base64 to get bytes
        byte[] dec = Base64.decode(encrypted, Base64.DEFAULT);

        // doFinal throws BadPaddingException when the key, IV or data do not match, and
        // verifyCode's caller catches it.
        byte[] utf8 = cipher.doFinal(dec);

        // Decode using the default charset
        return new String(utf8);
    }



}
