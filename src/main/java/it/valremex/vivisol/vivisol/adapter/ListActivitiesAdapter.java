/*
 * Lists stored visits by start date, type and duration. The type is kept in Base64 and decoded to
 * UTF-8 text for display, while date and duration are shown as stored. A tap reports the
 * activity's database id rather than its position. A long press reports both, so the listener can
 * delete by id and update the list by position.
 */
package it.valremex.vivisol.vivisol.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.valremex.vivisol.vivisol.R;
import it.valremex.vivisol.vivisol.interfaces.GetRecyclerIndexRow;
import it.valremex.vivisol.vivisol.object.Activity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The stored activities; a tap reports the activity id, a long press its position and id.
 */
public class ListActivitiesAdapter extends RecyclerView.Adapter<ListActivitiesAdapter.ViewHolder> {

    /**
     * Shared with the caller and not copied, so removals must be made in this list and then
     * notified.
     */
    ArrayList<Activity> activities;
    Context context;
    GetRecyclerIndexRow listener;

    public ListActivitiesAdapter(ArrayList<Activity> activities, Context context, GetRecyclerIndexRow listener) {
        this.activities = activities;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_list_activity, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Activity activity = activities.get(position);
        holder.tvStartDate.setText(activity.getStartDate());
        // Example: a type stored as the Base64 of "Igiene" is shown as Igiene.
        holder.tvType.setText(decodeString(activity.getType()));
        holder.tvDuration.setText(activity.getDuration());
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    /**
     * Decodes with NO_WRAP, the same flag the tests encode with. str itself is returned only from
     * the UnsupportedEncodingException branch, and Java requires every platform to support UTF-8.
     */
    private String decodeString(String str) {
        try {
            return new String(Base64.decode(str, Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvStartDate, tvType, tvDuration;

        public ViewHolder(View itemView) {
            super(itemView);
            tvStartDate = (TextView) itemView.findViewById(R.id.tvStartDate);
            tvType = (TextView) itemView.findViewById(R.id.tvType);
            tvDuration = (TextView) itemView.findViewById(R.id.tvDuration);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the activity's row id, so the detail screen opens the right visit
                    // whatever the list order.
                    listener.indexRow(activities.get(getAdapterPosition()).getId());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Read once, so the index and the id below refer to the same row.
                    int position = getAdapterPosition();
                    listener.indexRowOnLongClick(position, activities.get(position).getId());
                    // Returning true consumes the press, so no click follows it.
                    return true;
                }
            });
        }
    }
}
