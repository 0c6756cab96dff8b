/*
 * Checks the answer handling of the credit screens, the email rule of the virtual-number screen
 * and the picture handling of the profile screen under Robolectric. Credit answers go straight to
 * onPostExecute and are judged by the toast, balance view and preferences they leave; pictures are
 * written as real JPEG files into the app's cache so EXIF tags and decoding follow the device's
 * paths.
 */
package com.brimeno.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.widget.TextView;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.BuzzVitrualNumber;
import com.brimeno.ui.calllog.EditProfileActivity;
import com.brimeno.utils.ImageCompressionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The rules the credit, virtual-number and profile-picture screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreditRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private String addCredit(String answer) {
        // Calls onPostExecute directly, so only the handling of the answer runs and no request is
        // made.
        new AddCreditAPIAsync(app).onPostExecute(answer);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addCreditAnswers() {
        // Success with return code 0 loads the credit; with code 500 the Reason text picks the
        // message; code 400 shows the status and reason lines; an error answer, the timeout marker
        // and null each get their own message.
        assertEquals("Credit loaded successfully. PIN redeemed",
                addCredit("<Status>Success</Status><ReturnCode>0</ReturnCode><Balance>100.0</Balance>"));
        assertEquals("PIN number already used.",
                addCredit("<Status>Failed</Status><ReturnCode>500</ReturnCode><Reason>PIN used</Reason>"));
        assertEquals("Invalid PIN number. Please try again.",
                addCredit("<Status>Failed</Status><ReturnCode>500</ReturnCode><Reason>PIN notfound</Reason>"));
        assertEquals("Couldn't load credit. Please try again.",
                addCredit("<Status>Failed</Status><ReturnCode>500</ReturnCode><Reason>blocked</Reason>"));
        assertEquals("Add Credit Result:\n<Status>Failed\n<Reason>PIN missing",
                addCredit("<Status>Failed</Status><ReturnCode>400</ReturnCode><Reason>PIN missing</Reason>"));
        assertEquals("Invalid PIN number. Please try again.", addCredit("<error>invalid token</error>"));
        assertEquals("Attempt Timed out. Please try again.", addCredit("error_timeout"));
        assertEquals("Some problem occured while loading Scratch Card. Please try again.", addCredit(null));
    }

    @Test
    public void getCreditAnswers() {
        TextView balance = new TextView(app);
        // A balance of 12.34 is shown and stored with one decimal, 12.3, behind "Rs.", and a
        // successful answer sets has_no_payment_account to "1".
        new GetCreditAPIAsync(app, balance).onPostExecute("<Status>Success</Status><ReturnCode>0</ReturnCode><Balance>12.34</Balance>");
        assertEquals("Rs.12.3", balance.getText().toString());
        assertEquals("12.3", SipConfigManager.getPreferenceStringValue(app, "credit_amount"));
        assertEquals("1", SipConfigManager.getPreferenceStringValue(app, "has_no_payment_account"));
        // Return code 2000002 sets has_no_payment_account to "0".
        new GetCreditAPIAsync(app, balance).onPostExecute("<Status>Failed</Status><ReturnCode>2000002</ReturnCode><Reason>no account</Reason>");
        assertEquals("0", SipConfigManager.getPreferenceStringValue(app, "has_no_payment_account"));
        new GetCreditAPIAsync(app, balance).onPostExecute("<Status>Failed</Status><ReturnCode>90001</ReturnCode>");
        // None of the answers so far, including code 90001, may show a toast.
        assertFalse(ShadowToast.shownToastCount() > 0);
        // The Reason is not closed here, and the toast holds only the Status line.
        new GetCreditAPIAsync(app, balance).onPostExecute("<Status>Failed</Status><ReturnCode>7</ReturnCode><Reason>down");
        assertEquals("Getting Credit Failed:\n<Status>Failed\n", ShadowToast.getTextOfLatestToast());
        new GetCreditAPIAsync(app, balance).onPostExecute("<error>invalid token</error>");
        assertEquals("Couldn't update Credit. ", ShadowToast.getTextOfLatestToast());
        // No failing answer changed the balance set by the first one.
        assertEquals("Rs.12.3", balance.getText().toString());
    }

    @Test
    public void emailCheck() {
        assertTrue(BuzzVitrualNumber.isEmailValid("ali.khan@mail.example.pk"));
        assertTrue(BuzzVitrualNumber.isEmailValid("ALI_1@EXAMPLE.COM"));
        // Two- and three-letter top-level domains pass in any case; one- or six-letter ones, a
        // missing domain or dot, and a space in the local part fail.
        for (String bad : new String[] {"", "ali", "ali@", "ali@mail", "ali@mail.c", "ali@mail.museum", "a b@x.com"}) {
            assertFalse(bad, BuzzVitrualNumber.isEmailValid(bad));
        }
    }

    @Test
    public void picturesToAndFromBase64() {
        EditProfileActivity screen = new EditProfileActivity();
        // Encoding to a string and decoding back keeps the 30x20 size.
        Bitmap back = screen.StringToBitMap(screen.BitMapToString(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
        assertEquals(30, back.getWidth());
        assertEquals(20, back.getHeight());
        assertNull(screen.StringToBitMap(null));
    }

    /** A JPEG of this size, with the EXIF orientation tag when orientation is not null. */
    public static File jpeg(String name, int width, int height, Integer orientation) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // ImageIO writes a black JPEG from the JVM; ExifInterface then adds the orientation tag in
        // place.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString());
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void picturesAreQuarteredAndTurnedUpright() throws IOException {
        EditProfileActivity screen = new EditProfileActivity();
        // Each side of the 80x40 picture is divided by four, 20x10, and the 90 and 270 degree tags
        // swap the sides to 10x20; the 180 degree and mirror tags keep the shape.
        int[][] cases = { // orientation, expected width, height (of an 80x40 picture)
                {ExifInterface.ORIENTATION_NORMAL, 20, 10}, {ExifInterface.ORIENTATION_ROTATE_90, 10, 20},
                {ExifInterface.ORIENTATION_ROTATE_180, 20, 10}, {ExifInterface.ORIENTATION_ROTATE_270, 10, 20},
                {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 20, 10}};
        for (int[] c : cases) {
            Bitmap upright = screen.setImageRotation(jpeg("o" + c[0] + ".jpg", 80, 40, c[0]).getPath());
            assertEquals("orientation " + c[0], c[1] + "x" + c[2], upright.getWidth() + "x" + upright.getHeight());
        }
        // A picture without an orientation tag is treated as upright.
        Bitmap untagged = screen.setImageRotation(jpeg("plain.jpg", 80, 40, null).getPath());
        assertEquals("20x10", untagged.getWidth() + "x" + untagged.getHeight());
    }

    private static String size(byte[] jpeg) {
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void largePicturesAreScaledDownSmallOnesKeptMissingOnesEmpty() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes
        // A path with no file gives an empty stream, not a picture.
        assertEquals(0, ImageCompressionUtils.CompressedBitmapStreamFromPath("/no/such/picture.jpg").size());
        // 2000x1000 comes back halved at 1000x500, while 600x300 keeps its size.
        assertEquals("1000x500", size(ImageCompressionUtils.CompressedBitmapStreamFromPath(
                jpeg("large.jpg", 2000, 1000, null).getPath()).toByteArray()));
        assertEquals("600x300", size(ImageCompressionUtils.CompressedBitmapStreamFromPath(
                jpeg("small.jpg", 600, 300, null).getPath()).toByteArray()));
    }
}
