/*
 * Drives surname suggestions for an auto-complete field. The full list of earlier visits is kept
 * aside, and the adapter's own list starts empty; each filter pass fills it with the matching
 * visits. Both the shown rows and the text put into the field come from getSurname, so matches are
 * shown and chosen by surname.
 */
package it.valremex.vivisol.vivisol.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.object.Activity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggests earlier patients whose surname starts with the typed text, case ignored; the chosen
 * one puts its surname in the field.
 */
public class PatientsSearchAdapter extends ArrayAdapter<Activity> {

    ArrayList<Activity> patients;

    public PatientsSearchAdapter(Context context, int resource, ArrayList<Activity> patients) {
        // Starts empty so nothing is suggested before the first filter pass; patients remains the
        // source for every pass.
        super(context, resource, new ArrayList<Activity>());
        this.patients = patients;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getSurname());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Activity> found = new ArrayList<>();
                // A null constraint yields no suggestions at all.
                if (constraint != null) {
                    // Both sides are lower-cased in the default locale, so a typed "ro" matches
                    // "Rossi".
                    String prefix = constraint.toString().toLowerCase(Locale.getDefault());
                    for (Activity a : patients) {
                        // Each visit is checked on its own, so a patient with several visits is
                        // suggested once per visit.
                        if (a.getSurname().toLowerCase(Locale.getDefault()).startsWith(prefix)) {
                            found.add(a);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering has run on a worker thread; the old
                // suggestions are replaced, not merged.
                clear();
                addAll((ArrayList<Activity>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // On selection this puts the surname in the field rather than the object's
                // toString.
                return ((Activity) resultValue).getSurname();
            }
        };
    }
}
