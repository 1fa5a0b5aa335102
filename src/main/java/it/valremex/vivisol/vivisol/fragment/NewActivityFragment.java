/*
 * Records one patient activity on a single screen. The user first picks activity types from a list
 * that depends on the role. Then the patient is identified by typing, by autocomplete from earlier
 * records, or by a scanned code. Start, or a complete scan through startNewActivity, inserts a
 * database row and starts the chronometer. Photo capture and End then both act on the DB helper's
 * last row id, so they rely on that row being the one just inserted. Name, city, fiscal code, type
 * and notes are stored Base64-encoded, while surname is stored as typed.
 */
package it.valremex.vivisol.vivisol.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.SQLite.DBHelper;
import it.valremex.vivisol.vivisol.adapter.PatientsSearchAdapter;
import it.valremex.vivisol.vivisol.dialog.DialogList;
import it.valremex.vivisol.vivisol.interfaces.NewActivityDelegates;
import it.valremex.vivisol.vivisol.object.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The two delegate callbacks, setItemList and startNewActivity, are how results come back to this
 * screen: the type dialog is built with this fragment as its listener, and startNewActivity takes
 * a scanned code.
 */
public class NewActivityFragment extends Fragment implements NewActivityDelegates {

    /**
     * Request code used for both the camera and the storage permission requests, so a permission
     * result cannot tell the two apart by code.
     */
    final private static int WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Request code for the camera capture intent; onActivityResult only processes a result
     * carrying this code together with RESULT_OK.
     */
    private final static int CAMERA_REQUEST = 1888;
    /**
     * Passed as the last-but-one flag to insertActivity: 1 while the fiscal code is typed or
     * autocompleted, set to 0 once startNewActivity fills it from a scanned code, and not set back
     * to 1 within the same instance.
     */
    int isFiscalCodeModified = 1;
    /**
     * Static, so it is shared by every instance: newInstance writes it and onCreateView reads it,
     * which is how the barcode reaches the new view without fragment arguments.
     */
    static String barcode;
    View view;
    Button btgoCF, btStart, btEnd, btGetPhoto;
    TextView tvType;
    EditText fiscalCode, name, city, notes;
    AutoCompleteTextView surname;
    Chronometer mChronometer;
    CoordinatorLayout coordinatorLayout;
    /**
     * Assigned right after startChronometer resets the base, so it holds about zero milliseconds
     * at that point.
     */
    long elapsedMillis;
    /**
     * Empty string means no type chosen yet; the scan and Start handlers refuse to proceed while
     * it is empty.
     */
    String selectedType;
    DialogList dialogList;
    DBHelper vivisolDB;
    List<String> listType;

    public NewActivityFragment() {
    }

    /**
     * Setting the shared static field here, and not in a Bundle, means the last call wins. For
     * example, newInstance("") from End clears any earlier code before the next view is built.
     */
    public static NewActivityFragment newInstance(String barcodeValue) {
        NewActivityFragment fragment = new NewActivityFragment();
        barcode = barcodeValue;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Retaining the instance keeps fields such as selectedType and the chronometer state
        // object across configuration changes, while onCreateView still rebuilds the widgets each
        // time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_activity, container, false);

        btgoCF = (Button) view.findViewById(R.id.btGoBarcode);
        fiscalCode = (EditText) view.findViewById(R.id.etCF);
        name = (EditText) view.findViewById(R.id.etName);
        surname = (AutoCompleteTextView) view.findViewById(R.id.etSurname);
        city = (EditText) view.findViewById(R.id.etCity);
        notes = (EditText) view.findViewById(R.id.txtNotes);
        tvType = (TextView) view.findViewById(R.id.tvType);
        mChronometer = (Chronometer) view.findViewById(R.id.chronometer1);
        btStart = (Button) view.findViewById(R.id.btStart);
        btEnd = (Button) view.findViewById(R.id.btSave);
        btGetPhoto = (Button) view.findViewById(R.id.btGetPhoto);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.NewActivityCoordinator);

        // Idle state: scan and Start are enabled, Photo and End are disabled and greyed, because
        // there is no inserted row yet for them to act on.
        btStart.setEnabled(true);
        btGetPhoto.setBackgroundColor(getResources().getColor(R.color.primary_light));
        btgoCF.setEnabled(true);
        btgoCF.setBackgroundColor(getResources().getColor(R.color.primary_light));
        btGetPhoto.setEnabled(false);
        btGetPhoto.setBackgroundColor(getResources().getColor(R.color.divider));
        btEnd.setEnabled(false);
        btEnd.setBackgroundColor(getResources().getColor(R.color.divider));

        vivisolDB = new DBHelper(getActivity());

        // Pre-fills the fiscal code only for a non-empty static barcode, so an instance created
        // with "" shows an empty field.
        if (barcode != null && !barcode.isEmpty()) {
            fiscalCode.setText(barcode);
        }

        // The role id read from the database selects one of three type lists: 0, 1, or any other
        // value, which falls to the last branch.
        int roleId = vivisolDB.getRoleId();


        selectedType = "";
        listType = new ArrayList<>();
        if (roleId == 0) {
            listType.add("Cambio e gestione catetere");
            listType.add("Clisteri evacuativi e asportazione fecalomi");
            listType.add("Gestione PEG/SNG");
            listType.add("Gestione stomie");
            listType.add("Gestione stomia intestinale");
            listType.add("Gestione nefrostomie");
            listType.add("Medicazioni semplici");
            listType.add("Medicazioni complesse");
            listType.add("Medicazioni avanzate");
            listType.add("Maggiorazione Medicazione Avanzata");
            listType.add("Monitoraggio del paziente");
            listType.add("Prelievo ematico");
            listType.add("Somministrazione terapia del dolore");
            listType.add("Terapia iniettiva endovenosa/in infusione");
            listType.add("Terapia iniettiva intramuscolare/sottocutanea");
            listType.add("Gestione e addestramento insulinoterapia");
            listType.add("Addestramento e gestione cateterismo estemporaneo");
            listType.add("Broncoaspirazione");
            listType.add("Utente non trovato a domicilio");
            listType.add("Valutazione paziente");
            listType.add("Rilevazione di test/scale di valutazione");
            listType.add("Stesura di un PAI con MMG e famiglia");
            listType.add("Colloquio con MMG");
            listType.add("Colloquio con familiare/care giver");
            listType.add("Igiene");
            listType.add("Addestramento del caregiver alla attività di assistenza");
            listType.add("Addestramento e/o gestione alimentazione parenterale");
            listType.add("Addestramento e/o gestione della PEG");
            listType.add("Addestramento e/o gestione pompa");
            listType.add("Addestramento e/o gestione/cambio del SNG");
            listType.add("Addestramento valutazione bilancio idrico");
            listType.add("Aiutare il paziente ad alimentarsi e supervisione");
            listType.add("Addestramento alla gestione del paziente incontinente");
            listType.add("FUNZ. CARDIOCIRCOLATORIA - Manovre rianimatorie ricorrenti");
            listType.add("FUNZ. CARDIOCIRCOLATORIA - Monitoraggio parametri vitali");
            listType.add("Gestione sintomi refrattari");
            listType.add("Gestione e addestramento CVC e Porth-a-cath");
            listType.add("LESIONI CUTANEE - Bendaggi linfoedemi");
            listType.add("RESPIRAZIONE - Addestramento e controllo uso presidi per respirazione");
            listType.add("RESPIRAZIONE - Aspirazione delle secrezioni dlle prime vie aeree e/o addestramento");
            listType.add("RESPIRAZIONE - Controllo aspetto espettorato");
            listType.add("RESPIRAZIONE - Eseguire respirazione con ambu");
            listType.add("RESPIRAZIONE - Far fare esercizi per la tosse");
            listType.add("RESPIRAZIONE - Gestione e addestramento cannula tracheale con ventilazione invasiva");
            listType.add("RESPIRAZIONE - Gestione e addestramento cannula tracheale in NIV");
            listType.add("RESPIRAZIONE - Gestione O2 terapia");
            listType.add("RESPIRAZIONE - Monitorare parametri respiratori");
            listType.add("RESPIRAZIONE - Uso della macchina per la tosse e/o addestramento");
            listType.add("MMG CReG");
        } else if (roleId == 1) {
            listType.add("Prestazioni ASA");
            listType.add("Bagno assistito");
            listType.add("Igiene personale");
            listType.add("Posizionamenti e mobilizzazione");
            listType.add("Supporto alle prestazioni infermieristiche");
            listType.add("Utente non trovato a domicilio");
            listType.add("Addestramento al care giver");
            listType.add("Monitoraggio del paziente");
        } else {
            listType.add("Mobilizzazione passiva");
            listType.add("Riabilitazione neurologica");
            listType.add("Riabilitazione ortopedica");
            listType.add("Riabilitazione post-allettamento");
            listType.add("Riabilitazione respiratoria");
            listType.add("Trattamento di rieducazione motoria");
            listType.add("Trattamento di rieducazione respiratoria");
            listType.add("Utente non trovato a domicilio");
            listType.add("Valutazione paziente");
            listType.add("Rilevazione di test/scale di valutazione");
            listType.add("Stesura di un PAI con MMG e famiglia");
            listType.add("Colloquio con MMG");
            listType.add("Colloquio con familiare/care giver");
            listType.add("Logopedia - Rieducazione al linguaggio");
            listType.add("Logopedia - Trattamento della disfagia");
            listType.add("addestramento del care giver all'utilizzo di tutori/ausili");
            listType.add("Addestramento al care giver");
        }

        // The adapter wraps the chosen list, and the dialog reports the selection back through
        // setItemList.
        ArrayAdapter<String> adapterType = new ArrayAdapter<>(getActivity(), R.layout.content_simple_scanner, listType);
        dialogList = new DialogList(getActivity(), adapterType, this);

        //******************autocomplete****************
        ArrayList<Activity> list = vivisolDB.getAllDataActivitiesGroupByFiscalCode();
        // Suggestions come from stored activities grouped by fiscal code, so each code appears
        // once in the source list.
        PatientsSearchAdapter adapter = new PatientsSearchAdapter(view.getContext(), android.R.layout.simple_list_item_1, list);
        surname.setAdapter(adapter);
        surname.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored name, city and fiscal code are Base64 text, so they are decoded before
                // being shown; surname is left to the adapter because it is stored unencoded.
                Activity act = (Activity) adapterView.getItemAtPosition(i);
                name.setText(decodeString(act.getName()));
                city.setText(decodeString(act.getCity()));
                fiscalCode.setText(decodeString(act.getFiscalCode()));
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Tapping the type label opens the multi-choice dialog; its answer arrives asynchronously
        // in setItemList.
        tvType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogList.show();

            }
        });

        btgoCF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A type is required before scanning, because a scan can lead straight to
                // insertActivity in startNewActivity, which stores selectedType.
                if (selectedType.equals("")) {
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                    aBuilder.setTitle("Messaggio");
                    aBuilder.setMessage("Si prega di selezionare una Tipologia di attività prima di continuare");
                    aBuilder.setNegativeButton("Chiudi", null);
                    aBuilder.create().show();

                } else {
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

                    // When permission is missing, the request is made but the scan is not started;
                    // the user has to tap again after granting, since nothing here resumes the
                    // scan.
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestCameraPermission();
                    } else {
                        // Camera permission is already available, start the scan.
                        Log.i("", "CAMERA permission has already been granted. Displaying camera preview.");
                        //call barcodescan scanner
                        goBarcodeScan();
                    }

                }
            }
        });
        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedType.equals("")) {
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                    aBuilder.setTitle("Messaggio");
                    aBuilder.setMessage("Si prega di selezionare una Tipologia di attività prima di continuare");
                    aBuilder.setNegativeButton("Chiudi", null);
                    aBuilder.create().show();
                } else {
                    // Validation runs in a fixed order: type, then surname, name and city
                    // together, then fiscal code. Only the first failing check shows a message.
                    if (surname.getText().toString().equals("") || name.getText().toString().equals("") ||
                            city.getText().toString().equals("")) {
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                        aBuilder.setTitle("Messaggio");
                        aBuilder.setMessage("Si prega di inserire il Nome, il Cognome e la Città del Paziente prima di continuare");
                        aBuilder.setNegativeButton("Chiudi", null);
                        aBuilder.create().show();
                    } else {
                        if (fiscalCode.getText().toString().equals("")) {
                            AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                            aBuilder.setTitle("Messaggio");
                            aBuilder.setMessage("Si prega di inserire il Codice Fiscale del Paziente prima di continuare");
                            aBuilder.setNegativeButton("Chiudi", null);
                            aBuilder.create().show();
                        } else {

                            // Moves to the running state only after calling insertActivity, even
                            // if it showed an insert error, so the buttons switch regardless of
                            // the insert result.
                            insertActivity();
                            btGetPhoto.setEnabled(true);
                            btGetPhoto.setBackgroundColor(getResources().getColor(R.color.primary_light));

                            btEnd.setEnabled(true);
                            btEnd.setBackgroundColor(getResources().getColor(R.color.red));

                            btStart.setEnabled(false);
                            btStart.setBackgroundColor(getResources().getColor(R.color.divider));

                            btgoCF.setEnabled(false);
                            btgoCF.setBackgroundColor(getResources().getColor(R.color.divider));
                        }
                    }
                }
            }
        });
        btEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first freezes the displayed elapsed text, which is then stored as the
                // duration string alongside the end timestamp and the encoded notes.
                stopChronometer();
                boolean result = false;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                // Updates whatever row getLastRowId returns, relying on it being the row inserted
                // when Start or the scan ran.
                result = vivisolDB.updateActivity(vivisolDB.getLastRowId(), sdf.format(new Date()), mChronometer.getText().toString(), encodeString(notes.getText().toString()));
                if (!result) {
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                    aBuilder.setTitle("Errore");
                    aBuilder.setMessage("Si è verificato un errore durante l'aggiornamento dell'Attività. Si prega di riprovare.");
                    aBuilder.setNegativeButton("Chiudi", null);
                    aBuilder.create().show();
                }
                // Buttons return to the idle state whether or not the update succeeded.
                btStart.setEnabled(true);
                btStart.setBackgroundColor(getResources().getColor(R.color.primary_light));

                btgoCF.setEnabled(true);
                btgoCF.setBackgroundColor(getResources().getColor(R.color.primary_light));

                btGetPhoto.setEnabled(false);
                btGetPhoto.setBackgroundColor(getResources().getColor(R.color.divider));

                btEnd.setEnabled(false);
                btEnd.setBackgroundColor(getResources().getColor(R.color.divider));
                // Swapping in a fresh instance with an empty barcode clears every field and the
                // type selection for the next activity. The shared static barcode is reset to ""
                // by that newInstance call.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().
                        setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).
                        replace(R.id.contentFragment, NewActivityFragment.newInstance(""), "NewActivityFragment").
                        commit();
            }
        });
        btGetPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int activityId = vivisolDB.getLastRowId();
                    // Allows at most four images per activity: with 3 stored the capture proceeds,
                    // with 4 the limit message is shown.
                    if (vivisolDB.getImageNumber(activityId) < 4) {
                        //make a temp folder to save the image
                        File folder = new File(Environment.getExternalStorageDirectory().toString() + "/ImagesFolder/");
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        Log.i("", "Show camera button pressed. Checking permission.");
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                        // Camera permission is checked before storage permission; each missing one
                        // triggers a request and ends this tap without launching the camera.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestCameraPermission();
                        } else {
                            int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                                requestExternalStoragePermission();
                            } else {
                                // Camera permission is already available, show the camera preview.
                                Log.i("", "CAMERA permission has already been granted. Displaying camera preview.");
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera writes the full-size picture to this fixed path, and
                                // onActivityResult reads and deletes the same file, so only one
                                // capture can be pending at a time.
                                Uri uriSavedImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/ImagesFolder/data.png"));
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                            }
                        }
                    } else {
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                        aBuilder.setTitle("Messaggio");
                        aBuilder.setMessage("E' stato raggiunto il numero massimo di immagini associabili all'attività.");
                        aBuilder.setNegativeButton("Chiudi", null);
                        aBuilder.create().show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful camera captures are handled here; scan results are not, since
        // goBarcodeScan starts the scanner from the hosting activity.
        if (requestCode == CAMERA_REQUEST && resultCode == android.app.Activity.RESULT_OK) {
            try {
                // Must match the path passed as EXTRA_OUTPUT in the photo button handler.
                File f = new File(Environment.getExternalStorageDirectory().toString() + "/ImagesFolder/data.png");
                // decodeFile yields null for a missing or unreadable file; in that case nothing is
                // stored and the file is still deleted.
                Bitmap photo = BitmapFactory.decodeFile(f.getAbsolutePath());
                /*encode the image and store it, unless it can't be read*/
                if (photo != null)
                    vivisolDB.insertImage(vivisolDB.getLastRowId(), encodeImage(photo));
                /*delete temporary file*/
                f.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void startNewActivity(String barcode) {
        // A null or empty code is ignored entirely, leaving the form and the flag unchanged.
        if (barcode != null && !barcode.isEmpty()) {
            fiscalCode.setText(barcode);
            isFiscalCodeModified = 0;
            // Stored fiscal codes are Base64, so the scanned code is encoded before the lookup. An
            // id of 0 or less means no earlier record was found, and the typed fields are kept.
            Activity a = vivisolDB.getActivityByFiscalCode(encodeString(barcode));
            if (a.getId() > 0) {
                // Surname is set as stored, without decoding, matching how insertActivity saves it
                // unencoded.
                surname.setText(a.getSurname());
                name.setText(decodeString(a.getName()));
                city.setText(decodeString(a.getCity()));
            }
            // Checks tvType text, not selectedType; after setItemList the two hold the same
            // string. When every field is filled the activity starts at once, skipping the Start
            // button.
            if (!tvType.getText().toString().isEmpty() && !surname.getText().toString().isEmpty() && !name.getText().toString().isEmpty()
                    && !city.getText().toString().isEmpty() && !fiscalCode.getText().toString().isEmpty()) {

                insertActivity();

                // Same transition to the running state as the Start button handler.
                btGetPhoto.setEnabled(true);
                btGetPhoto.setBackgroundColor(getResources().getColor(R.color.primary_light));

                btEnd.setEnabled(true);
                btEnd.setBackgroundColor(getResources().getColor(R.color.red));

                btStart.setEnabled(false);
                btStart.setBackgroundColor(getResources().getColor(R.color.divider));

                btgoCF.setEnabled(false);
                btgoCF.setBackgroundColor(getResources().getColor(R.color.divider));
            }
        }
    }

    @Override
    public void setItemList(ArrayList<String> items) {
        String selectedItems = "";
        // Joins the selected items with ", " and no trailing separator. For example, ["A", "B",
        // "C"] becomes "A, B, C", and an empty list gives "", which keeps scan and Start blocked.
        for (int i = 0; i < items.size(); i++) {
            if (i < items.size() - 1)
                selectedItems += items.get(i) + ", ";
            else
                selectedItems += items.get(i);
        }
        tvType.setText(selectedItems);
        // Read back from the label so the stored type is exactly the text shown to the user.
        selectedType = tvType.getText().toString();
    }

    public void goBarcodeScan() {
        // Built on the hosting activity, so the scanner's result is delivered to that activity's
        // onActivityResult, not to this fragment's.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.initiateScan();
    }

    public void startChronometer() {
        // Resetting the base to the current elapsed-realtime clock makes the display start from
        // zero for each new activity.
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.start();
    }

    public void stopChronometer() {
        mChronometer.stop();
    }

    public void insertActivity() {
        boolean result = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // End time and duration are left empty here and filled later by updateActivity from the
        // End button. Surname is stored as typed, while the other text fields are Base64-encoded.
        result = vivisolDB.insertActivity(surname.getText().toString(), encodeString(name.getText().toString()), encodeString(city.getText().toString()),
                encodeString(fiscalCode.getText().toString()), sdf.format(new Date()), "", "", encodeString(selectedType), encodeString(notes.getText().toString()), isFiscalCodeModified, 0);

        // The chronometer starts only on a successful insert. On failure an error dialog is shown,
        // but the caller still switches the buttons.
        if (result) {
            startChronometer();
            elapsedMillis = SystemClock.elapsedRealtime() - mChronometer.getBase();
        } else {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
            aBuilder.setTitle("Errore");
            aBuilder.setMessage("Si è verificato un errore durante l'inserimento dell'attività. Si prega di riprovare.");
            aBuilder.setNegativeButton("Chiudi", null);
            aBuilder.create().show();
        }
    }

    private void requestCameraPermission() {
        Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");
        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        // For example if the user has previously denied the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            Log.i("", "Displaying camera permission rationale to provide additional context.");
            // LENGTH_INDEFINITE keeps the prompt visible until the action is tapped or it is
            // dismissed.
            Snackbar.make(coordinatorLayout, "Autorizzare ViviApp ad accedere alla Camera?",
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the activity, so the permission result goes to the activity's
                    // callback, under request code 0.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, WRITE_EXTERNAL_STORAGE);
                }
            }).show();
        } else {
            // Camera permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, WRITE_EXTERNAL_STORAGE);
        }
    }

    private void requestExternalStoragePermission() {
        Log.i("", "WRITE_EXTERNAL_STORAGE permission has NOT been granted. Requesting permission.");
        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        // For example if the user has previously denied the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i("", "Displaying camera permission rationale to provide additional context.");
            Snackbar.make(coordinatorLayout, "Autorizzare ViviApp ad accedere allo Storage?",
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
                }
            }).show();
        } else {
            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Produces single-line Base64 of the UTF-8 bytes, so the stored value has no line breaks. For
     * example, "Roma" is stored as "Um9tYQ==".
     */
    private String encodeString(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Inverse of encodeString: decodes Base64 to bytes, then reads them as UTF-8. For example,
     * "Um9tYQ==" becomes "Roma".
     */
    private String decodeString(String text) {
        byte[] dataDec;
        try {
            dataDec = Base64.decode(text, Base64.NO_WRAP);
            return new String(dataDec, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    private String encodeImage(Bitmap bitmap) throws IOException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 0 asks for the strongest JPEG compression, trading image quality for the
            // smallest stored string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 0, baos);
            Log.d("Image Size", "" + baos.size());
            // Base64.DEFAULT inserts line breaks about every 76 characters, unlike the NO_WRAP
            // text fields.
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            // On any compression or encoding failure the message is logged and an empty string is
            // returned, and that empty string is what gets passed to insertImage.
            Log.e("it.valremex.vivisol", e.getMessage());
            return "";
        }
    }
}
