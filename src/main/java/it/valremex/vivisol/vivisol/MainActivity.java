/*
 * Keeps one content area and swaps screens in it. The main menu (ActionFragment, tag
 * "ActionFragment") goes there on a fresh start and whenever Back is pressed on any other screen.
 * Results of started activities arrive here first. A barcode scan result is passed to the fragment
 * tagged "NewActivityFragment", and any other result goes to the default handling.
 */
package it.valremex.vivisol.vivisol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.valremex.vivisol.vivisol.fragment.ActionFragment;
import it.valremex.vivisol.vivisol.fragment.NewActivityFragment;

/**
 * The app's start: hosts every screen in contentFragment, the main menu first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after a restore the fragment manager already puts back the screen
        // that was shown, and replacing it would drop that screen.
        if (savedInstanceState == null) {
            GoHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner answers the activity, which hands the fiscal code to the new-activity form.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null result means this is not a scan answer, so the base class still gets to dispatch
        // it.
        if (result == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("NewActivityFragment");
        // A cancelled scan has no contents, and the form may not be showing; both cases are
        // ignored.
        if (result.getContents() != null && fragment != null) {
            ((NewActivityFragment) fragment).startNewActivity(result.getContents());
        }
    }

    @Override
    public void onBackPressed() {
        Fragment home = getSupportFragmentManager().findFragmentByTag("ActionFragment");
        // The usual back handling runs only from the visible menu; from any other screen Back
        // returns to the menu.
        if (home != null && home.isVisible()) {
            super.onBackPressed();
        } else {
            GoHome();
        }
    }

    /**
     * Nothing is added to the back stack, so onBackPressed, not the stack, is what brings screens
     * back to the menu.
     */
    public void GoHome() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFragment, ActionFragment.newInstance(), "ActionFragment")
                .commit();
    }
}
