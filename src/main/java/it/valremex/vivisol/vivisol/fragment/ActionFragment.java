/*
 * Shows a vertical list of four coloured action rows and turns a tap on a row, by its position,
 * into navigation to another screen or a data upload. When the view is created it purges old
 * activities and their images from the local database. The upload first checks the active network
 * and the number of stored activities, then asks for confirmation, with an extra warning on mobile
 * data. ExecuteSync then posts all local data as JSON to the server in the background behind a
 * spinner, and local records are cleaned up only after a 200 reply and the user's acknowledgement.
 * The helpers and the spinner used by the upload are created in onCreateView, so that method must
 * have run before any sync starts.
 */
package it.valremex.vivisol.vivisol.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.SQLite.DBHelper;
import it.valremex.vivisol.vivisol.adapter.ActionAdapter;
import it.valremex.vivisol.vivisol.interfaces.GetRecyclerIndexRow;
import it.valremex.vivisol.vivisol.row.RowAction;
import it.valremex.vivisol.vivisol.util.JsonUtil;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Registers itself with the adapter as the GetRecyclerIndexRow callback, so row taps on the list
 * come back to indexRow.
 */
public class ActionFragment extends Fragment implements GetRecyclerIndexRow {

    /**
     * Holds the settings entry found in onCreateOptionsMenu.
     */
    MenuItem item;
    RecyclerView recyclerView;
    ActionAdapter adapter;
    LinearLayoutManager linearLayoutManager;
    /**
     * Row order here fixes the meaning of the index received in indexRow.
     */
    ArrayList<RowAction> arr;
    DBHelper dbHelper;
    JsonUtil jsonUtil;
    /**
     * One spinner shared by ExecuteSync: shown in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progress;
    /**
     * Endpoint handed to ExecuteSync as its only parameter and read there as input[0].
     */
    String path = "http://sync-server.example/api/head";

    public ActionFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments, so the fragment needs no Bundle to work.
     */
    public static ActionFragment newInstance() {
        ActionFragment fragment = new ActionFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, while onCreateView still rebuilds the
        // list, spinner and helpers each time a view is made.
        setRetainInstance(true);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_action, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.rvAction);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Not cancelable, so the user cannot dismiss it while the upload runs; only onPostExecute
        // closes it.
        progress = new ProgressDialog(getActivity());
        progress.setMessage("Sincronizzazione in corso...");
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);

        dbHelper = new DBHelper(getActivity());
        jsonUtil = new JsonUtil();

        // Index mapping used by indexRow: 0 new activity, 1 activity list, 2 sync, 3 info.
        arr = new ArrayList<RowAction>();
        arr.add(new RowAction(getResources().getString(R.string.new_activity), ContextCompat.getColor(getActivity(), R.color.green1)));
        arr.add(new RowAction(getResources().getString(R.string.list_activity), ContextCompat.getColor(getActivity(), R.color.green2)));
        arr.add(new RowAction(getResources().getString(R.string.sync), ContextCompat.getColor(getActivity(), R.color.green3)));
        arr.add(new RowAction(getResources().getString(R.string.info), ContextCompat.getColor(getActivity(), R.color.green4)));

        adapter = new ActionAdapter(arr, getActivity(), this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Elimina le attività vecchie e le relative immagini
        ArrayList<Integer> ids = dbHelper.getOldActivities();
        // Runs every time the view is created, including when this fragment replaces another
        // again; for each old id the images are removed before the activity row, and an empty list
        // does nothing.
        for(int id : ids) {
            dbHelper.deleteImages(id);
            dbHelper.deleteActivity(id);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void indexRow(int index) {
        // Any index outside 0 to 3 is ignored.
        if(index == 0)
            this.GoNewActivity();
        else if(index == 1)
            this.GoListActivity();
        else if(index == 2)
            this.StartSyncronization();
        else if(index == 3)
            this.GoInfo();
    }

    /**
     * Long clicks have no effect on this screen.
     */
    @Override
    public void indexRowOnLongClick(int index, int id) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_main, menu);
        // The settings item is the one handled in onOptionsItemSelected.
        item = menu.findItem(R.id.action_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returning true consumes the event; other items go to the superclass.
            case R.id.action_settings:
                GoSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the content container without adding to the back stack, so Back does not return
     * here; the tag allows later lookup by name. The other Go methods follow the same pattern.
     */
    public void GoNewActivity() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.contentFragment, NewActivityFragment.newInstance(""), "NewActivityFragment")
                .commit();
    }

    public void GoListActivity() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.contentFragment, ListActivityFragment.newInstance(), "ListActivityFragment")
                .commit();
    }

    public void GoInfo() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.contentFragment, InfoFragment.newInstance(), "InfoFragment")
                .commit();
    }

    public void GoSettings() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.contentFragment, SettingsFragment.newInstance(), "SettingsFragment")
                .commit();
    }

    /**
     * Three outcomes: no active network shows a request to connect, a non-mobile network asks a
     * plain confirmation, and mobile data asks with an extra warning. With zero stored activities
     * no upload is offered, and any exception while checking shows the error dialog.
     */
    public void StartSyncronization() {
        try {
            final ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if(activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
                    //La rete è connessa e non è una rete dati 3G/4G (Wi-Fi, Ethernet, ...)
                    int count = dbHelper.getActivitiesNumber();

                    if(count > 0){
                        //Tutto ok, non è attiva una connessione dati 3G/4G
                        AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
                        aDialog.setTitle("Messaggio");
                        aDialog.setMessage("Al termine della sincronizzazione tutti i dati saranno eliminati. Si desidera continuare?");
                        aDialog.setNegativeButton("Annulla", null);
                        aDialog.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The task is created only after the user presses Continua;
                                // Annulla just closes the dialog.
                                new ActionFragment.ExecuteSync().execute(path);
                            }
                        });
                        aDialog.create().show();
                    } else {
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                        aBuilder.setTitle("Messaggio");
                        aBuilder.setMessage("Non sono presenti elementi da sincronizzare.");
                        aBuilder.setNegativeButton("Chiudi", null);
                        aBuilder.create().show();
                    }
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    //La rete è connessa ed il tipo di rete è 3G/4G
                    int count = dbHelper.getActivitiesNumber();

                    if(count > 0){
                        AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
                        aDialog.setTitle("Messaggio");
                        aDialog.setMessage("La sincronizzazione sotto rete dati 3G/4G \u00e8 sconsigliata. Al termine della sincronizzazione tutti i dati saranno eliminati. Si desidera continuare?");
                        aDialog.setNegativeButton("Annulla", null);
                        aDialog.setPositiveButton("Continua", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ExecuteSync().execute(path);
                            }
                        });
                        aDialog.create().show();
                    } else {
                        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                        aBuilder.setTitle("Messaggio");
                        aBuilder.setMessage("Non sono presenti elementi da sincronizzare.");
                        aBuilder.setNegativeButton("Chiudi", null);
                        aBuilder.create().show();
                    }
                }
            } else {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                aBuilder.setTitle("Messaggio");
                aBuilder.setMessage("Connessione ad Internet non rilevata. Si prega di connettere il dispositivo ad una rete Wi-Fi prima di continuare.");
                aBuilder.setNegativeButton("Chiudi", null);
                aBuilder.create().show();
            }
        } catch (Exception e){
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
            aBuilder.setTitle("Errore");
            aBuilder.setMessage("Si \u00e8 verificato un errore durante l'invio dei dati al server centrale. Assicurarsi di essere connessi ad una rete Wi-Fi prima di riprovare.");
            aBuilder.setNegativeButton("Chiudi",null);
            aBuilder.create().show();
        }
    }

    /**
     * Inner non-static class so it can use the enclosing fragment's progress, dbHelper and
     * jsonUtil; its parameter is the URL and its result reports success.
     */
    private class ExecuteSync extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress.show();
        }

        @Override
        protected Boolean doInBackground(String... input) {
            URL url;
            // Stays false unless a 200 reply arrives, so any exception below also reports failure.
            boolean result = false;
            HttpURLConnection conn = null;

            try {
                url = new URL(input[0]);
                // The whole local data set is serialised off the UI thread before the connection
                // opens.
                String json = jsonUtil.toJSon(dbHelper.getAllData());

                conn = (HttpURLConnection) url.openConnection();
                // A connection slower than 15 s or a read stalling over 10 s throws and ends with
                // false.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The length is the byte count, not the character count: with Android's UTF-8
                // default, a 10-character body holding one "è" is 11 bytes. The writer below also
                // uses the default charset, so the declared and written sizes match.
                conn.setFixedLengthStreamingMode(json.getBytes().length);
                conn.setRequestProperty("Content-Type", "application/json");

                conn.connect(); //Make the connection

                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                out.write(json); //Write the data to the output stream as a String
                // Closing flushes the complete fixed-length body; the response code can only be
                // read after the request is fully sent.
                out.close();

                // Only exactly 200 counts as success; 201 or 204 would report failure.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnects in every case, including after an exception.
                if(conn != null)
                    conn.disconnect();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so the spinner is closed before either result dialog appears.
            progress.dismiss();

            try {
                if(result){
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                    aBuilder.setTitle("Messaggio");
                    aBuilder.setMessage("Sincronizzazione completata con successo.");
                    // Only Chiudi closes it, so the cleanup below always runs.
                    aBuilder.setCancelable(false);
                    // Local data changes only after the user acknowledges success: images are
                    // deleted, then not-beeped activities, then updateActivitySync runs on what
                    // remains.
                    aBuilder.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dbHelper.deleteImages();
                            dbHelper.deleteNotBeepedActivities();
                            dbHelper.updateActivitySync();
                            dialog.dismiss();
                        }
                    });
                    aBuilder.create().show();
                } else {
                    // A false result covers both a non-200 reply and any exception in
                    // doInBackground, and both show this same message.
                    AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                    aBuilder.setTitle("Messaggio");
                    aBuilder.setMessage("Si \u00e8 verificato un errore durante l'invio dei dati al server centrale. Assicurarsi di essere connessi ad una rete Wi-Fi prima di riprovare.");
                    aBuilder.setNegativeButton("Chiudi", null);
                    aBuilder.create().show();
                }
            } catch (Exception e){
                // If building the dialog throws, the user still sees the same error message.
                e.printStackTrace();

                AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
                aBuilder.setTitle("Messaggio");
                aBuilder.setMessage("Si \u00e8 verificato un errore durante l'invio dei dati al server centrale. Assicurarsi di essere connessi ad una rete Wi-Fi prima di riprovare.");
                aBuilder.setNegativeButton("Chiudi", null);
                aBuilder.create().show();
            }
        }
    }
}
