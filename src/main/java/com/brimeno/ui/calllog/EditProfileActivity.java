/*
 * Shows the signed-in user's profile picture and lets the user replace it from the camera or the
 * gallery, or remove it. LoadAvatar picks what to display in a fixed order: first a Base64 JPEG
 * kept in the "user_photo_uri" preference, then an Avatars provider row with haspp=1, then a
 * default drawable. A new image is downsampled and turned upright, then inserted into MediaStore.
 * That copy is moved to <username>.jpg under ImageCompressionUtils.storagePath and handed to the
 * IM connection's setUserAvatar; removal calls DeleteUserAvatar. Both report back asynchronously
 * through the static AvatarHandler built in onCreate, which updates the view and preference and
 * pings SipHome.drawerHandler.
 */
package com.brimeno.ui.calllog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.GetProfilePictureAsnyc;
import com.brimeno.ui.ProfilePictureSetUtils;
import com.brimeno.ui.SipHome;
import com.brimeno.utils.ImageCompressionUtils;
import com.brimeno.utils.PreferencesProviderWrapper;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

import info.briletia.otr.app.im.IImConnection;
import info.briletia.otr.app.im.app.ImApp;
import info.briletia.otr.app.im.engine.Presence;
import info.briletia.otr.app.im.provider.ottapp.Imps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditProfileActivity extends AppCompatActivity {
    ImageView back;
    /**
     * Request codes that tell onActivityResult which flow returned: 1 for a camera capture, 2 for
     * a gallery pick.
     */
    private static int REQUEST_TAKE_PICTURE = 1;
    private static int REQUEST_SEND_IMAGE = 2;
    protected Presence mUserPresence;
    LinearLayout imgbtn_camera, imgbtn_gallery, ll_Avatar_Loader;
    /**
     * File Uri the camera is told to write to. It is kept here because onActivityResult reads the
     * capture back from this field, not from the result Intent.
     */
    Uri mLastPhoto = null;
    private File file;
    private ImageButton editName;
    private LinearLayout llEditName;
    private LinearLayout ll_RemovePhoto;
    /**
     * Provider and account ids used by onActivityResult to look up the IM connection, or to create
     * it when none exists.
     */
    private long providerId = 1;
    private long accountId = 1;
    /**
     * Base64 JPEG read from the "user_photo_uri" preference; null means no local copy. LoadAvatar
     * refreshes it, and the remove dialog reads it.
     */
    String encodedPhoto;
    /**
     * Username from the SIP config. It is the key for the Avatars provider lookup and the id
     * passed to the avatar fetch and delete calls.
     */
    private String CELLNO;
    /**
     * Camera output file under DCIM. It is deleted once the camera upload is started.
     */
    public File pictureCameraPath;
    Bitmap fBitmap;
    Bitmap bitmap;
    ExifInterface exif;
    /**
     * Row count from GetProfileStatus; 0 means the provider holds no avatar for this user.
     */
    private int picStatus;
    /**
     * Path of the image file that is moved into storagePath for upload.
     */
    private String pp_Path;
    ProgressDialog progressDialog;
    PreferencesWrapper preferencesWrapper;
    private ImageView contactBadge;
    FileOutputStream fos;
    public static Bitmap photo;
    TextView titleText;
    private String formate;
    IImConnection mConn;
    private PreferencesProviderWrapper prefWrapper;
    byte[] profileData;
    /**
     * Both the back arrow and the title text close the activity.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_back:
                    finish();
                    break;
                case R.id.title_editprofile:
                    finish();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editprofile);
        SipHome.statusbarColorChange(this);
        contactBadge = (ImageView) findViewById(R.id.ivContactPhoto);
        editName = (ImageButton) findViewById(R.id.imgBtn_edit_name);
        llEditName = (LinearLayout) findViewById(R.id.ll_edit_name);
        imgbtn_camera = (LinearLayout) findViewById(R.id.ll_camera);
        imgbtn_gallery = (LinearLayout) findViewById(R.id.ll_gallery);
        ll_RemovePhoto = (LinearLayout) findViewById(R.id.ll_remove);
        back = (ImageView) findViewById(R.id.image_back);
        titleText = (TextView) findViewById(R.id.title_editprofile);
        ll_Avatar_Loader = (LinearLayout) findViewById(R.id.ll_avatar_loader);
        back.setOnClickListener(onClickListener);
        titleText.setOnClickListener(onClickListener);
        // Created before the handler and LoadAvatar, because both read and write the photo
        // preference through it.
        prefWrapper = new PreferencesProviderWrapper(getApplicationContext());

        // Receives the results of avatar upload and removal
        AvatarHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On removal the badge reverts to the default image and the loader hides. The
                // drawer is told to refresh its own copy of the avatar.
                if (msg.what == PROFILE_REMOVED) {
                    contactBadge.setScaleType(ImageView.ScaleType.FIT_XY);
                    showDefaultPhoto();
                    Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture removed successfully", Snackbar.LENGTH_SHORT).show();
                    ll_Avatar_Loader.setVisibility(View.INVISIBLE);
                    Message ms = new Message();
                    ms.what = SipHome.DRAWER_PROFILE_SET;
                    // The drawer handler is static and may not exist; any failure while sending to
                    // it is ignored.
                    if (SipHome.drawerHandler != null) {
                        try {
                            SipHome.drawerHandler.sendMessage(ms);
                        } catch (Exception e) {
                        }
                    }
                } else if (msg.what == PROFILE_SET) {
                    Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture set successfully", Snackbar.LENGTH_SHORT).show();
                    // avatarPath was filled in onActivityResult before the upload began. Saving it
                    // lets later LoadAvatar calls show the picture without the provider.
                    prefWrapper.setPreferenceStringValue("user_photo_uri", avatarPath);
                    LoadAvatar();
                    ll_Avatar_Loader.setVisibility(View.INVISIBLE);
                    Message ms = new Message();
                    ms.what = SipHome.DRAWER_PROFILE_SET;
                    if (SipHome.drawerHandler != null) {
                        try {
                            SipHome.drawerHandler.sendMessage(ms);
                        } catch (Exception e) {
                        }
                    }
                } else if (msg.what == PROFILE_NOT_SET) {
                    Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture upload fail", Snackbar.LENGTH_SHORT).show();
                    // A failed upload clears the cached photo, so the next LoadAvatar falls back
                    // to the provider row or to the default image.
                    prefWrapper.setPreferenceStringValue("user_photo_uri", null);
                    ll_Avatar_Loader.setVisibility(View.INVISIBLE);
                } else if (msg.what == PROFILE_NOT_REMOVED) {
                    Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture removed fail", Snackbar.LENGTH_SHORT).show();
                    ll_Avatar_Loader.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Connection id 1 is used by the remove dialog as fetched here. The upload paths look it
        // up again and create it when missing.
        mConn = ((ImApp) getApplication()).getConnection(1);
        encodedPhoto = prefWrapper.getPreferenceStringValue("user_photo_uri", null);
        CELLNO = SipConfigManager.getPreferenceStringValue(getApplicationContext(), "username");
        // The server fetch only happens when there is no cached copy and no provider row. It fills
        // contactBadge asynchronously, so the LoadAvatar call just below may show the default
        // image until the fetch finishes.
        if (encodedPhoto == null) {
            picStatus = GetProfileStatus();
            if (picStatus == 0) {
                GetProfilePictureAsnyc getProfilePicture = new GetProfilePictureAsnyc(getApplicationContext(), contactBadge);
                getProfilePicture.execute(CELLNO);
            }
        }
        LoadAvatar();
        ll_RemovePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The count is taken again on each click because the provider may have changed
                // since onCreate.
                picStatus = GetProfileStatus();
                // There is nothing to remove when there is neither a local copy nor a provider
                // row.
                if (encodedPhoto == null && picStatus == 0) {
                    Snackbar.make(findViewById(R.id.editprofileparent), "Please set a profile picture", Snackbar.LENGTH_SHORT).show();

                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditProfileActivity.this);
                    // set title
                    alertDialogBuilder.setTitle("Alert");

                    // set dialog message
                    alertDialogBuilder.setMessage("Are you sure you want to remove profile picture?").setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // A cached copy only leads to a delete request if it still
                                    // decodes to a bitmap.
                                    if (encodedPhoto != null) {
                                        photo = StringToBitMap(encodedPhoto);
                                        if (photo != null) {
                                            try {
                                                mConn.DeleteUserAvatar(CELLNO);
                                                // The loader stays visible until AvatarHandler
                                                // receives PROFILE_REMOVED or PROFILE_NOT_REMOVED.
                                                ll_Avatar_Loader.setVisibility(View.VISIBLE);
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (picStatus != 0) {
                                        try {
                                            mConn.DeleteUserAvatar(CELLNO);
                                            ll_Avatar_Loader.setVisibility(View.VISIBLE);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            }
        });
        imgbtn_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The capture target is DCIM/<username>.jpg. A leftover file from an earlier
                // capture is deleted first, so the file read back afterwards is always the new
                // shot.
                String ppPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator
                        + SipConfigManager.getPreferenceStringValue(getApplicationContext(), "username") + ".jpg";
                pictureCameraPath = new File(ppPath);
                if (pictureCameraPath.exists()) {
                    pictureCameraPath.delete();
                    pictureCameraPath = new File(ppPath);
                }
                mLastPhoto = Uri.fromFile(pictureCameraPath);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, mLastPhoto);
                startActivityForResult(intent, REQUEST_TAKE_PICTURE);
            }
        });
        imgbtn_gallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The picker accepts any image type. Its result is resolved to a file path through
                // MediaStore's DATA column.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_SEND_IMAGE);
            }
        });
        editName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Editing the name only reveals the name-edit layout; nothing is saved here.
                llEditName.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * FIT_XY stretches the placeholder drawable to fill the badge. A real photo uses CENTER_CROP
     * instead.
     */
    private void showDefaultPhoto() {
        contactBadge.setScaleType(ImageView.ScaleType.FIT_XY);
        contactBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_editprofile));
    }

    /**
     * Re-reads the preference on each call and also refreshes encodedPhoto for the remove dialog.
     * A decodable cached photo wins. Otherwise a provider row with haspp=1 triggers
     * ProfilePictureSetUtils, and with neither the default drawable is shown.
     */
    private void LoadAvatar() {
        encodedPhoto = prefWrapper.getPreferenceStringValue("user_photo_uri", null);
        photo = StringToBitMap(encodedPhoto);
        int status = GetProfileStatus();
        if (photo != null) {
            contactBadge.setScaleType(ImageView.ScaleType.CENTER_CROP);
            contactBadge.setImageBitmap(photo);
        } else if (status != 0) {
            ProfilePictureSetUtils.getProfilePicture(getApplicationContext(), CELLNO, contactBadge);
        } else {
            showDefaultPhoto();
        }
    }

    /**
     * Counts Avatars rows whose contact column contains CELLNO anywhere and whose haspp is 1. For
     * example, "12345" matches a contact "12345@host". Callers only test the result for zero
     * versus non-zero.
     */
    private int GetProfileStatus() {
        String selection = "contact LIKE ? and haspp=1";
        String[] selectionArgs = new String[]{"%" + CELLNO + "%"};
        ContentResolver cr = getApplicationContext().getContentResolver();
        Cursor mCursor = cr.query(Imps.Avatars.CONTENT_URI, null, selection, selectionArgs, null);

        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Cancelled or failed pickers and captures fall through, leaving the current avatar
        // untouched.
        if (resultCode == RESULT_OK) {
            String imageFilePath;
            if (requestCode == REQUEST_SEND_IMAGE) {
                // If creating the connection fails, the error is logged and mConn stays null. The
                // upload step below then shows the connectivity message instead of uploading.
                mConn = ((ImApp) getApplication()).getConnection(providerId);
                if (mConn == null) {

                    try {
                        mConn = ((ImApp) getApplication()).createConnection(providerId, accountId);
                    } catch (RemoteException e) {
                        Log.e("GB.ImApp", "error creating connection", e);

                    }
                }
                // The content Uri from the picker is resolved to an on-disk path via the
                // MediaStore DATA column of its first row.
                Uri selectedImage = resultIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();

                file = new File(picturePath);
                String imagePath = file.getAbsolutePath();
                // Returns null when the file does not decode as a bitmap. That choice decides
                // which branch below runs.
                fBitmap = setImageRotation(imagePath);

                if (fBitmap != null) {
                    // A decodable image is re-inserted into MediaStore as an upright, downsampled
                    // copy. pp_Path points at that copy, and avatarPath holds its Base64 JPEG for
                    // the preference.
                    Uri uri = getImageUri(fBitmap);
                    pp_Path = getRealPathFromURI(uri);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    fBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    avatarPath = BitMapToString(fBitmap);
                } else {
                    // Without a bitmap both paths fall back to the picked file itself.
                    avatarPath = imagePath;
                    pp_Path = imagePath;
                }
                if (mConn == null) {
                    Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture upload failed. Please check your internet connectivity.",
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    try {
                        File filetopath = new File(pp_Path);
                        File renameFile = new File(ImageCompressionUtils.storagePath, SipConfigManager.getPreferenceStringValue(getApplicationContext(), "username") + ".jpg");
                        // An undecodable pick is the user's own gallery file: it is uploaded from where it is, not moved.
                        if (fBitmap == null) {
                            renameFile = filetopath;
                        } else {
                            // The MediaStore copy is moved to storagePath/<username>.jpg, the
                            // single name every upload uses. The source left behind is then
                            // removed.
                            filetopath.renameTo(renameFile);
                            if (filetopath.exists())
                                filetopath.delete();
                        }
                        // The upload finishes asynchronously. Its result arrives as PROFILE_SET or
                        // PROFILE_NOT_SET on AvatarHandler, which hides the loader.
                        mConn.setUserAvatar(renameFile.getPath());
                        ll_Avatar_Loader.setVisibility(View.VISIBLE);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == REQUEST_TAKE_PICTURE) {
                mConn = ((ImApp) getApplication()).getConnection(providerId);
                if (mConn == null) {
                    try {
                        mConn = ((ImApp) getApplication()).createConnection(providerId, accountId);
                    } catch (RemoteException e) {
                        Log.e("GB.ImApp", "error creating connection", e);

                    }
                }
                // mLastPhoto is a file Uri. When its MediaStore query fails, getRealPathFromURI
                // falls back to the Uri's own path, which is the DCIM capture.
                imageFilePath = getRealPathFromURI(mLastPhoto);

                if (imageFilePath != null && imageFilePath != " ") {
                    fBitmap = setImageRotation(imageFilePath);
                    // An undecodable capture stops here with a failure message, and nothing is
                    // uploaded.
                    if (fBitmap == null) {
                        Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture upload fail", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    Uri uri = getImageUri(fBitmap);
                    pp_Path = getRealPathFromURI(uri);
                    ByteArrayOutputStream bos = ImageCompressionUtils.CompressedBitmapStreamFromPath(pp_Path);
                    fBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    avatarPath = BitMapToString(fBitmap);
                    if (mConn != null) {
                        String[] pathParts = pp_Path.split("/");
                        for (int i = 0; i < pathParts.length; i++) {
                            formate = pathParts[i];
                            if (formate.contains("."))
                                break;

                        }

                        // As in the gallery flow, the upright MediaStore copy becomes
                        // storagePath/<username>.jpg. The raw DCIM capture is also deleted, so
                        // only the upload copy remains.
                        File sourceFile = new File(pp_Path);
                        File destFile = new File(ImageCompressionUtils.storagePath, SipConfigManager.getPreferenceStringValue(getApplicationContext(), "username") +
                                ".jpg");
                        sourceFile.renameTo(destFile);
                        if (sourceFile.exists())
                            sourceFile.delete();
                        if (pictureCameraPath.exists()) {
                            pictureCameraPath.delete();
                        }
                        try {
                            mConn.setUserAvatar(destFile.getPath());
                            ll_Avatar_Loader.setVisibility(View.VISIBLE);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture upload failed. Please check your internet connectivity.",
                                Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // Also reached when no path could be resolved for the capture.
                    Snackbar.make(findViewById(R.id.editprofileparent), "Profile picture upload failed. Please check your internet connectivity.",
                            Snackbar.LENGTH_SHORT).show();
                }

            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on resume makes the view pick up preference or provider changes made while the
        // activity was in the background.
        LoadAvatar();
    }


    /**
     * Decodes at inSampleSize 4, so each side is a quarter and the pixel count a sixteenth;
     * 4000x3000 becomes 1000x750. The result is then turned upright from the EXIF orientation tag;
     * mirrored orientations are kept as decoded. Returns null when the file does not decode.
     */
    public Bitmap setImageRotation(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        bitmap = BitmapFactory.decodeFile(imagePath, options);

        if (bitmap == null) {
            return bitmap;
        }
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only the three rotation tags change the image. The normal, undefined and mirrored tags
        // take a 360-degree turn, which keeps the decoded orientation. For example, ROTATE_90 on a
        // 1000x750 decode gives a 750x1000 bitmap. The method also overwrites the shared bitmap,
        // exif and fBitmap fields.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                fBitmap = rotateImage(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                fBitmap = rotateImage(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                fBitmap = rotateImage(bitmap, 270);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                fBitmap = rotateImage(bitmap, 360);
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                fBitmap = rotateImage(bitmap, 360);
                break;
        }
        return fBitmap;
    }

    /**
     * Reads the DATA column of the Uri's first row through an activity-managed cursor. Any failure
     * on the way falls back to Uri.getPath, and a null Uri yields null.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String path = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception e) {
            if (contentUri == null)
                return null;
            path = contentUri.getPath();
        }
        return path;
    }

    /**
     * createBitmap recomputes the bounds of the rotated rectangle, so 90 and 270 swap width and
     * height without shifting the image. Filtering smooths the resampled pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Encodes as a quality-100 JPEG, then as Base64 with DEFAULT flags, which inserts line breaks.
     * Any exception results in null instead of a string.
     */
    public String BitMapToString(Bitmap bitmap) {
        String temp = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            temp = Base64.encodeToString(b, Base64.DEFAULT);
        } catch (Exception e) {
            e.getMessage();
        }
        return temp;
    }

    /**
     * A null or malformed string ends in the catch and returns null. Bytes that are not an image
     * make decodeByteArray return null. LoadAvatar treats both results as "no cached photo".
     */
    public Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            return bitmap;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * Static, so it can be reached without a reference to the activity. Each onCreate replaces it,
     * so it always belongs to the most recently created instance.
     */
    public static Handler AvatarHandler;
    /**
     * Message codes 1 to 4, each matched by one branch of handleMessage.
     */
    public static int PROFILE_REMOVED = 1;
    public static int PROFILE_SET = 2;
    public static int PROFILE_NOT_REMOVED = 3;
    public static int PROFILE_NOT_SET = 4;
    /**
     * The value written to the "user_photo_uri" preference on PROFILE_SET. It is either a Base64
     * JPEG or, for an undecodable gallery pick, the picked file's path.
     */
    public String avatarPath;

    /**
     * Inserts the bitmap into the MediaStore images collection under the title "Title" and returns
     * the Uri of the new entry. Callers then resolve that Uri to a file path.
     */
    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
}
