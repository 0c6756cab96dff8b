/*
 * Drives the profile, More tab, credit and virtual number screens of a registered user against the
 * HTTPS server the tests talk to. ContactSyncTest's register and call helpers create users on that
 * server and read back their records. Before each test a fresh random user is registered, and its
 * token and the SERVER_PAK server id go into preferences. MediaStoreStandIn takes the media store
 * authority for gallery and camera pictures. Background work is awaited by polling: await runs the
 * main looper and sleeps until a condition holds. Pictures are compared by size, read from the
 * cached Base64 preference, from image views and from the IM provider's avatar rows.
 */
package com.brimeno.ui.calllog;

import static com.brimeno.credit.ProfileCreditRulesTest.jpeg;
import static com.brimeno.ui.contacts.ContactSyncTest.call;
import static com.brimeno.ui.contacts.ContactSyncTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.Fixtures;
import com.brimeno.api.SipConfigManager;
import com.brimeno.credit.Billingflow;
import com.brimeno.credit.CreditCardActivity;
import com.brimeno.credit.CreditDebitDialog;
import com.brimeno.ui.BuzzVitrualNumber;
import com.brimeno.ui.GetProfilePictureAsnyc;
import com.brimeno.ui.ProfilePictureSetUtils;
import com.brimeno.ui.SipHome;
import com.brimeno.ui.help.Help;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

import device.MediaStoreStandIn;
import info.briletia.otr.app.im.app.ImApp;
import info.briletia.otr.app.im.provider.ottapp.Imps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;

/** Profile picture, More tab, credit, virtual number and SipHome's reports of a registered user, against the HTTPS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreditScreensTest {

    /**
     * The application is an ImApp, whose createConnection one test needs.
     */
    private final ImApp app = (ImApp) RuntimeEnvironment.getApplication();
    /**
     * 1000000 + nextInt(9000000) ranges over 1000000 to 9999999, so "92333" is always followed by
     * seven digits, a 12-digit number that changes between runs.
     */
    private final String me = "92333" + (1000000 + new Random().nextInt(9000000));
    /**
     * The server's token for me; the removal test uploads with it.
     */
    private String token;

    @Before
    public void registeredUser() throws Exception {
        Fixtures.contacts();
        // Registers MediaStoreStandIn under the media store authority, so gallery inserts and
        // camera output URIs resolve.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Fixtures.user(me);
        // Registering on the server gives the token the screens send with their requests.
        token = register(me);
        SipConfigManager.setPreferenceStringValue(app, "token", token);
        SipConfigManager.setPreferenceStringValue(app, "server_id", PreferencesWrapper.SERVER_PAK);
        // Marks the user as registered, so SipHome shows the tabs.
        SipConfigManager.setPreferenceBooleanValue(app, "has_already_made_account", true);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real
        // time for background threads: about 30 s of looper time and 6 s of sleep before the final
        // check fails.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more, so a condition that never held fails here.
        assertTrue(done.call());
    }

    /** Whether a view of the screen (a snackbar's too) shows this text. */
    private static boolean shows(View view, String text) {
        // Matches the whole text, not part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Depth-first through every child of each view group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(Activity screen, String text) {
        // Searched from the decor view, so views outside the content layout count too.
        return shows(screen.getWindow().getDecorView(), text);
    }

    private static String next(Activity screen) {
        // Throws NullPointerException when nothing was started.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private static String size(Bitmap picture) {
        // Width by height, as in "100x200".
        return picture.getWidth() + "x" + picture.getHeight();
    }

    private static String shown(ImageView view) {
        // Casts to BitmapDrawable, so a resource drawable throws ClassCastException; the removal
        // test checks the type first for that reason.
        return size(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /** A JPEG of this size with this EXIF orientation, as a camera makes it. */
    private static byte[] photo(int width, int height, Integer orientation) throws IOException {
        // Built by ProfileCreditRulesTest.jpeg and read back as bytes, to be written into a
        // gallery file or a camera output URI.
        return Files.readAllBytes(jpeg("shot.jpg", width, height, orientation).toPath());
    }

    /** The size of the cached own picture (Base64 JPEG), or null when there is none. */
    private String cached() {
        // A fresh EditProfileActivity, never started, serves only as the decoder; a null from
        // StringToBitMap counts as no cached picture.
        Bitmap picture = new EditProfileActivity().StringToBitMap(SipConfigManager.getPreferenceStringValue(app, "user_photo_uri"));
        return picture == null ? null : size(picture);
    }

    private int avatarRows() {
        // Avatar rows stored for this user; the cursor is closed by try-with-resources.
        try (Cursor c = app.getContentResolver().query(Imps.Avatars.CONTENT_URI, null, "contact = ?", new String[] {me}, null)) {
            return c.getCount();
        }
    }

    private ActivityController<SipHome> home() {
        ActivityController<SipHome> home = Robolectric.buildActivity(SipHome.class).setup();
        // Idle runs start-up posts, including activity starts; clearing them leaves next() with
        // only what the test's clicks open.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home.get()).clearNextStartedActivities();
        return home;
    }

    private static View moreTab(SipHome home) {
        // Null when no MoreOptionFragement is attached.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreOptionFragement) {
                return f.getView();
            }
        }
        return null;
    }

    @Test
    public void pictureFromTheGalleryAndFromTheCameraIsUploadedAndAnotherUserSeesIt() throws Exception {
        ActivityController<SipHome> home = home();
        // Opened while home is up, so one upload can be checked in both the screen and the drawer.
        final EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();

        File sideways = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_1.jpg");
        sideways.getParentFile().mkdirs();
        // 800 wide and 400 tall, marked as rotated 90 degrees.
        Files.write(sideways.toPath(), photo(800, 400, ExifInterface.ORIENTATION_ROTATE_90));
        ContentValues gallery = new ContentValues();
        gallery.put(MediaStore.Images.Media.DATA, sideways.getPath());
        // The media store row gives the content URI a gallery app would return.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery);
        screen.findViewById(R.id.ll_gallery).performClick();
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> shows(screen, "Profile picture set successfully"));
        // Traced: the 800x400 photo turned upright is 400x800, and a quarter of each side gives
        // 100x200.
        assertEquals("100x200", cached()); // a quarter, upright
        assertEquals("100x200", shown((ImageView) screen.findViewById(R.id.ivContactPhoto)));
        // The open SipHome's drawer shows the new picture too.
        assertEquals("100x200", shown((ImageView) home.get().findViewById(R.id.core_drawer_photo)));
        // The user's server record now has picture=true.
        assertTrue(call("user?m=" + me, null, null).contains("picture=true"));

        screen.findViewById(R.id.ll_camera).performClick();
        IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Writes into the output URI, as the camera app does before returning.
        try (OutputStream camera = app.getContentResolver().openOutputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            camera.write(photo(1200, 400, ExifInterface.ORIENTATION_NORMAL));
        }
        // The camera result carries no data intent; the picture is read from the output URI.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // 1200x400 in normal orientation, a quarter of each side: 300x100.
        await(() -> "300x100".equals(cached()));
        // No file named after the user remains in DCIM after the upload.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), me + ".jpg").exists());
        assertEquals("300x100", shown((ImageView) home.get().findViewById(R.id.core_drawer_photo)));
        // Pausing and resuming makes the More tab show the new picture.
        home.pause().resume();
        assertEquals("300x100", shown((ImageView) moreTab(home.get()).findViewById(R.id.ivContactPhoto)));

        // another user's phone fetches it
        SipConfigManager.setPreferenceStringValue(app, "token", register("92333" + (1000000 + new Random().nextInt(9000000))));
        new GetProfilePictureAsnyc(app, null).execute(me);
        // The fetched picture arrives as one avatar row for me.
        await(() -> avatarRows() == 1);
        ImageView seen = new ImageView(app);
        ProfilePictureSetUtils.getProfilePicture(app, me, seen);
        assertEquals("300x100", shown(seen));
    }

    @Test
    public void undecodablePicturesAreNotTakenFromTheGalleryNorCrashTheScreen() throws Exception {
        // Robolectric decodes any bytes by default; turning that off makes the text file fail to
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes
        File text = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "notes.jpg");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "not a picture".getBytes());
        ContentValues gallery = new ContentValues();
        gallery.put(MediaStore.Images.Media.DATA, text.getPath());
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery);
        final EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        screen.findViewById(R.id.ll_gallery).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        await(() -> shows(screen, "Profile picture upload fail"));
        // The picked gallery file is left in place.
        assertTrue(text.exists());

        final EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        again.findViewById(R.id.ll_camera).performClick();
        IntentForResult capture = shadowOf(again).getNextStartedActivityForResult();
        try (OutputStream camera = app.getContentResolver().openOutputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            camera.write("not a picture".getBytes());
        }
        shadowOf(again).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The loader staying invisible shows that no upload was started.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ll_avatar_loader).getVisibility()); // no upload
        assertNull(cached());
    }

    @Test
    public void removingThePictureAsksFirst() throws Exception {
        final EditProfileActivity none = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // With no picture there is nothing to remove, so a message asks for one to be set.
        none.findViewById(R.id.ll_remove).performClick();
        await(() -> shows(none, "Please set a profile picture"));

        // Uploads a 200x200 picture with this user's token through the file service, as another
        // phone of the user would.
        call("FileHandlingService_V1/UploadDownloadFileServices", token, photo(200, 200, null)); // from another phone
        app.createConnection(1, 1); // as the registration left it
        final EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        final ImageView badge = (ImageView) screen.findViewById(R.id.ivContactPhoto);
        // The type check comes before shown(), which would throw on a resource drawable.
        await(() -> avatarRows() == 1 && badge.getDrawable() instanceof BitmapDrawable && "200x200".equals(shown(badge)));

        screen.findViewById(R.id.ll_remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove profile picture?", shadowOf(confirm).getMessage().toString());
        // Confirms the removal.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idle runs the removal that the button posts.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> shows(screen, "Profile picture removed successfully"));
        assertTrue(call("user?m=" + me, null, null).contains("picture=false"));
        // Removal also deletes the avatar row and the cached copy, and the badge falls back to the
        // default drawable resource.
        assertEquals(0, avatarRows());
        assertNull(cached());
        assertEquals(R.drawable.ic_contact_editprofile, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void moreTabRowsAndActions() throws Exception {
        SipHome home = home().get();
        View more = moreTab(home);
        ListView rows = (ListView) more.findViewById(android.R.id.list);
        // Four rows in the More tab.
        assertEquals(4, rows.getAdapter().getCount());
        View version = rows.getAdapter().getView(2, null, rows);
        // Row 2 shows the label and the build and version string.
        assertTrue(shows(version, "App version/build") && shows(version, "b-0024/ v-1.16.23"));
        rows.getAdapter().getView(0, null, rows).performClick();
        assertEquals(EditProfileActivity.class.getName(), next(home));
        // Row 3 shows Help as a dialog fragment tagged "dialog", once idle has committed the
        // transaction.
        rows.getAdapter().getView(3, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("dialog") instanceof Help);
        // The same screens open from the tab's buttons as well.
        more.findViewById(R.id.ll_editprofile).performClick();
        assertEquals(EditProfileActivity.class.getName(), next(home));
        more.findViewById(R.id.ll_about).performClick();
        assertEquals(AboutUs.class.getName(), next(home));
        more.findViewById(R.id.ll_update_balance).performClick();
        assertEquals(Billingflow.class.getName(), next(home));
        more.findViewById(R.id.img_email).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the send intent, which carries the invite text, in EXTRA_INTENT.
        assertEquals(home.getString(R.string.invite_sms),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scratchCardAddsItsCreditOnceAndTheBalanceShowsIt() throws Exception {
        // The server issues a PIN worth 300.
        String pin = call("scratchcard?credit=300", null, null);
        ScratchCardPopup popup = Robolectric.buildActivity(ScratchCardPopup.class).setup().get();
        ((EditText) popup.findViewById(R.id.etPinNumber)).setText(pin);
        // The same PIN is submitted twice: the first attempt redeems it and the second is refused,
        // so the credit is added once.
        for (final String toast : new String[] {"Credit loaded successfully. PIN redeemed", "PIN number already used."}) {
            popup.findViewById(R.id.button_submit).performClick();
            await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }

        Billingflow billing = Robolectric.buildActivity(Billingflow.class).setup().get();
        final TextView balance = (TextView) billing.findViewById(R.id.tv_BalaceValue);
        // The balance shows 300 with the "Rs." prefix and one decimal place.
        await(() -> "Rs.300.0".equals(balance.getText().toString()));
        // The same amount is kept in preferences.
        assertEquals("300.0", SipConfigManager.getPreferenceStringValue(app, "credit_amount"));
        billing.findViewById(R.id.tv_ScratchCard).performClick();
        assertEquals(ScratchCardPopup.class.getName(), next(billing));
        billing.findViewById(R.id.tv_CreditCard).performClick();
        assertEquals(CreditDebitDialog.class.getName(), next(billing));
    }

    @Test
    public void creditCardPageOpensOnThePaymentUrl() {
        CreditDebitDialog pak = Robolectric.buildActivity(CreditDebitDialog.class).setup().get();
        TextView hundred = (TextView) pak.findViewById(R.id.tv1);
        // On SERVER_PAK the first amount is 100 rupees, printed on two lines.
        assertEquals("Rs.\n100", hundred.getText().toString());
        hundred.performClick();
        // The tap opens the card page with the payment URL as its string_url extra.
        Intent page = shadowOf(pak).getNextStartedActivity();
        // The URL carries the amount, PKR as the currency and the user's number.
        String url = "http://127.0.0.1:9098/examplepay/payment/api/register/amount/100/currency/PKR/order_name/examplepay/"
                + "order_info/Payment for examplepay/cellno/" + me;
        assertEquals(url, page.getStringExtra("string_url"));
        CreditCardActivity card = Robolectric.buildActivity(CreditCardActivity.class, page).setup().get();
        // The card page's WebView loads the URL it was given.
        assertEquals(url, shadowOf((WebView) card.findViewById(R.id.core_credit_card_web)).getLastLoadedUrl());

        SipConfigManager.setPreferenceStringValue(app, "server_id", PreferencesWrapper.SERVER_US);
        CreditDebitDialog us = Robolectric.buildActivity(CreditDebitDialog.class).setup().get();
        TextView one = (TextView) us.findViewById(R.id.tv1);
        // On SERVER_US the first amount is one dollar.
        assertEquals("$1", one.getText().toString());
        one.performClick();
        // Here a confirmation comes before any page opens.
        assertNull(shadowOf(us).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once confirmed, the URL carries amount 1 in USD.
        assertTrue(shadowOf(us).getNextStartedActivity().getStringExtra("string_url").contains("/amount/1/currency/USD/"));
    }

    @Test
    public void virtualNumberNeedsEveryFieldAndAValidEmailAndIsGivenOnce() throws Exception {
        SipHome home = home().get();
        home.findViewById(R.id.core_drawer_virtual_number).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        BuzzVitrualNumber screen = Robolectric.buildActivity(BuzzVitrualNumber.class, open).setup().get();
        screen.findViewById(R.id.btn_get_number).performClick();
        // Submitting with the fields empty is refused.
        assertEquals("All fields are required", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edittxt_fullname)).setText("Ali Khan");
        ((EditText) screen.findViewById(R.id.edittxt_cnic)).setText("35202-1234567-1");
        ((EditText) screen.findViewById(R.id.edittxt_email_id)).setText("ali.khan@mail");
        screen.findViewById(R.id.btn_get_number).performClick();
        // An address with no dot after the @ is refused.
        assertEquals("Email is incorrect", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edittxt_email_id)).setText("ali.khan@mail.example.pk");
        screen.findViewById(R.id.btn_get_number).performClick();
        // Waits for the number the server assigns to be stored.
        await(() -> SipConfigManager.getPreferenceStringValue(app, "virtual_number") != null);
        // Idle lets the result dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        String number = SipConfigManager.getPreferenceStringValue(app, "virtual_number");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shows(dialog.getWindow().getDecorView(), "Your virtual number is " + number));
        // The number is on the server record and in the drawer as well.
        assertTrue(call("user?m=" + me, null, null).contains("virtual_number=" + number));
        assertEquals(number, ((TextView) home.findViewById(R.id.core_drawer_number)).getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        // OK in the dialog closes the screen.
        assertTrue(screen.isFinishing());

        BuzzVitrualNumber again = Robolectric.buildActivity(BuzzVitrualNumber.class, open).setup().get();
        again.findViewById(R.id.btn_get_number).performClick();
        // With a number already stored, a second request is refused.
        assertEquals("You already have virtual number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sipHomeReportsTheLocationAndTheAppVersion() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(33.6844);
        here.setLongitude(73.0479);
        // Enables the GPS provider and gives it this last known location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        home();
        // Only SipHome was started; the server record is polled until both the location and the
        // version appear.
        await(() -> {
            String user = call("user?m=" + me, null, null);
            return user.contains("location=33.6844,73.0479") && user.contains("version=1.16.23");
        });
    }
}
