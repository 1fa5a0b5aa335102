/*
 * Drives the settings and info screens through the running activity. Settings are opened from the
 * options menu, edited with AppTest's fill, and checked both on screen and in the credentials
 * table. The role spinner position saved there decides which activity types the new-activity
 * screen offers. The info screen and back navigation are checked in their own test.
 */
package it.valremex.vivisol.vivisol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import it.valremex.vivisol.vivisol.fragment.ActionFragment;
import it.valremex.vivisol.vivisol.fragment.InfoFragment;
import it.valremex.vivisol.vivisol.fragment.SettingsFragment;
import it.valremex.vivisol.vivisol.object.Credentials;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsInfoTest extends AppTest {

    private void openSettings() {
        // The menu click starts a fragment transaction, and idle runs the main looper so the
        // settings screen is showing before any field is read.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
    }

    @Test
    public void settingsStoreTheCredentialsAndTheRolePicksTheTypes() {
        db.insertCredentials("Old", "Old", "old@example.org", 0, "1");
        start();
        openSettings();
        assertTrue(screen() instanceof SettingsFragment);
        assertEquals("Old", text(R.id.etName));

        // An empty field blocks saving with a message and leaves the stored credentials untouched.
        fill(R.id.etName, "");
        activity.findViewById(R.id.btSaveSettings).performClick();
        assertEquals("Si prega di compilare tutti i campi prima di salvare.", message());
        assertEquals("Old", db.getCredentials().get(0).getName());

        fill(R.id.etName, "Anna");
        fill(R.id.etSurname, "Verdi");
        fill(R.id.etEmail, "anna@example.org");
        ((Spinner) activity.findViewById(R.id.spRole)).setSelection(1);
        fill(R.id.etImei, "35000");
        activity.findViewById(R.id.btSaveSettings).performClick();

        // Saving replaces the earlier credentials row instead of adding one, and the role is kept
        // as the spinner position in string form.
        ArrayList<Credentials> stored = db.getCredentials();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).getName());
        assertEquals("1", stored.get(0).getRole());
        assertEquals("35000", stored.get(0).getImei());

        activity.onBackPressed();
        idle();
        openSettings();
        assertEquals("Verdi", text(R.id.etSurname));
        assertEquals("anna@example.org", text(R.id.etEmail));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spRole)).getSelectedItemPosition());

        activity.onBackPressed();
        idle();
        // Row 0 opens the new-activity screen. With role 1 saved, its type dialog lists eight
        // entries, starting with Prestazioni ASA.
        tapRow(R.id.rvAction, 0);
        activity.findViewById(R.id.tvType).performClick();
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
        assertEquals(8, types.getCount());
        assertEquals("Prestazioni ASA", types.getItemAtPosition(0));
    }

    @Test
    public void infoShowsTheVersionAndBackReturnsToTheMenu() {
        start();
        tapRow(R.id.rvAction, 3);
        assertTrue(screen() instanceof InfoFragment);
        assertTrue(text(R.id.tvVersion).endsWith("Versione 1.0"));

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof ActionFragment);
        // A second back, pressed from the menu itself, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
