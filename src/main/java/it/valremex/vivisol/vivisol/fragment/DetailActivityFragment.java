/*
 * Shows one stored activity, looked up by the id given to newInstance, and lets the user edit its
 * duration and notes, attach camera photos, or delete it. onCreateView reads the record through
 * DBHelper and fills the fields, Base64-decoding most text and masking personal fields with
 * asterisks. It also wires the buttons; a synced record keeps only the delete action. A photo from
 * the camera intent is written to a fixed file on external storage and read back in
 * onActivityResult. It is then JPEG-compressed, Base64-encoded and stored by Reload, which
 * refreshes the photo count. Deleting returns to ListActivityFragment through GoListActivity.
 */
package it.valremex.vivisol.vivisol.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.SQLite.DBHelper;
import it.valremex.vivisol.vivisol.object.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DetailActivityFragment extends Fragment {

    /**
     * Created in onCreateView and used by the button handlers and by Reload.
     */
    DBHelper vivisolDB;

    /**
     * Request code for the storage permission prompt. CAMERA_REQUEST is used both for the camera
     * permission prompt and for the camera intent, so onActivityResult tells them apart only by
     * this code.
     */
    private static final int WRITE_EXTERNAL_STORAGE = 0;
    private static final int CAMERA_REQUEST = 1888;

    /**
     * Read from the fragment's arguments, which the system keeps when it restores the screen.
     */
    private int id;

    EditText name;
    EditText city;
    EditText surname;
    EditText tvType;
    EditText tvCF;
    EditText notes;
    EditText etMinute;
    EditText etSecond;
    Button btSave1;
    Button btDelete1;
    Button btGetPhoto1;
    TextView tvNamberPhoto;
    CoordinatorLayout coordinatorLayout;
    View view;

    /**
     * Pieces of the stored duration after splitting on ':', read only inside onCreateView.
     */
    String[] separated;

    public DetailActivityFragment() {
        // Required empty public constructor
    }




    /**
     * The id goes into the fragment arguments, so it outlives the app's process.
     */
    public static DetailActivityFragment newInstance(int idActivity) {
        DetailActivityFragment fragment = new DetailActivityFragment();
        Bundle args = new Bundle();
        args.putInt("id", idActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is set only by newInstance; built with the bare constructor alone, the
        // arguments are null and this line throws.
        id = getArguments().getInt("id");
        setHasOptionsMenu(false);
        // The retained instance keeps id and vivisolDB across configuration changes, while
        // onCreateView runs again for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_detail_activity, container, false);
        tvCF = (EditText)view.findViewById(R.id.tvCF);
        name = (EditText)view.findViewById(R.id.tvName);
        surname = (EditText)view.findViewById(R.id.tvSurname);
        city = (EditText)view.findViewById(R.id.tvCity);
        tvNamberPhoto = (TextView)view.findViewById(R.id.tvNamberPhoto);
        tvType = (EditText)view.findViewById(R.id.tvType);
        etMinute = (EditText)view.findViewById(R.id.etMinute);
        etSecond = (EditText)view.findViewById(R.id.etSecond);
        notes = (EditText)view.findViewById(R.id.txtNotes);
        btSave1 = (Button)view.findViewById(R.id.btSave1);
        btDelete1 = (Button)view.findViewById(R.id.btDelete1);
        btGetPhoto1 = (Button)view.findViewById(R.id.btGetPhoto1);
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinatorLayoutDetail);

        // get db
        vivisolDB = new DBHelper(getActivity());

        // get activity from id
        final Activity ac = vivisolDB.getActivity(id);
        // Duration is stored as "minutes:seconds", or as "hours:minutes:seconds" past an hour;
        // "3:45" fills 3 and 45, "1:03:45" fills 63 and 45, any other value leaves both empty.
        separated = ac.getDuration().split(":");
        if(separated.length == 2) {
            etMinute.setText(separated[0]);
            etSecond.setText(separated[1]);
        } else if(separated.length == 3) {
            etMinute.setText(String.valueOf(Integer.parseInt(separated[0]) * 60 + Integer.parseInt(separated[1])));
            etSecond.setText(separated[2]);
        }
        tvType.setText(decodeString(ac.getType()));
        // Surname is masked without going through decodeString, unlike name, city and fiscal code.
        // Those three are decoded first, then masked after 3, 3 and 6 characters.
        surname.setText(asteriskify(ac.getSurname(), 3));
        name.setText(asteriskify(decodeString(ac.getName()),3));
        city.setText(asteriskify(decodeString(ac.getCity()),3));
        tvCF.setText(asteriskify(decodeString(ac.getFiscalCode()),6));
        notes.setText(decodeString(ac.getNotes()));
        // Stored photo count followed by a localized label; Reload rebuilds the same text after
        // each insert.
        tvNamberPhoto.setText(vivisolDB.getImageNumber(id) + " " + getActivity().getResources().getString(R.string.str_getImage));


        btDelete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                aBuilder.setTitle("Messaggio");
                aBuilder.setMessage("Eliminare l'attività selezionata?");
                aBuilder.setNegativeButton("Annulla", null);
                aBuilder.setPositiveButton("Elimina", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Images go before the activity row, then the screen is replaced by a
                        // freshly built list.
                        vivisolDB.deleteImages(id);
                        vivisolDB.deleteActivity(id);
                        GoListActivity();
                    }
                });
                AlertDialog newDialog = aBuilder.create();
                newDialog.show();

            }
        });

        // A record with isSync 1 is read-only. Save and photo buttons are hidden and get no
        // listeners, and notes can't be edited, but delete still works.
        if (ac.getIsSync() == 1) {
            btSave1.setVisibility(View.INVISIBLE);
            btGetPhoto1.setVisibility(View.INVISIBLE);
            notes.setEnabled(false);
        } else {
            btSave1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two fields are joined as "minutes:seconds" with no range check, so 63
                    // and 45 are saved as "63:45". Notes are Base64-encoded so that decodeString
                    // can read them back on the next load.
                    vivisolDB.updateDurationActivity(id, (etMinute.getText().toString() + ":" + etSecond.getText().toString()), encodeString(notes.getText().toString()));
                    Toast.makeText(getActivity(), "Attività modificata con successo.", Toast.LENGTH_SHORT).show();
                }
            });

            btGetPhoto1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An activity holds at most 4 images; capture is offered only while the stored
                    // count is below 4. Each tap makes at most one permission request, camera
                    // first, and the camera starts only on a tap where both permissions are
                    // already granted.
                    if (vivisolDB.getImageNumber(ac.getId()) < 4) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestCameraPermission();
                        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestExternalStoragePermission();
                        } else {
                            Log.i("", "CAMERA end WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying camera preview.");
                            // The camera app writes to the fixed path ImagesFolder/data.png, which
                            // onActivityResult reads back. mkdirs creates the folder on first use
                            // and just returns false when it already exists.
                            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/ImagesFolder/");
                            folder.mkdirs();
                            // Salva l'immagine nella directory dedicata.
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri uriSavedImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory().toString() + "/ImagesFolder/data.png"));
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
                            startActivityForResult(cameraIntent, CAMERA_REQUEST);
                        }
                    } else {
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                        aBuilder.setTitle("Messaggio");
                        aBuilder.setMessage("E' stato raggiunto il numero massimo di immagini associabili all'attività.");
                        aBuilder.setNegativeButton("Chiudi", null);
                        AlertDialog newDialog = aBuilder.create();
                        newDialog.show();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture with this request code is handled; a cancelled capture leaves
        // the file untouched.
        if (requestCode == CAMERA_REQUEST && resultCode == android.app.Activity.RESULT_OK) {
            File f = new File(Environment.getExternalStorageDirectory().toString() + "/ImagesFolder/data.png");
            Bitmap photo = BitmapFactory.decodeFile(f.getAbsolutePath());
            // The shared file is removed right after decoding, since the bitmap is already in
            // memory, so each capture reuses the same path.
            f.delete();
            try {
                // A picture that can't be read is not stored.
                if (photo != null)
                    Reload(encodeTobase64(photo));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Recompresses as JPEG at quality 60 and Base64-encodes with DEFAULT flags, which insert line
     * breaks. Exceptions inside are caught and leave the empty string, so the declared IOException
     * never comes from this body.
     */
    public static String encodeTobase64(Bitmap image) throws IOException {
        String imageEncoded = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] imageBytes = baos.toByteArray();
            imageEncoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("it.valremex.vivisol", e.getMessage());
        }
        // Bitmap convertita in stringa Base64
        return imageEncoded;
    }

    /**
     * Saves the encoded picture under this activity's id, then refreshes the count label. Called
     * from onActivityResult on the UI thread, where runOnUiThread runs the update at once.
     */
    public void Reload(String encode) {
        vivisolDB.insertImage(id, encode);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvNamberPhoto.setText(vivisolDB.getImageNumber(id) + " " + getActivity().getResources().getString(R.string.str_getImage));
            }
        });
    }

    public void GoListActivity() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // replace without addToBackStack, so Back does not return to this detail screen.
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.contentFragment, ListActivityFragment.newInstance(), "ListActivityFragment").commit();
    }

    private void requestCameraPermission() {
        Log.i("", "CAMERA permission has NOT been granted. Requesting permission.");

        // When the user has already declined once, a Snackbar asks first and only its OK action
        // shows the system prompt; otherwise the prompt appears straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            Log.i("", "Displaying camera permission rationale to provide additional context.");
            Snackbar.make(coordinatorLayout, "Autorizzare ViviApp ad accedere alla Camera?",
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    private void requestExternalStoragePermission() {
        Log.i("", "WRITE_EXTERNAL_STORAGE permission has NOT been granted. Requesting permission.");

        // Same pattern as requestCameraPermission, with the storage permission and its own request
        // code.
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
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * UTF-8 bytes to single-line Base64 (NO_WRAP), so "ok" becomes "b2s=". The raw string is
     * returned only if UTF-8 is unsupported.
     */
    private String encodeString(String str) {
        try {
            byte[] data = str.getBytes("UTF-8");
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Inverse of encodeString, turning "b2s=" back into "ok". Every field passed here must be
     * stored Base64-encoded, because Base64.decode rejects other text with an
     * IllegalArgumentException that is not caught here.
     */
    private String decodeString(String str) {
        byte[] data = Base64.decode(str, Base64.NO_WRAP);
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Keeps the first strLength characters and replaces each remaining one with '*', so the length
     * is kept: "abcdefgh" with 3 gives "abc*****". A string no longer than strLength comes back
     * unchanged.
     */
    private String asteriskify(String str, int strLength) {
        if (str.length() > strLength) {
            String unhaltered = str.substring(0, strLength);
            String replaceWith = "";
            for (int i = 0; i < str.length() - strLength; i++) {
                replaceWith += "*";
            }
            return unhaltered + replaceWith;
        }
        return str;
    }
}
