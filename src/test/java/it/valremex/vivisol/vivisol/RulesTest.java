/*
 * Checks DBHelper's storage rules and JsonUtil's export against a database seeded through
 * AppTest's store helper. The last argument of store marks a fiscal code as typed by hand (1) or
 * scanned (0), as the test names show. Each test seeds rows, calls one DBHelper query or cleanup,
 * and asserts on ids, flags and fiscal codes. Fiscal codes are compared in the form b64 returns,
 * since they come back that way.
 */
package it.valremex.vivisol.vivisol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.valremex.vivisol.vivisol.object.Activity;
import it.valremex.vivisol.vivisol.util.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The rules of DBHelper and JsonUtil that the screens rest on.
 */
public class RulesTest extends AppTest {

    /**
     * Finds the stored modified flag for this id by scanning getAllDataActivities, so it only sees
     * rows not yet synced. An id that isn't there fails the test with an AssertionError rather
     * than returning a default.
     */
    private int flagOf(int id) {
        for (Activity a : db.getAllDataActivities()) {
            if (a.getId() == id) {
                return a.getIsFiscalCodeModified();
            }
        }
        throw new AssertionError("no activity " + id);
    }

    @Test
    public void aFiscalCodeSeenBeforeIsStoredAsNotModified() {
        // Rows get ids 1, 2 and 3 in store order. The first typed RSSMRA keeps flag 1. The
        // repeated typed RSSMRA is stored as 0 because that code already exists. The scanned
        // BNCLCU stays 0.
        store("Rossi", "RSSMRA", daysAgo(0), 1);
        store("Rossi", "RSSMRA", daysAgo(0), 1);
        store("Bianchi", "BNCLCU", daysAgo(0), 0);
        assertEquals(1, flagOf(1));
        assertEquals(0, flagOf(2));
        assertEquals(0, flagOf(3));
    }

    @Test
    public void syncCleanUpDropsTypedCodesAndMarksTheRestSynced() {
        store("Rossi", "RSSMRA", daysAgo(0), 0);
        store("Bianchi", "BNCLCU", daysAgo(0), 1);
        assertEquals(2, db.getActivitiesNumber());

        // Only the typed Bianchi row is deleted, hence the count of 1. After updateActivitySync,
        // getActivitiesNumber and getAllDataActivities report nothing while getAllActivities still
        // returns the synced Rossi row, so the first two only see unsynced rows.
        assertEquals(1, (int) db.deleteNotBeepedActivities());
        db.updateActivitySync();
        assertEquals(1, db.getAllActivities().size());
        assertEquals(b64("RSSMRA"), db.getAllActivities().get(0).getFiscalCode());
        assertEquals(0, db.getActivitiesNumber());
        assertTrue(db.getAllDataActivities().isEmpty());
    }

    @Test
    public void oldActivitiesAreThoseStartedBeforeTheFortyFiveDayCutoff() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Calendar cutoff = Calendar.getInstance();
        // The two rows sit two minutes either side of the 45-day cutoff. That margin is wider than
        // the seconds the minute-precision format drops, so each row stays on its side and only id
        // 1 counts as old.
        cutoff.add(Calendar.DATE, -45);
        cutoff.add(Calendar.MINUTE, -2);
        store("Prima", "PRMMRA", sdf.format(cutoff.getTime()), 1);
        cutoff.add(Calendar.MINUTE, 4);
        store("Dopo", "DPOMRA", sdf.format(cutoff.getTime()), 1);

        ArrayList<Integer> old = db.getOldActivities();
        assertEquals(1, old.size());
        assertEquals(1, (int) old.get(0));
    }

    @Test
    public void patientsAreOnePerScannedFiscalCodeWithTheirImages() {
        store("Rossi", "RSSMRA", daysAgo(1), 0);
        store("Rossi", "RSSMRA", daysAgo(0), 0);
        store("Bianchi", "BNCLCU", daysAgo(0), 0);
        store("Verdi", "VRDGPP", daysAgo(0), 1);
        // Both images go to the Rossi rows 1 and 2, yet the grouped Rossi carries a single image,
        // so a patient's images come from one row of its group. The typed Verdi row yields no
        // patient.
        db.insertImage(1, "aW1n");
        db.insertImage(2, "aW1n");

        ArrayList<Activity> patients = db.getAllDataActivitiesGroupByFiscalCode();
        assertEquals(2, patients.size());
        for (Activity p : patients) {
            boolean rossi = p.getFiscalCode().equals(b64("RSSMRA"));
            assertTrue(rossi || p.getFiscalCode().equals(b64("BNCLCU")));
            assertEquals(rossi ? 1 : 0, p.getImages().size());
        }
    }

    @Test
    public void jsonCarriesTheCredentialsActivitiesAndImages() throws Exception {
        db.insertCredentials("Anna", "Verdi", "anna@example.org", 2, "35000");
        store("Rossi", "RSSMRA", daysAgo(0), 0);
        store("Bianchi", "BNCLCU", daysAgo(1), 1);
        db.insertImage(1, "aW1n");

        JSONObject json = new JSONObject(new JsonUtil().toJSon(db.getAllData()));
        assertEquals("Anna", json.getString("name"));
        assertEquals("Verdi", json.getString("surname"));
        assertEquals("anna@example.org", json.getString("email"));
        assertEquals("35000", json.getString("imei"));
        assertEquals("2", json.getString("role"));
        JSONArray activities = json.getJSONArray("activities");
        // Activities come out newest first: Rossi from today before Bianchi from yesterday. City
        // and type arrive as b64 values while the surname stays plain, and role 2 is read back as
        // the string "2".
        JSONObject rossi = activities.getJSONObject(0);
        assertEquals("Rossi", rossi.getString("surname"));
        assertEquals(b64("Milano"), rossi.getString("citta"));
        assertEquals(b64("Igiene"), rossi.getString("type"));
        assertEquals(0, rossi.getInt("isFiscalCodeModified"));
        assertEquals("aW1n", rossi.getJSONArray("images").getJSONObject(0).getString("base64Image"));
        assertEquals(0, activities.getJSONObject(1).getJSONArray("images").length());
    }
}
