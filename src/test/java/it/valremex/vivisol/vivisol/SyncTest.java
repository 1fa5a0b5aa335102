/*
 * Runs the sync flow end to end against a local SyncServer that records each accepted POST body.
 * Before each test, the JVM proxy settings point HTTP traffic at that server and a credentials row
 * is stored. A test then sets the network type, taps the sync row, confirms the dialog and waits
 * for the background post. It then checks the message shown, the payload received and the database
 * cleanup. After each test, the server stops and the proxy settings are cleared.
 */
package it.valremex.vivisol.vivisol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import syncserver.SyncServer;

public class SyncTest extends AppTest {

    private SyncServer server;

    @Before
    public void pointAtServer() throws Exception {
        server = new SyncServer();
        // Proxy properties are JVM-wide, so stopServer clears them. If they stayed set, later
        // tests in the same JVM would send HTTP to a stopped server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        // These credentials supply the top-level name and the other user fields of the posted
        // payload.
        db.insertCredentials("Anna", "Verdi", "anna@example.org", 0, "12345");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network. Otherwise the shadow reports a connected
        // network of the given type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void sync() {
        // Row 2 of the main menu is Sincronizza.
        tapRow(R.id.rvAction, 2);
    }

    private void pressAndWait(int button) throws InterruptedException {
        Dialog confirm = ShadowDialog.getLatestDialog();
        press(button);
        // The post runs on a background thread behind the progress dialog; its answer comes back on the main looper.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == confirm || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            // The loop polls at most 200 times at 50 ms, about ten seconds. It stops once the
            // latest dialog is neither the confirmation nor a progress dialog, and idle lets the
            // answer posted on the main looper run.
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void syncSendsTheUnsyncedActivitiesAndCleansUp() throws Exception {
        // Rossi is scanned and from yesterday; Bianchi is typed, from today and has an image. Both
        // are sent, typed rows included, and Bianchi comes first in the payload as the newer
        // activity.
        store("Rossi", "RSSMRA", daysAgo(1), 0);
        store("Bianchi", "BNCLCU", daysAgo(0), 1);
        db.insertImage(2, "aW1n");
        network(ConnectivityManager.TYPE_WIFI);
        start();

        sync();
        pressAndWait(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Sincronizzazione completata con successo.", message());
        assertEquals(1, server.getReceived().size());
        JSONObject payload = server.getReceived().get(0);
        assertEquals("Anna", payload.getString("name"));
        JSONArray activities = payload.getJSONArray("activities");
        assertEquals(2, activities.length());
        JSONObject typed = activities.getJSONObject(0);
        assertEquals("Bianchi", typed.getString("surname"));
        assertEquals(b64("Milano"), typed.getString("citta"));
        assertEquals("aW1n", typed.getJSONArray("images").getJSONObject(0).getString("base64Image"));
        assertEquals(0, activities.getJSONObject(1).getJSONArray("images").length());

        // Back leaves the success alert open: its Chiudi does the cleanup.
        Dialog done = ShadowDialog.getLatestDialog();
        done.onBackPressed();
        idle();
        assertTrue(done.isShowing());
        // Chiudi deletes the typed row and its image and marks the scanned row synced, so a second
        // sync finds nothing to send.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, db.getImageNumber(2));
        assertEquals(1, db.getAllActivities().size());
        assertEquals(b64("RSSMRA"), db.getAllActivities().get(0).getFiscalCode());
        assertEquals(1, db.getAllActivities().get(0).getIsSync());
        sync();
        assertEquals("Non sono presenti elementi da sincronizzare.", message());
    }

    @Test
    public void syncRefusesWithoutNetworkDataOrServer() throws Exception {
        // Each tap stops at the first condition that holds. No network gives one message, nothing
        // to send gives another, and a mobile network asks for confirmation before posting.
        network(-1);
        start();
        sync();
        assertTrue(message().startsWith("Connessione ad Internet non rilevata."));

        network(ConnectivityManager.TYPE_WIFI);
        sync();
        assertEquals("Non sono presenti elementi da sincronizzare.", message());

        store("Rossi", "RSSMRA", daysAgo(0), 1);
        network(ConnectivityManager.TYPE_MOBILE);
        sync();
        assertTrue(message().startsWith("La sincronizzazione sotto rete dati 3G/4G"));

        // With the server stopped, the confirmed post fails. The row stays stored and unsynced, so
        // nothing is cleaned up.
        server.stop();
        pressAndWait(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith("Si \u00e8 verificato un errore durante l'invio"));
        assertEquals(1, db.getAllActivities().size());
        assertEquals(0, db.getAllActivities().get(0).getIsSync());
    }
}
