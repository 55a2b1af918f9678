/*
 * Runs the app's start from JUnit and reports each start as plain text. Each pass builds, sets up
 * and settles the launcher activity, prints a header with the activity title and playlist status,
 * then the rows, then the optional tap and track-info results. It then tears the activity down, so
 * the next pass is a new start. The tracks helper, which MainScreenTest also uses, gives the grid
 * a fixed size so that its row views exist.
 */
package com.cylenix.pecellele;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The app's start: launches the launcher activity under {@link AndroidHost} and prints what the
 * screen shows. Options (system properties): playlist=FILE starts from that saved playlist;
 * starts=N launches the app N times in a row; tap=I taps track I and info=I long-presses it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        if (System.getProperty("playlist") != null) {
            // The file is copied as playlist.json in app storage, overwriting any file already
            // there, before the first start.
            Files.copy(Paths.get(System.getProperty("playlist")), app.getFileStreamPath("playlist.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Registered once, before the first start, and kept for all starts.
        host.service(AudioCacheService.class);
        // Integer.getInteger returns 1 when starts is unset.
        for (int run = 1; run <= Integer.getInteger("starts", 1); run++) {
            ActivityController<Audioplayer_1621607007_857848cb46> controller =
                    Robolectric.buildActivity(Audioplayer_1621607007_857848cb46.class).setup();
            host.settle();
            System.out.println("== start " + run + ": " + controller.get().getTitle() + ", playlist "
                    + Audioplayer_1621607007_857848cb46_PlaylistManager.readStatus(app) + " ==");
            RecyclerView tracks = print(controller.get());
            if (System.getProperty("tap") != null) {
                // tap must be the index of a row laid out on the 480 x 800 grid, or getChildAt
                // returns null.
                tracks.getChildAt(Integer.getInteger("tap")).performClick();
                host.settle();
                System.out.println("== after tapping track " + System.getProperty("tap") + " ==");
                print(controller.get());
            }
            if (System.getProperty("info") != null) {
                final Audioplayer_1621607007_857848cb46 activity = controller.get();
                tracks.getChildAt(Integer.getInteger("info")).performLongClick();
                // Waits until infoReady is set or a toast has appeared, since either can end the
                // long-press.
                host.until(() -> activity.infoReady || ShadowToast.getLatestToast() != null);
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("== track info ==");
                // Prints the dialog's title and message, or the toast text when infoReady is not
                // set.
                System.out.println(activity.infoReady ? shadowOf((AlertDialog) dialog).getTitle() + "\n"
                        + shadowOf((AlertDialog) dialog).getMessage() : "toast: " + ShadowToast.getTextOfLatestToast());
            }
            controller.pause().stop().destroy();
        }
    }

    /** Prints each track's row: its title and cache state. */
    private static RecyclerView print(Audioplayer_1621607007_857848cb46 activity) {
        RecyclerView tracks = tracks(activity);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Newlines become spaces so each row prints on one line, as in "0: Morning READY".
            System.out.println(i + ": " + ((TextView) tracks.getChildAt(i)).getText().toString().replace('\n', ' '));
        }
        return tracks;
    }

    /** The screen's track grid, laid out on a 480 x 800 screen. */
    static RecyclerView tracks(Audioplayer_1621607007_857848cb46 activity) {
        // Takes the grid as the first child of the content view.
        RecyclerView tracks = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Measuring and laying out at a fixed size makes the grid create its row views, so
        // getChildAt returns them without a real screen.
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 800);
        return tracks;
    }
}
