/*
 * Sends the app version code, given as the first argument, to the authentication server as a
 * vercon request over HTTPS and returns the reply body as the task result. On a non-200 status the
 * result stays null; when building or opening the request fails it is the exception message.
 * onPostExecute does nothing, so the reply is not used by this class.
 */
package com.brimeno.ui;

import com.brimeno.utils.ServerConfigrations;
import android.content.Context;
import android.os.AsyncTask;

import com.brimeno.api.SipConfigManager;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetVersionControllAsync extends AsyncTask<String, Void, String> {
    SslCertificateClass sslCert;
    private Context mContext;
    private String versionCode;
    private String content = null;
    URL url = null;
    HttpsURLConnection con = null;

    public GetVersionControllAsync(Context mContext) {
        this.mContext = mContext;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        try {

            versionCode = params[0];


            String queryString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/AuthenticationTicTalk/AuthenticationService?type=vercon&vn=" + versionCode;

            sslCert = new SslCertificateClass();

            // Token saved in preferences, sent in the token header.
            String encryptedCode = SipConfigManager.getPreferenceStringValue(mContext, "token");
            url = new URL(queryString);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestProperty("user-agent", "android");
            con.setRequestProperty("autherization", "AUTH_SECRET_PLACEHOLDER");
            con.setRequestProperty("token", encryptedCode);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            if (con != null) {
                try {

                    // A non-200 status throws into the inner catch, which only prints it, so
                    // content stays null rather than holding the error text.
                    if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                        throw new IOException(con.getResponseMessage());
                    } else {

                        content = sslCert.readHttpInputStreamToString(con);
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

        } catch (IOException e) {


            content = e.getMessage();

        } catch (Exception e) {
            content = e.getMessage();
        } finally {

            con.disconnect();

        }

        return content;
    }

    @Override
    protected void onPostExecute(String result) {

    }

}
