/*
 * Builds the main activity under Robolectric with a launcher intent and lets the main looper
 * settle. It then prints the action bar title, each list entry and any showing dialog's title to
 * stdout. Finally it renders the window, and any showing dialog centred on top, into a PNG. Native
 * graphics mode gives the canvas real pixels to draw into. The output path comes from the
 * screen.png property, with the same default Launcher uses.
 */
package de.melvanex.whoscalling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import de.melvanex.whoscalling.activity.ActivityWhosCalling;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: Robolectric creates WhosCallingApp from the manifest and starts the
 * main screen as the home screen would, then this prints what the screen shows and writes a PNG.
 * Run through Launcher (surefire's default includes skip this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityWhosCalling activity = Robolectric.buildActivity(ActivityWhosCalling.class, home).setup().get();
        // Idling runs work posted during setup, such as a dialog the screen shows on start, before
        // anything is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Action bar: " + (bar == null ? "" : bar.getTitle()));
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Prints each adapter item's toString, one per line.
            System.out.println("  " + adapter.getItem(i));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be missing or already dismissed, so it is printed only while
        // showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        writePng(activity, dialog, System.getProperty("screen.png", "target/screen.png"));
    }

    /**
     * Draws the decor view into an ARGB bitmap of its measured size. A zero width or height makes
     * createBitmap throw.
     */
    private static void writePng(Activity activity, Dialog dialog, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen. For a 1080-wide window and an 800-wide dialog, the
            // shift is (1080 - 800) / 2 = 140 px.
            canvas.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect. The stream is closed by the
            // try block.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + path);
    }
}
