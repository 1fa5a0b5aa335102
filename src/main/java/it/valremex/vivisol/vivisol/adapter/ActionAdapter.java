/*
 * Shows the menu rows as coloured text cells and reports a tapped row's adapter position to the
 * listener, which decides what each position opens. The adapter reads its rows but never changes
 * them.
 */
package it.valremex.vivisol.vivisol.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.interfaces.GetRecyclerIndexRow;
import it.valremex.vivisol.vivisol.row.RowAction;

import java.util.ArrayList;

/**
 * The rows of the main menu; a tap reports the row's position.
 */
public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    /**
     * The caller's list is kept as given; if the caller changes it, a notify call is needed before
     * the view follows.
     */
    ArrayList<RowAction> rows;
    Context context;
    GetRecyclerIndexRow listener;

    public ActionAdapter(ArrayList<RowAction> rows, Context context, GetRecyclerIndexRow listener) {
        this.rows = rows;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_action, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RowAction row = rows.get(position);
        holder.tvAction.setText(row.getText());
        holder.tvAction.setBackgroundColor(row.getColour());
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAction;

        public ViewHolder(View itemView) {
            super(itemView);
            tvAction = (TextView) itemView.findViewById(R.id.tvAction);
            // Each holder sets one listener when it is created; the position is read at tap time,
            // so it follows rows that have moved.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reflects the current layout; it is passed on as it is.
                    listener.indexRow(getAdapterPosition());
                }
            });
        }
    }
}
