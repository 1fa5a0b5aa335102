/*
 * Covers the stored-visits list and the visit detail screen reached from menu row 1. Each test
 * seeds rows with store, whose ids follow insertion order, then starts the app. The tests check
 * list order, masked patient fields, edits saved to the database, deletion after confirmation, and
 * the read-only state of synced visits. One test also rebuilds the activity from saved state to
 * check that the detail screen comes back showing the same visit.
 */
package it.valremex.vivisol.vivisol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.fragment.DetailActivityFragment;
import it.valremex.vivisol.vivisol.fragment.ListActivityFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListDetailTest extends AppTest {

    /**
     * Looked up on every call because screens and their views change between steps.
     */
    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.rvListActivities);
    }

    private String rowText(int position, int id) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private void openDetail(int position) {
        // Menu row 1 opens the list; tapping a list row then opens that visit's detail.
        tapRow(R.id.rvAction, 1);
        tapRow(R.id.rvListActivities, position);
    }

    @Test
    public void listShowsActivitiesNewestFirstAndLongPressDeletes() {
        // Ids 1, 2, 3 go to Rossi, Bianchi and Verdi, with start dates two days, zero days and one
        // day back.
        store("Rossi", "RSSMRA", daysAgo(2), 1);
        store("Bianchi", "BNCLCU", daysAgo(0), 1);
        // The image belongs to Bianchi, id 2, so the test can check that the delete also removes
        // it.
        db.insertImage(2, "aW1n");
        store("Verdi", "VRDGPP", daysAgo(1), 1);
        start();
        tapRow(R.id.rvAction, 1);

        assertTrue(screen() instanceof ListActivityFragment);
        assertEquals(3, list().getAdapter().getItemCount());
        // Newest first: Bianchi, then Verdi, then Rossi.
        assertEquals(daysAgo(0), rowText(0, R.id.tvStartDate));
        assertEquals(daysAgo(1), rowText(1, R.id.tvStartDate));
        assertEquals(daysAgo(2), rowText(2, R.id.tvStartDate));
        // The row shows the type decoded from Base64.
        assertEquals("Igiene", rowText(0, R.id.tvType));
        assertEquals("03:20", rowText(0, R.id.tvDuration));

        // A long press on row 0 targets Bianchi, id 2.
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("Eliminare l'attività selezionata?", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(daysAgo(1), rowText(0, R.id.tvStartDate));
        // Deleting a visit also drops its images.
        assertEquals(0, db.getImageNumber(2));
        // The deleted row reads back as an Activity with id 0.
        assertEquals(0, db.getActivity(2).getId());

        // After the delete, row 0 is Verdi.
        tapRow(R.id.rvListActivities, 0);
        assertTrue(screen() instanceof DetailActivityFragment);
        // The surname is masked after three letters: Verdi becomes Ver followed by two asterisks.
        assertEquals("Ver**", text(R.id.tvSurname));
    }

    @Test
    public void detailShowsTheActivityAndSavesDurationAndNotes() {
        store("Rossi", "RSSMRA80A01F205X", daysAgo(0), 1);
        // The chronometer writes hours once a visit passes 60 minutes.
        db.updateActivity(1, daysAgo(0), "1:03:20", b64("nota"));
        db.insertImage(1, "aW1n");
        start();
        openDetail(0);

        // The hours in 1:03:20 are folded into minutes: 1 × 60 + 3 = 63, with 20 seconds.
        assertEquals("63", text(R.id.etMinute));
        assertEquals("20", text(R.id.etSecond));
        // The fiscal code keeps its first six characters and the other ten become asterisks;
        // surname, name and city keep three letters each, for example Milano becomes Mil***.
        assertEquals("RSSMRA**********", text(R.id.tvCF));
        assertEquals("Ros**", text(R.id.tvSurname));
        assertEquals("Mar**", text(R.id.tvName));
        assertEquals("Mil***", text(R.id.tvCity));
        assertEquals("Igiene", text(R.id.tvType));
        assertEquals("nota", text(R.id.txtNotes));
        // One image is counted for id 1.
        assertEquals("1 immagini associate", text(R.id.tvNamberPhoto));

        fill(R.id.etMinute, "05");
        fill(R.id.etSecond, "10");
        fill(R.id.txtNotes, "controllo");
        // Save writes the duration as mm:ss, sets the duration-edited flag, and stores the notes
        // in Base64.
        activity.findViewById(R.id.btSave1).performClick();
        assertEquals("05:10", db.getActivityDuration(1));
        assertEquals(1, db.getAllDataActivities().get(0).getIsDurationModified());
        assertEquals(b64("controllo"), db.getActivity(1).getNotes());

        // Back returns to the menu, so the detail is reopened from the list to read the saved
        // values.
        activity.onBackPressed();
        idle();
        openDetail(0);
        assertEquals("05", text(R.id.etMinute));
        assertEquals("controllo", text(R.id.txtNotes));

        // The system ends the app's process behind this screen and later restores it: a new
        // process starts from the class's initial state, then the same activity is shown.
        Bundle state = new Bundle();
        // Saves the old activity's state, including its fragment manager's state.
        controller.saveInstanceState(state);
        DetailActivityFragment.newInstance(0);
        // The new activity gets the saved bundle, so the fragment manager restores the detail
        // screen and onCreate does not show the menu.
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        assertTrue(screen() instanceof DetailActivityFragment);
        // The restored screen still shows the saved 05:10 duration.
        assertEquals("10", text(R.id.etSecond));

        // Delete asks for confirmation first; confirming returns to the list, now empty, and drops
        // the image.
        activity.findViewById(R.id.btDelete1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen() instanceof ListActivityFragment);
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(0, db.getImageNumber(1));
    }

    @Test
    public void syncedActivityIsReadOnlyButCanBeDeleted() {
        // Stored with flag 0, then marked synced in the database.
        store("Rossi", "RSSMRA80A01F205X", daysAgo(0), 0);
        db.updateActivitySync();
        start();
        openDetail(0);

        // A synced visit hides Save and the photo button and locks the notes.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btSave1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btGetPhoto1).getVisibility());
        assertFalse(activity.findViewById(R.id.txtNotes).isEnabled());

        activity.findViewById(R.id.btDelete1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Delete still removes the synced row.
        assertEquals(0, db.getAllActivities().size());
    }
}
