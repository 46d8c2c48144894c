package com.example.projectm.visualizer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.media.CollectionInstaller;
import app.media.CollectionManager;
import nl.neerdael.projectm.core.ProjectMJNI;

/** Starts MainActivity as the host does and lets its loopers and threads run. */
public final class AppDriver {
    private AppDriver() {
    }

    public static ActivityController<MainActivity> start() {
        // Frames follow the paused clock, 16 ms apart, so the render loop cannot spin in place.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Clears what lives in statics across tests in one sandbox. */
    public static void reset() {
        ProjectMJNI.release();
        CollectionManager.instance = null;
        CollectionInstaller.breadcrumbs = "";
    }

    public static void recreating(Runnable action) {
        try {
            action.run();
        } catch (NullPointerException e) {
            // Robolectric's recreate asks for window focus before its paused choreographer laid the new window out.
            if (!e.getStackTrace()[1].getMethodName().equals("windowFocusChanged")) throw e;
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds, giving background threads real time. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /** The OptionRow with this label among the page's rows. */
    public static OptionRow row(View page, String label) {
        for (int i = 0; i < ((ViewGroup) page).getChildCount(); i++) {
            View child = ((ViewGroup) page).getChildAt(i);
            if (child instanceof OptionRow && label.contentEquals(((OptionRow) child).labelView.getText())) return (OptionRow) child;
        }
        throw new AssertionError("no row " + label);
    }

    /** Clicks the row with this label on the given page, which must be showing. */
    public static void tap(MainActivity activity, int page, String label) {
        if (activity.pages.get(page).getVisibility() != View.VISIBLE) throw new AssertionError("page " + page + " not shown");
        row(activity.pages.get(page), label).performClick();
    }

    /** The texts of the visible views below root, one a line. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
