/*
 * Collects a name, ID number, email and gender and requests a virtual number from the
 * authentication server. onCreate wires the views, prepares a progress dialog and a result dialog,
 * and reads the stored token and any saved virtual number. The button handler validates the form
 * and calls handleSend, which starts VirtualNumberAsync to send the fields as query parameters of
 * an HTTPS POST. On success onPostExecute takes the number from the <result> element, saves it in
 * preferences, shows it in the dialog and messages the home screen's drawer handler; closing the
 * dialog finishes the activity.
 */
package com.brimeno.ui;

import com.brimeno.utils.ServerConfigrations;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeno.api.SipConfigManager;
import com.wt.hiapp.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuzzVitrualNumber extends AppCompatActivity {

    Button btnGetNumber;

    EditText etxtFullName;
    EditText eTxtCnic;
    EditText eTxtMail;
    RadioButton btnMale, btnFemale;
    private RadioGroup radioSexGroup;
    private Button btnDialogOk;
    String userName, userCnic, userEmail, gender;
    private Dialog dialog ;
    private TextView txt_virtual_msg;
    private String encryptedCode;
    private String virtualNumber;
    private ProgressDialog progressDialog;
    /**
     * Reads the HTTP response body into a string for the background task.
     */
    SslCertificateClass sslCert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buzz_virtual_number);
        SipHome.statusbarColorChange(BuzzVitrualNumber.this);
        sslCert = new SslCertificateClass();
        etxtFullName = (EditText) findViewById(R.id.edittxt_fullname);
        eTxtCnic = (EditText) findViewById(R.id.edittxt_cnic);
        eTxtMail = (EditText) findViewById(R.id.edittxt_email_id);
        btnGetNumber = (Button) findViewById(R.id.btn_get_number);
        radioSexGroup = (RadioGroup)findViewById(R.id.radioSex);
        TextView txt = (TextView) findViewById(R.id.txt_terms_condition_virtual);
        txt.setClickable(true);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.terms.example/'> Terms & Conditions </a>";
        txt.setText(Html.fromHtml(text));

        // Read once here and sent as the token header of the virtual-number request.
        encryptedCode = SipConfigManager.getPreferenceStringValue(getApplicationContext(), "token");

        progressDialog = new ProgressDialog(BuzzVitrualNumber.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Processing. Please Wait.");

        dialog = new Dialog(BuzzVitrualNumber.this);
        dialog.setContentView(R.layout.virtualnumber_dialog);
        dialog.setTitle("Congratulations !");
        txt_virtual_msg = (TextView)dialog.findViewById(R.id.text);
        btnDialogOk = (Button)dialog.findViewById(R.id.dialogButtonOK);
        // OK closes the success dialog and also finishes the activity, so the form is left once a
        // number is issued.
        btnDialogOk.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        BuzzVitrualNumber.this.finish();
                    }
                });

        // Read once in onCreate and not updated in this activity after a successful request; a
        // non-null value blocks the form.
        virtualNumber = SipConfigManager.getPreferenceStringValue(getApplicationContext(), "virtual_number");

        btnGetNumber.setOnClickListener(new View.OnClickListener() {
            private RadioButton radioSexButton;

            @Override
            public void onClick(View v) {
                 userName = etxtFullName.getText().toString();
                 userCnic = eTxtCnic.getText().toString();
                 userEmail = eTxtMail.getText().toString();

                // get selected gender
                int selectedId = radioSexGroup.getCheckedRadioButtonId();
                // The gender sent is the label text of the checked radio button.
                radioSexButton = (RadioButton)findViewById(selectedId);
                gender = (String) radioSexButton.getText();

                // A virtual number already stored in preferences stops any further request.
                if(virtualNumber == null) {

                    // Only empty strings are rejected; a field of just spaces passes here and is
                    // sent empty after the task removes spaces.
                    if (!userName.equals("") && !userCnic.equals("") && !userEmail.equals("") && gender != null) {

                        if (isEmailValid(userEmail)) {
                            handleSend(userName, userCnic, userEmail, gender);
                        } else {
                            Toast.makeText(getApplicationContext(), "Email is incorrect", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "All fields are required", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "You already have virtual number", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Runs the request on a background thread; the reply arrives in
     * VirtualNumberAsync.onPostExecute on the UI thread.
     */
    public void handleSend(String name, String cnic, String email, String gender) {
        new VirtualNumberAsync().execute(name, cnic, email, gender);
    }

    /**
     * Inner class so it can use the activity's dialogs, token and certificate helper directly.
     */
    public class VirtualNumberAsync extends AsyncTask<Object, Void, String> {

        private String content = null;
        URL url = null;
        HttpURLConnection con = null;
        private String name;
        private String cnic;
        private String email;
        private String gender;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed in both branches of onPostExecute; it is not
            // cancelable, so the user waits for the reply.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {

            try {

                name = (String) params[0];
                cnic = (String) params[1];
                email = (String) params[2];
                gender = (String) params[3];
                // All spaces are removed, not only the outer ones, so "first last" is sent as
                // "firstlast"; the values go into the query string without URL encoding.
                name = name.replace(" ", "");
                cnic = cnic.replace(" ", "");
                email = email.replace(" ", "");

                String queryString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/AuthenticationTicTalk/AuthenticationService?type=vrno&nm=" + name.trim() + "&cnc=" + cnic.trim() + "&gnd=" + gender + "&eml=" + email.trim();
                url = new URL(queryString);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("user-agent", "android");
                con.setRequestProperty("autherization", "AUTH_SECRET_PLACEHOLDER");
                con.setRequestProperty("token", encryptedCode);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                if (con != null) {
                    try {

                        // A non-200 status becomes an IOException caught just below, so content
                        // stays null and onPostExecute shows the server error toast.
                        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException(con.getResponseMessage());
                        } else {

                            content = sslCert.readHttpInputStreamToString(con);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    con.disconnect();
                }

            } catch (IOException e) {

                Log.w("HTTP3:", e);
                // When building or opening the request fails, the exception message becomes the
                // result; such text normally lacks <result>, so onPostExecute takes the error
                // branch.
                content = e.getMessage();

            } catch (Exception e) {
                Log.w("HTTP4:", e);
                content = e.getMessage();
            }

            return content;
        }

        @Override
        protected void onPostExecute(String result) {

            // Success needs the body to contain <result>; splitting on either tag turns
            // "x<result>12345</result>y" into ["x", "12345", "y"], and index 1 is the number.
            if (result != null && result.toString().contains("<result>")) {
                String realNumber = result.toString().split("<result>|</result>")[1];
                // Saving it makes later visits to this screen hit the already-have-number check.
                SipConfigManager.setPreferenceStringValue(getApplicationContext(), "virtual_number", realNumber);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                txt_virtual_msg.setText("Your virtual number is " + realNumber);
                dialog.show();
                // Tells the home screen's drawer, when its static handler is set, that profile
                // data changed; any error while sending is ignored.
                Message msgs = new Message();
                msgs.what = SipHome.DRAWER_PROFILE_SET;
                if (SipHome.drawerHandler != null) {
                    try {
                        SipHome.drawerHandler.sendMessage(msgs);
                    } catch (Exception e) {

                    }
                }
            }else {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "Server error. Try again",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
