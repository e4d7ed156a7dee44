/*
 * Finds screen content by walking the visible view tree down from the window's decor view and
 * matching TextView texts. A tap is followed by idling the main looper, so the work the tap posts
 * runs before the test reads its results. Also gives the tests the app's "adblock" prefs and a way
 * to drop SubscriptionManager's cached instance between tests.
 */
package com.jalvatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads and taps the screens, which are mostly built in code without ids, by their texts. */
final class Ui {
    private Ui() {}

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("adblock", Context.MODE_PRIVATE);
    }

    /** SubscriptionManager keeps its instance, and with it the prefs of an earlier test's app. */
    static void forgetSubscriptionManager() throws Exception {
        // Reflection reaches the static field, and setAccessible lets the write through even when
        // the field is private. Setting it to null makes the next getInstance build a fresh
        // manager.
        Field instance = SubscriptionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static List<String> texts(Activity screen) {
        List<View> views = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View v : views) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static <T extends View> T find(Activity screen, Class<T> type, String text) {
        List<View> views = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), views);
        for (View v : views) {
            // Search is depth-first in view order, and the first match wins. A non-null text is
            // read through a TextView cast, so text matching suits TextView types; Button matches
            // because it is one.
            if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return type.cast(v);
        }
        // The failure lists every visible text, to show what the screen held instead.
        throw new AssertionError("no " + type.getSimpleName() + " " + text + " in " + texts(screen));
    }

    static void click(Activity screen, String text) {
        find(screen, TextView.class, text).performClick();
        // Idling runs the click's posted work, such as dialogs and started activities, before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, List<View> into) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden pages
        // and buttons never match.
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }
}
