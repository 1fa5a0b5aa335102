/*
 * Drives the new-visit form opened from menu row 0, from choosing types to saving a visit. The
 * tests cover the order of alerts when fields are missing, surname suggestions drawn from stored
 * visits, and the chronometer-timed duration written on save. They also cover starting a visit
 * from a scanned fiscal code and photos taken through the camera intent and stored as Base64. The
 * scanner app, camera permission and media provider the app reaches outside itself are set up
 * through Robolectric shadows and a small provider class.
 */
package it.valremex.vivisol.vivisol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.object.Image;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public class NewActivityTest extends AppTest {

    /**
     * Menu row 0 is the new-visit form.
     */
    private void openForm() {
        start();
        tapRow(R.id.rvAction, 0);
    }

    private void chooseTypes(int... positions) {
        // Tapping the type field opens the multiple-choice dialog.
        click(R.id.tvType);
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvItems);
        for (int position : positions) {
            // Each item click toggles that position's check, as a user's tap would.
            types.performItemClick(null, position, position);
        }
        // Conferma passes the checked names to the form and closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btConfirm).performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void fillPatient(String fiscalCode) {
        fill(R.id.etSurname, "Rossi");
        fill(R.id.etName, "Mario");
        fill(R.id.etCity, "Milano");
        fill(R.id.etCF, fiscalCode);
    }

    // Native graphics: a ticking chronometer redraws the form, which legacy graphics turns into endless work.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newActivityStartsAndEndsAVisit() throws Exception {
        // Role 0 selects the type list these tests pick from.
        db.insertCredentials("Anna", "Verdi", "anna@example.org", 0, "1");
        // Rossi matches the prefix "ro" typed below and Bianchi does not; Bianchi's row moves the
        // new visit's id to 3.
        store("Rossi", "RSSMRA80A01F205X", daysAgo(1), 0);
        store("Bianchi", "BNCLCU", daysAgo(1), 1);
        openForm();

        // Positions 0 and 2 are joined with ", " in list order.
        chooseTypes(0, 2);
        assertEquals("Cambio e gestione catetere, Gestione PEG/SNG", text(R.id.tvType));

        AutoCompleteTextView surname = (AutoCompleteTextView) activity.findViewById(R.id.etSurname);
        // Focus lets the auto-complete field run its filter as the text changes.
        surname.requestFocus();
        surname.setText("ro");
        // The filter runs on a worker thread, so the test polls up to 250 times 20 ms, about five
        // seconds, idling the looper so results are delivered.
        for (int i = 0; i < 250 && surname.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        // One suggestion, because only Rossi starts with "ro" once case is ignored.
        assertEquals(1, surname.getAdapter().getCount());
        surname.showDropDown();
        idle();
        // A tap on the first suggestion of the drop-down.
        ListPopupWindow popup = ReflectionHelpers.getField(surname, "mPopup");
        ListView suggestions = popup.getListView();
        // Choosing the suggestion fills name, city and fiscal code from that stored visit, decoded
        // from Base64.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("Rossi", text(R.id.etSurname));
        assertEquals("Mario", text(R.id.etName));
        assertEquals("Milano", text(R.id.etCity));
        assertEquals("RSSMRA80A01F205X", text(R.id.etCF));

        // Start inserts the visit at once; after two seeded rows it gets id 3.
        click(R.id.btStart);
        int id = db.getLastRowId();
        assertEquals(3, id);
        it.valremex.vivisol.vivisol.object.Activity stored = db.getActivity(id);
        // Surname stays plain and the other fields are Base64, the same way store() writes them.
        assertEquals("Rossi", stored.getSurname());
        assertEquals(b64("Mario"), stored.getName());
        assertEquals(b64("Cambio e gestione catetere, Gestione PEG/SNG"), stored.getType());
        // Once a visit is started, Start is disabled and Save is enabled.
        assertTrue(activity.findViewById(R.id.btSave).isEnabled());
        assertFalse(activity.findViewById(R.id.btStart).isEnabled());

        // Advancing the clock 1.1 s lets the chronometer tick past one second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        fill(R.id.txtNotes, "tutto ok");
        // Kept so the test can check that saving swaps in a new form.
        Fragment form = screen();
        click(R.id.btSave);
        // 1.1 s is stored as 00:01, in whole seconds.
        assertEquals("00:01", db.getActivityDuration(id));
        // Save also stamps an end date.
        assertFalse(db.getActivityEndDate(id).isEmpty());
        assertEquals(b64("tutto ok"), db.getActivity(id).getNotes());
        // A fresh, cleared form replaces the old one, with Start enabled again.
        assertNotSame(form, screen());
        assertEquals("", text(R.id.etSurname));
        assertTrue(activity.findViewById(R.id.btStart).isEnabled());
    }

    @Test
    public void formAlertsUntilTypeNameAndFiscalCodeAreGiven() {
        // Alerts come in a fixed order: type first, then surname, name and city, then fiscal code.
        openForm();
        click(R.id.btStart);
        assertEquals("Si prega di selezionare una Tipologia di attività prima di continuare", message());

        chooseTypes(1);
        fill(R.id.etSurname, "Rossi");
        // Surname alone is not enough; name and city are also required.
        click(R.id.btStart);
        assertEquals("Si prega di inserire il Nome, il Cognome e la Città del Paziente prima di continuare", message());

        fillPatient("");
        click(R.id.btStart);
        assertEquals("Si prega di inserire il Codice Fiscale del Paziente prima di continuare", message());
        // No row is written while any check fails, so getLastRowId still reads 0.
        assertEquals(0, db.getLastRowId());
    }

    @Test
    public void scannedFiscalCodeFillsThePatientAndStartsTheVisit() {
        // This stored Rossi has flag 1, so the 0 read later belongs to the scanned visit.
        store("Rossi", "RSSMRA80A01F205X", daysAgo(1), 1);
        openForm();
        ShadowActivity shadow = shadowOf(activity);

        // Scanning also needs a type chosen first.
        click(R.id.btGoBarcode);
        assertEquals("Si prega di selezionare una Tipologia di attività prima di continuare", message());

        chooseTypes(0);
        click(R.id.btGoBarcode);
        // Without the permission, the button only asks for camera access.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        // Registers an activity that answers the scanner action, so the scan intent resolves to it
        // and is started for a result.
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
        click(R.id.btGoBarcode);

        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // SCAN_RESULT is the extra the integrator's result parsing reads; MainActivity passes its
        // value to the form.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RSSMRA80A01F205X"));
        idle();

        // The scanned code finds the stored patient and fills surname and city, then starts a
        // visit with id 2.
        assertEquals("RSSMRA80A01F205X", text(R.id.etCF));
        assertEquals("Rossi", text(R.id.etSurname));
        assertEquals("Milano", text(R.id.etCity));
        assertEquals(2, db.getLastRowId());
        // get(0) is the scanned visit, the only one with flag 0.
        assertEquals(0, db.getAllDataActivities().get(0).getIsFiscalCodeModified());
        assertTrue(activity.findViewById(R.id.btSave).isEnabled());
    }

    // Native graphics, so that the stored photo is a real JPEG of the camera's picture.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsStoredOnTheStartedActivity() throws Exception {
        openForm();
        chooseTypes(0);
        fillPatient("RSSMRA80A01F205X");
        // A photo can only be attached once a visit has been started.
        click(R.id.btStart);
        int id = db.getLastRowId();

        click(R.id.btGetPhoto);
        // The first tap, without permissions, only requests the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registers the provider under the MediaStore authority, so the app's file output is
        // handed to it.
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
        click(R.id.btGetPhoto);

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output file the app names under external storage for the camera.
        File picture = new File(Environment.getExternalStorageDirectory(), "ImagesFolder/data.png");
        // The provider received that path.
        assertEquals(picture.getPath(), MediaProvider.scanned);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a 40 × 30 PNG as the camera's picture before the test returns RESULT_OK.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(picture.toPath(), png.toByteArray());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();

        // After reading the file, the app deletes it and stores one image for the visit.
        assertFalse(picture.exists());
        assertEquals(1, db.getImageNumber(id));
        Image image = db.getAllDataImages(id).get(0);
        // JPEG data in Base64 begins with /9j/, so the picture was stored re-encoded as JPEG.
        assertTrue(image.getPhoto().startsWith("/9j/"));

        // Three more images bring the visit to four, and the next tap shows the limit alert.
        for (int i = 0; i < 3; i++) {
            db.insertImage(id, "aW1n");
        }
        click(R.id.btGetPhoto);
        assertEquals("E' stato raggiunto il numero massimo di immagini associabili all'attività.", message());
    }

    /** Stands in for the device's media provider, which the camera intent's file:// output is handed to. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance recorded.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg carries the file path the app passes. The reply carries a content Uri under
            // EXTRA_STREAM.
            scanned = arg;
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return result;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the platform the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns no data; the test checks only what call() received.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
