package com.brimeno.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.widget.ImageView;

import com.brimeno.models.CallerInfo;
import com.wt.hiapp.R;

import java.io.InputStream;

/**
 * Loads a contact's photo into an ImageView off the UI thread; the placeholder shows meanwhile and
 * when the contact has no photo.
 */
public class ContactsAsyncHelper {

    public static void updateImageViewWithContactPhotoAsync(final Context ctx, final ImageView view,
            CallerInfo callerInfo, final int placeholderDrawableRes) {
        final Uri uri = callerInfo == null ? null : callerInfo.contactContentUri;
        // The tag remembers which contact this view shows now, so a late result for a recycled
        // row is dropped.
        view.setTag(R.id.quick_contact_photo, uri);
        view.setImageResource(placeholderDrawableRes);
        if (uri == null) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                boolean hiRes = "1".equals(uri.getQueryParameter("hiRes"));
                Uri contact = uri.buildUpon().clearQuery().build();
                try (InputStream is = Contacts.openContactPhotoInputStream(ctx.getContentResolver(),
                        contact, hiRes)) {
                    return is == null ? null : BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && uri.equals(view.getTag(R.id.quick_contact_photo))) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
