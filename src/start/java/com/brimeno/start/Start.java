/*
 * Runs the app's launch under Robolectric: it registers contacts and media providers under the
 * system authorities, fills contacts from a file and starts Splash with a launcher intent. For
 * each screen, up to four, it advances the main looper, prints the visible texts, runs the
 * services that were started, and builds the next activity from the intent the current one
 * recorded.
 */
package com.brimeno.start;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeno.ui.Splash;

import device.ContactsProviderStandIn;
import device.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the device. It launches Splash as the launcher would and prints each
 * screen it reaches (activity and visible texts). The phone's contacts come from src/start/contacts.txt
 * ("name,number" lines) through the contacts stand-in; services the app starts are run as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Start {

    public static void main(String[] args) {
        // Runs launch as a JUnit test so the Robolectric runner sets up the Android environment;
        // the exit status is 0 only when it passed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws IOException {
        ContactsProviderStandIn contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class,
                ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        // Each line must hold a comma: without one, blank lines included, split(",")[1] throws
        // ArrayIndexOutOfBoundsException; text after a second comma is ignored.
        for (String line : Files.readAllLines(Paths.get("src/start/contacts.txt"))) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, line.split(",")[0]);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, line.split(",")[1]);
            contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }
        Activity activity = Robolectric.buildActivity(Splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Stops after four screens or when an activity starts no other one.
        for (int screens = 0; activity != null && screens < 4; screens++) {
            // Advances the paused main looper by two seconds so delayed posts, such as a splash
            // timer, run before the screen is printed and its next intent read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(activity);
            // Services run before the next activity is built, so one that binds to them finds the
            // binder registered.
            runStartedServices();
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : start(next);
        }
    }

    private static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the started-service queue; each intent must name its component, since
        // getComponent() is otherwise null and the lookup throws NullPointerException.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                // A later bindService for this component then connects to this instance's binder.
                app.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents print.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
