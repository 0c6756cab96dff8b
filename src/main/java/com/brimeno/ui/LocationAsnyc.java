/*
 * Reports a location string to the authentication server as an lctn request over HTTPS. The
 * location is given to the constructor, not to execute, and is appended to the query string
 * without encoding, with the stored token sent as a header. doInBackground returns the reply body,
 * or null when the status is not 200 or the request fails, and the empty onPostExecute leaves the
 * result unused.
 */
package com.brimeno.ui;

import com.brimeno.utils.ServerConfigrations;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brimeno.api.SipConfigManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LocationAsnyc extends AsyncTask<String, Void, String> {
    HttpURLConnection con = null;
    URL url = null;
    Context mContext;
    String encryptedCode, urlString;
    SslCertificateClass sslCert;
    String mCurrentLocation, response;

    public LocationAsnyc(Context mContext, String location) {
        this.mContext = mContext;
        this.mCurrentLocation = location;
    }

    @Override
    protected String doInBackground(String... params) {

        encryptedCode = SipConfigManager.getPreferenceStringValue(mContext, "token");
        sslCert = new SslCertificateClass();

        try {
            // The location and the reply are both logged at error level.
            Log.e("Location sending", "" + mCurrentLocation);
            urlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/AuthenticationTicTalk/AuthenticationService?type=lctn&plc=" + mCurrentLocation;

            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("user-agent", "android");
            con.setRequestProperty("autherization", "AUTH_SECRET_PLACEHOLDER");
            con.setRequestProperty("token", encryptedCode);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            if (con != null) {
                try {


                    // A non-200 status is printed and swallowed by the inner catch; the connection
                    // is still disconnected after it.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException(con.getResponseMessage());
                    } else {

                        response = sslCert.readHttpInputStreamToString(con);
                        Log.e("Location response", "" + response);
                    }


                } catch (IOException e) {
                    e.printStackTrace();

                }
                con.disconnect();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null unless a 200 reply was read.
        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

    }
}
