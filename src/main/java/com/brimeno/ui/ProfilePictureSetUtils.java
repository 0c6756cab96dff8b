/*
 * Shows a contact's profile picture in an ImageView by reading the first avatar row whose contact
 * column contains the formatted number and whose haspp flag is 1. A downloaded picture file is
 * preferred, then the stored thumbnail bytes. When no row matches, or the picture file cannot be
 * decoded, it falls back to the asynchronous contact-photo loader with a default drawable.
 */
package com.brimeno.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.brimeno.ui.contacts.ContactsAdapter;
import com.brimeno.utils.CallsUtils;
import com.brimeno.utils.ContactsAsyncHelper;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.provider.ottapp.Imps;

public class ProfilePictureSetUtils {
	 /**
	  * Static, so it is shared by all calls and holds the thumbnail decoded most recently from the
	  * data column.
	  */
	 private static Bitmap bitmap;
	public static void getProfilePicture(Context context, final String rawNumber, ImageView img) {
		String number =  CallsUtils.FormatNumber(context, rawNumber);
		
		// The number is wrapped in % signs, so this is a substring match: a formatted number 12345
		// matches any contact value that contains it.
		String selection = "contact LIKE ? and haspp=1";
		ContentResolver cr = context.getContentResolver();
		Cursor mCursor = cr.query(
				Imps.Avatars.CONTENT_URI, null, 
				selection, new String[] { "%" + number + "%" }, null);
		
		if(mCursor != null && mCursor.moveToFirst()){
			int isDownloadedPp = mCursor.getInt(mCursor.getColumnIndex("isdownloadedpp"));
			int isDownloadedTT = mCursor.getInt(mCursor.getColumnIndex("isdownloadedtt"));
			// The picture-file flag is checked before the thumbnail flag, so the file wins when
			// both are set; when neither is set, the ImageView is left unchanged.
			if(isDownloadedPp != 0){
				String imgPathPP = mCursor.getString(mCursor.getColumnIndex("data_pp"));
				
				
				 Uri mediaUri = Uri.parse(imgPathPP);
				 BitmapFactory.Options opts = new BitmapFactory.Options();
				 Bitmap imgPpResult = BitmapFactory.decodeFile(mediaUri.toString(), opts);
				 
				 // decodeFile returns null when the path cannot be read or decoded, which sends
				 // this case to the fallback loader.
				 if(imgPpResult != null){
				 img.setImageBitmap(BitmapFactory.decodeFile(mediaUri.toString(), opts));
				 
				 mCursor.close();
				 return;
				 }else{
				 
				 ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(context, img, ContactsAdapter.callerInfo, R.drawable.ic_view_onnet_contact);
				 }
			}else if(isDownloadedTT != 0){
				byte[] imgDataTT = mCursor.getBlob(mCursor.getColumnIndex("data")); 
				 bitmap = BitmapFactory.decodeByteArray(imgDataTT, 0,
						 imgDataTT.length);
				 img.setImageBitmap(bitmap);
				
				 mCursor.close();
			}	
		 }else{
			 ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(context, img, ContactsAdapter.callerInfo, R.drawable.ic_view_onnet_contact);
		 }
		if (mCursor != null) {
			mCursor.close();
		}
	}
}
