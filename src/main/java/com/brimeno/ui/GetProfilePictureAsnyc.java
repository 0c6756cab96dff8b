/*
 * Downloads the profile picture for one phone number, stores it as a file and through the avatar
 * provider, then signals the profile screen. doInBackground normalizes the number given as the
 * first argument, posts a request for its picture and, when a body of at least 100 bytes comes
 * back, writes it to a T_ file in the image storage folder before calling
 * Imps.insertOrUpdateAvatarData. onPostExecute checks only the saved HTTP status, so a 200 reply
 * notifies EditProfileActivity even when the body was too short to store. The ImageView passed in
 * is kept but not used here.
 */
package com.brimeno.ui;

import com.brimeno.utils.ServerConfigrations;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.widget.ImageView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.calllog.EditProfileActivity;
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

import org.apache.commons.io.IOUtils;

public class GetProfilePictureAsnyc extends AsyncTask<Object, Integer, Void> {
    Context mContext;
    String recUrlString, body, msisdn, input, FileName;
    File file;
    private byte[] bytes;
    InputStream inStream = null;
    int statusCode = 0;
    Boolean isAvatar = false;
    URL url = null;
    String responseFileID;
    HttpURLConnection con = null;
    ImageView imgToSet;

    public GetProfilePictureAsnyc(Context context, ImageView img) {
        mContext = context;
        imgToSet = img;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... args) {
        // Separators are stripped and the number reformatted, so the file names and the msisdn
        // parameter share one form.
        msisdn = CallsUtils.FormatNumber(mContext, PhoneNumberUtils.stripSeparators((String) args[0]));

        String encryptedCode = SipConfigManager.getPreferenceStringValue(mContext, "token");

        recUrlString = "https://" + ServerConfigrations.MAIN_SERVER + ":8443/FileHandlingService_V1/ProfilePictureHandling?type=";
        // Creates the storage folder on first use so the file write below has a directory.
        File folder = new File(ImageCompressionUtils.storagePath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        file = new File(ImageCompressionUtils.storagePath + "T_" + msisdn + ".jpg");

        String pictureUrl = recUrlString + "P_" + "&" + "msisdn=" + msisdn;
        // Any existing P_ file for this number is deleted before the download; the new picture is
        // saved under the T_ name instead.
        File pp = new File(ImageCompressionUtils.storagePath + "P_" + msisdn + ".jpg");
        if (pp.exists()) {
            pp.delete();
        }
        try {
            this.url = new URL(pictureUrl);
            con = (HttpURLConnection) this.url.openConnection();
            con.setRequestProperty("user-agent", "android");
            con.setRequestProperty("autherization", "AUTH_SECRET_PLACEHOLDER");
            con.setRequestProperty("token", encryptedCode);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            if (con != null) {
                try {
                    // Recorded before the status check, so onPostExecute sees it even if reading
                    // the body fails.
                    statusCode = con.getResponseCode();
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException(con.getResponseMessage());
                    } else {

                        bytes = IOUtils.toByteArray(con.getInputStream());
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }

            if (bytes == null) {
                return null;
            }
            // Bodies under 100 bytes are treated as no picture, and nothing is stored.
            if (bytes.length < 100) {
                return null;
            }

            // Removes the old copy and rebuilds the File for the same path before writing.
            if (file.exists()) {
                file.delete();
                file = new File(ImageCompressionUtils.storagePath + file.getName());
            }
            try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                fos.write(bytes);
            }

            // The same bytes also go to the avatar provider, keyed by the formatted number.
            Imps.insertOrUpdateAvatarData(mContext.getContentResolver(), msisdn, 1, 0, 1, bytes, null);

        } catch (MalformedURLException e) {
            e.printStackTrace();

            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {

            this.con.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Only the status decides whether the handler is told; EditProfileActivity.AvatarHandler
        // is static and may be null, and send errors are ignored.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            Message msg = new Message();
            msg.what = EditProfileActivity.PROFILE_SET;
            if (EditProfileActivity.AvatarHandler != null) {
                try {
                    EditProfileActivity.AvatarHandler.sendMessage(msg);

                } catch (Exception ex) {

                }
            }


        }
    }

}
