/*
 * Fills one text view with the app name, a line break, and "Versione" followed by the versionName
 * the package manager reports for this package.
 */
package it.valremex.vivisol.vivisol.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.R;

/**
 * Shows the app's version, as the package info gives it.
 */
public class InfoFragment extends Fragment {

    /**
     * Fragments are recreated through this no-argument constructor, so it must stay public.
     */
    public InfoFragment() {
        // Required empty public constructor
    }

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        TextView tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        // If the package lookup fails, the text view keeps the text from its layout.
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            tvVersion.setText(getResources().getString(R.string.app_name) + "\nVersione " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }
}
