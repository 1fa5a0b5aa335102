/*
 * Shows the given type names as a multiple-choice list titled "Tipologia". On Conferma it collects
 * the checked names in list order, hands them to the delegate and closes. If the dialog is closed
 * any other way, nothing is reported.
 */
package it.valremex.vivisol.vivisol.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.interfaces.NewActivityDelegates;

import java.util.ArrayList;

/**
 * A list of types where several can be checked; Conferma hands the checked ones to the delegate.
 */
public class DialogList extends Dialog {

    public DialogList(Context context, final ArrayAdapter<String> adapter, final NewActivityDelegates delegates) {
        super(context);
        setTitle("Tipologia");
        setContentView(R.layout.dialog_list);
        final ListView lvItems = (ListView) findViewById(R.id.lvItems);
        // Multiple-choice mode makes getCheckedItemPositions keep each row's checked state.
        lvItems.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvItems.setAdapter(adapter);
        findViewById(R.id.btConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList<>();
                SparseBooleanArray checked = lvItems.getCheckedItemPositions();
                // Walks the adapter, so names come out in list order whatever order they were
                // tapped in. Positions never touched read false; for example, checking rows 0 and
                // 2 gives those two names.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (checked.get(i)) {
                        items.add(adapter.getItem(i));
                    }
                }
                delegates.setItemList(items);
                dismiss();
            }
        });
    }
}
