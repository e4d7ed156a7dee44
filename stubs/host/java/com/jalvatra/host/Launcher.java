/*
 * Stand-in for Android's home screen and activity manager, part of stubs/: under Robolectric
 * nothing starts the activities that the app asks for, so this opens them the way the system
 * would. Used by the start (AppStart) and by the tests.
 */
package com.jalvatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public final class Launcher {

    private Launcher() {}

    /**
     * Opens the manifest's MAIN/LAUNCHER activity, lets the splash time pass and opens the screen
     * that the splash forwards to.
     */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        return next(splash);
    }

    /** Opens the activity that this one asked for last; null when it asked for none. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    /**
     * Intent flags and launch modes are ignored: each call builds a new activity, unlike Android.
     */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
