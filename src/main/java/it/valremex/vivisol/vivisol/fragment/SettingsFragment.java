/*
 * Edits the device user's credentials kept in the database. On opening, each stored record's
 * fields are copied into the form in turn, so if there are several records the last one wins. Save
 * needs name, surname, email and imei to be non-empty. It then deletes every stored record and
 * inserts one from the form, storing the role spinner's position as the role.
 */
package it.valremex.vivisol.vivisol.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.SQLite.DBHelper;
import it.valremex.vivisol.vivisol.object.Credentials;

/**
 * The device user's credentials; the role's position is the idRole that picks the type list.
 */
public class SettingsFragment extends Fragment {

    DBHelper vivisolDB;
    EditText name, surname, email, imei;
    Spinner role;
    Button btSave;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        name = (EditText) view.findViewById(R.id.etName);
        surname = (EditText) view.findViewById(R.id.etSurname);
        email = (EditText) view.findViewById(R.id.etEmail);
        role = (Spinner) view.findViewById(R.id.spRole);
        imei = (EditText) view.findViewById(R.id.etImei);
        btSave = (Button) view.findViewById(R.id.btSaveSettings);

        vivisolDB = new DBHelper(getActivity());
        // Role is stored as text holding the spinner position that Save wrote; it is parsed back
        // to select that row.
        for (Credentials c : vivisolDB.getCredentials()) {
            name.setText(c.getName());
            surname.setText(c.getSurname());
            email.setText(c.getEmail());
            role.setSelection(Integer.parseInt(c.getRole()));
            imei.setText(c.getImei());
        }

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked; spaces or any email text pass.
                if (name.getText().toString().equals("") || surname.getText().toString().equals("") ||
                        email.getText().toString().equals("") || imei.getText().toString().equals("")) {
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                    aBuilder.setTitle("Messaggio");
                    aBuilder.setMessage("Si prega di compilare tutti i campi prima di salvare.");
                    aBuilder.setNegativeButton("Chiudi", null);
                    aBuilder.create().show();
                } else {
                    // Deleting first and then inserting leaves exactly one credentials record
                    // after each save.
                    for (Credentials c : vivisolDB.getCredentials()) {
                        vivisolDB.deleteCredentials(c.getId());
                    }
                    vivisolDB.insertCredentials(name.getText().toString(), surname.getText().toString(),
                            email.getText().toString(), role.getSelectedItemPosition(), imei.getText().toString());
                    Toast.makeText(getActivity(), "Impostazioni salvate con successo.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }
}
