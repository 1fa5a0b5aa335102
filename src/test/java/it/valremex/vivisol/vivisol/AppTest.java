/*
 * Base for Robolectric tests that drive the real app. start builds MainActivity through its whole
 * lifecycle and drains the main looper so the menu fragment is committed. The helpers then find
 * views in the current activity, tap RecyclerView rows, and read or press the latest dialog,
 * idling the looper where the app posts work. Data is seeded straight through DBHelper, encoded as
 * the new-activity form stores it, before start is called.
 */
package it.valremex.vivisol.vivisol;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.SQLite.DBHelper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the app started from MainActivity, the database, the last dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Built on the application context; the tests read back through this helper what the app
     * wrote, so both see the same data.
     */
    protected final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    protected MainActivity start() {
        // setup runs create, start, post-create, resume and visible, so onCreate puts the menu in
        // place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Fragment commits are posted, so the looper must run before screen() can see the menu.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task due now on the paused main looper; tasks delayed further stay queued.
        shadowOf(getMainLooper()).idle();
    }

    protected Fragment screen() {
        // The fragment currently in the content area, whichever screen that is.
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void fill(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void tapRow(int recyclerId, int position) {
        RecyclerView rv = (RecyclerView) activity.findViewById(recyclerId);
        // Works only for rows already laid out; rows off screen have no holder.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard message view that AlertDialog uses.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the last dialog, the platform's or the support library's AlertDialog. */
    protected static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    protected static String b64(String text) {
        // NO_WRAP keeps long values on one line, matching the flag the app decodes with.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** A start date daysAgo days back, in the layout the form stores. */
    protected static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // Minute precision means a value made here equals one the app makes moments later, unless
        // a minute boundary passes in between.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(c.getTime());
    }

    /** Stores an activity as the new-activity form does: surname plain, the rest Base64. */
    protected void store(String surname, String fiscalCode, String startDate, int isFiscalCodeModified) {
        // Rows get ids 1, 2, 3 in call order, and the tests rely on that. Each row has duration
        // "03:20", an empty end date, and name Mario, city Milano, type Igiene and note nota, all
        // in Base64.
        db.insertActivity(surname, b64("Mario"), b64("Milano"), b64(fiscalCode), startDate, "", "03:20",
                b64("Igiene"), b64("nota"), isFiscalCodeModified, 0);
    }
}
