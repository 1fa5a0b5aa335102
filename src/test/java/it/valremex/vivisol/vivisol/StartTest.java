/*
 * Checks what starting the app does. The main menu fragment shows four rows, each with its own
 * text and green shade, plus a settings item in the options menu. Activities older than the cutoff
 * are purged, together with their images, by the time start returns.
 */
package it.valremex.vivisol.vivisol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.fragment.ActionFragment;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startShowsTheMainMenuAndDropsOldActivities() {
        // Id 1 is 46 days old, past the 45-day cutoff, and owns an image; id 2 is from today.
        store("Vecchi", "VCCMRA", daysAgo(46), 1);
        db.insertImage(1, "img");
        store("Nuovi", "NVIMRA", daysAgo(0), 1);

        start();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ActionFragment") instanceof ActionFragment);
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rvAction);
        assertEquals(4, rv.getAdapter().getItemCount());
        String[] texts = {"Nuova attività", "Lista attività", "Sincronizza", "Info"};
        int[] colours = {R.color.green1, R.color.green2, R.color.green3, R.color.green4};
        for (int i = 0; i < 4; i++) {
            TextView row = (TextView) rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(texts[i], row.getText().toString());
            assertEquals(ContextCompat.getColor(activity, colours[i]), ((ColorDrawable) row.getBackground()).getColor());
        }
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings));

        // Only the recent activity survives start, and the old activity's image is deleted along
        // with it.
        assertEquals(1, db.getAllActivities().size());
        assertEquals(b64("NVIMRA"), db.getAllActivities().get(0).getFiscalCode());
        assertEquals(0, db.getImageNumber(1));
    }
}
