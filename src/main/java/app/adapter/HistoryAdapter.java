/*
 * Shows saved scan results as RecyclerView rows, built from four parallel string lists that share
 * one index per row: contents, titles, dates and starred flags. The lists are stored by reference,
 * not copied, so a caller that edits them must also notify the adapter, and every list must have
 * at least as many entries as contents. onBindViewHolder parses each content string with
 * ResultActions to choose a type icon and a fallback title. Row taps, long presses and the edit,
 * delete and star buttons pass the row's adapter position to an optional ActionListener, and do
 * nothing until one is set.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.actions.PositionedString;
import app.actions.ResultActions;
import app.result.type.ResultType;

import com.galtator.barcodescanner.pro.R;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    /**
     * Stays null until setActionListener is called, so every click handler checks it first.
     */
    private ActionListener listener;
    private ArrayList<String> contents;
    private ArrayList<String> titles;
    private ArrayList<String> dates;
    /**
     * Flags stored as strings; Boolean.parseBoolean gives true only for "true" in any letter case,
     * so "1", "yes" or null all count as not starred.
     */
    private ArrayList<String> starred;
    private Activity activity;

    /**
     * Read in the view holder constructor, so it applies to every row this adapter creates.
     */
    private boolean editable;

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView resultText;
        private TextView dateText;
        private ImageButton deleteButton;
        private ImageButton editButton;
        private ImageButton starButton;
        private ImageView actionIcon;
        private LinearLayout itemLayout;

        /**
         * Finds the child views and attaches the listeners once per holder. Each handler calls
         * getAdapterPosition when the tap happens, so a recycled holder reports the row it
         * currently shows rather than the row it was created for.
         */
        public HistoryViewHolder(View itemView, int viewType) {
            super(itemView);
            resultText = itemView.findViewById(R.id.result);
            dateText = itemView.findViewById(R.id.date);
            deleteButton = itemView.findViewById(R.id.deleteButton);
            editButton = itemView.findViewById(R.id.editButton);
            starButton = itemView.findViewById(R.id.starButton);
            actionIcon = itemView.findViewById(R.id.actionIcon);
            itemLayout = itemView.findViewById(R.id.item_history_layout);

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDeleteClick(getAdapterPosition());
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the text shown in the row, which is the title or the parsed
                        // display text, not the raw stored content.
                        listener.onEditClick(resultText.getText().toString(), getAdapterPosition());
                    }
                }
            });

            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the flag from the starred list when tapped and passes the state
                        // before the toggle; the listener decides the new state and must rebind
                        // the row for the icon to change.
                        boolean isStarred = Boolean.parseBoolean(starred.get(getAdapterPosition()));
                        listener.onStarToggled(getAdapterPosition(), isStarred);
                    }
                }
            });

            itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onItemLongClick(getAdapterPosition());
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

            // Edit and delete are hidden in read-only mode; row taps, long presses and the star
            // button still work.
            if (!editable) {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    public HistoryAdapter(Context context, Activity activity, ArrayList<String> results, ArrayList<String> titles, ArrayList<String> dates, ArrayList<String> starred, boolean editable) {
        this.activity = activity;
        this.contents = results;
        this.titles = titles;
        this.dates = dates;
        this.starred = starred;
        this.editable = editable;
    }

    @Override
    public int getItemCount() {
        // The row count comes from contents alone; the other lists are indexed with the same
        // positions.
        return contents.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Log.d("ARRRR", contents.toString());
        Log.d("ARRRR", dates.toString());
        Log.d("ARRRR_title", titles.toString());
        Log.d("ARRRR_title", String.valueOf(titles.size()));
        String title = titles.get(position);
        String result = contents.get(position);
        String date = dates.get(position);
        boolean isStarred = Boolean.parseBoolean(starred.get(position));

        // The returned index is compared with ResultType TYPE_ codes below, and its text serves as
        // the display label.
        PositionedString ps = ResultActions.parseResultForDisplay(result, activity);
        String buttonTitle = ps.getText();
        // Items saved without a title show the parsed result text instead
        if (title == null || title.equals("empty")) {
            title = buttonTitle;
        }

        // Every branch sets an icon, so a recycled row never keeps the previous row's icon. For
        // example, index 6 (TYPE_BARCODE) and index 12 (TYPE_ISBN) both get the barcode icon,
        // while plain text and any unlisted index get the plain-text icon.
        if (ps.getIndex() != ResultType.TYPE_PLAIN_TEXT) {
            if (ps.getIndex() == ResultType.TYPE_WEB) {
                holder.actionIcon.setImageResource(R.drawable.ic_web);
            } else if (ps.getIndex() == ResultType.TYPE_VIDEO) {
                holder.actionIcon.setImageResource(R.drawable.ic_video);
            } else if (ps.getIndex() == ResultType.TYPE_CALL) {
                holder.actionIcon.setImageResource(R.drawable.ic_call);
            } else if (ps.getIndex() == ResultType.TYPE_EMAIL) {
                holder.actionIcon.setImageResource(R.drawable.ic_email);
            } else if (ps.getIndex() == ResultType.TYPE_BARCODE || ps.getIndex() == ResultType.TYPE_ISBN) {
                holder.actionIcon.setImageResource(R.drawable.ic_barcode);
            } else if (ps.getIndex() == ResultType.TYPE_WIFI) {
                holder.actionIcon.setImageResource(R.drawable.ic_wifi);
            } else if (ps.getIndex() == ResultType.TYPE_SMS) {
                holder.actionIcon.setImageResource(R.drawable.ic_sms);
            } else if (ps.getIndex() == ResultType.TYPE_VCARD) {
                holder.actionIcon.setImageResource(R.drawable.ic_vcard);
            } else if (ps.getIndex() == ResultType.TYPE_LOCATION) {
                holder.actionIcon.setImageResource(R.drawable.ic_location);
            } else if (ps.getIndex() == ResultType.TYPE_EVENT) {
                holder.actionIcon.setImageResource(R.drawable.ic_event);
            } else {
                holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
            }
        } else {
            holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
        }
        // Converted with ResultActions.toSpanned rather than set as plain text.
        holder.resultText.setText(ResultActions.toSpanned(title));
        holder.dateText.setText(date);
        // Set on every bind for the same recycling reason as the type icon.
        holder.starButton.setImageResource(isStarred ? R.drawable.ic_star_on : R.drawable.ic_star_off);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(view, viewType);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Every position passed to these callbacks comes from getAdapterPosition at the moment of the
     * tap.
     */
    public interface ActionListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onDeleteClick(int position);
        void onEditClick(String result, int position);
        void onStarToggled(int position, boolean currentStarState);
    }
}
