/*
 * Lists all stored activities in a vertical RecyclerView, and the adapter reports row taps back to
 * this fragment through GetRecyclerIndexRow. A tap opens DetailActivityFragment with the reported
 * value as the activity id. A long press asks for confirmation, deletes the activity's images and
 * then the activity, and rebuilds the list by replacing this fragment with a new instance.
 */
package it.valremex.vivisol.vivisol.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.SQLite.DBHelper;
import it.valremex.vivisol.vivisol.adapter.ListActivitiesAdapter;
import it.valremex.vivisol.vivisol.interfaces.GetRecyclerIndexRow;

public class ListActivityFragment extends Fragment implements GetRecyclerIndexRow{

    DBHelper vivisolDB;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    ListActivitiesAdapter listActivitiesAdapter;

    View.OnLongClickListener onLongClickListener;

    public ListActivityFragment() {
        // Required empty public constructor
    }

    public static ListActivityFragment newInstance() {
        ListActivityFragment fragment = new ListActivityFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_activity, container, false);
        vivisolDB = new DBHelper(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.rvListActivities);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The rows are read once when the view is built; later changes show only after the
        // fragment is replaced, as Reload does.
        listActivitiesAdapter = new ListActivitiesAdapter(vivisolDB.getAllActivities(), getActivity(), this);
        recyclerView.setAdapter(listActivitiesAdapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void indexRow(int index) {
        // The value the adapter reports is passed on unchanged as the detail screen's activity id.
        GoDetail(index);
    }

    @Override
    public void indexRowOnLongClick(int index, final int id) {
        // An index of -1 is ignored; deletion uses the separate id argument, not the index.
        if (index != -1) {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
            aBuilder.setTitle("Messaggio");
            aBuilder.setMessage("Eliminare l'attività selezionata?");
            aBuilder.setNegativeButton("Annulla", null);
            aBuilder.setPositiveButton("Elimina", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same order as the detail screen's delete: images first, then the activity
                    // row.
                    vivisolDB.deleteImages(id);
                    vivisolDB.deleteActivity(id);
                    dialog.dismiss();
                    Reload();
                }
            });
            AlertDialog newDialog = aBuilder.create();
            newDialog.show();
        }
    }

    /**
     * Refreshes by swapping in a new instance, whose onCreateView queries getAllActivities again.
     * It uses the same tag and adds no back stack entry.
     */
    public void Reload() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.contentFragment, newInstance(), "ListActivityFragment").commit();
    }

    public void GoDetail(int id) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.contentFragment, DetailActivityFragment.newInstance(id), "DetailActivityFragment").commit();
    }
}
