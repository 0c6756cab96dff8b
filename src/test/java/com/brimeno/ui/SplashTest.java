package com.brimeno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.prefs.VerifySmsCode;
import com.brimeno.utils.PreferencesProviderWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Splash's routing: once a day after the splash delay to SipHome, else at once by the pending SMS attempt. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Splash marks the day with java.util.Calendar (the real clock) and tests it with DateUtils, which runs on
        // Robolectric's clock: start that clock at the real time, as on a device where both are one clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private String nextScreen(Activity splash) {
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchOfTheDayShowsSplashThenSipHome() {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        assertEquals(SipHome.class.getName(), nextScreen(splash));
        // the day is now marked, so the next launch skips the delay
        assertEquals(SipHome.class.getName(), nextScreen(Robolectric.buildActivity(Splash.class).setup().get()));
    }

    @Test
    public void laterLaunchWithPendingSmsAttemptGoesToVerifySmsCode() {
        SipConfigManager.setPreferenceStringValue(app, "splash_last_shown", "" + System.currentTimeMillis());
        new PreferencesProviderWrapper(app).setPreferenceBooleanValue("has_already_made_attempt", true);
        assertEquals(VerifySmsCode.class.getName(), nextScreen(Robolectric.buildActivity(Splash.class).setup().get()));
    }
}
