/*
 * Runs one Robolectric test, either from JUnit or from main, in a fixed order: reset the Device
 * state, register AudioCacheService, build and set up the chosen player activity, then run the
 * registered services before reading any views. Output goes to standard output, and any failure
 * fails the run.
 */
package com.lorbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches a player screen (-Dplayer=..., the e140670753 build's unless told another)
 * with Robolectric standing in for the device, runs the services that the app starts, and prints
 * what the screen shows: the track titles, then what a long press on the first track shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // The class runs through JUnitCore so it can work as a plain program. Failure traces go to
        // standard error, and the exit status is 0 only when the test passed.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("player", "Audioplayer_1619735003_e140670753");
        // An unknown name throws ClassNotFoundException. A class that is not an Audioplayer makes
        // asSubclass throw ClassCastException.
        Class<? extends Audioplayer> player =
                Class.forName("com.lorbeto." + name).asSubclass(Audioplayer.class);
        Device.reset();
        Device.service(AudioCacheService.class);
        Audioplayer screen = Robolectric.buildActivity(player).setup().get();
        // setup() drives the activity through create, start and resume first, so services
        // requested during that are run before the views are read.
        Device.runServices();

        // The first child of the content frame is assumed to be the RecyclerView, otherwise the
        // cast throws.
        RecyclerView grid = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0);
        System.out.println(screen.getTitle() + " (" + name + "), tracks:");
        // getChildCount counts only item views that have been laid out, not every adapter item.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }

        TextView first = (TextView) grid.getChildAt(0);
        System.out.println("Long press on \"" + first.getText() + "\":");
        first.performLongClick();
        Device.awaitTrackDetails();
        // If no showing dialog has id 2, the latest toast is printed instead, which is null when
        // none was shown.
        AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        if (info != null && info.isShowing()) {
            System.out.println("  " + shadowOf(info).getTitle() + "\n  " + shadowOf(info).getMessage());
        } else {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
