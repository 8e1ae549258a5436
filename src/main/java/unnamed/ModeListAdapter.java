package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list of rows to choose from (auto-response modes, sounds and repeat counts), with section headers and
 * action rows between them. Each row gives its own layout and binds its own view; the screen that owns
 * the rows (their listener) sets their checked state and handles their clicks.
 */
public class ModeListAdapter extends RecyclerView.Adapter<ModeListAdapter.RowViewHolder> {

    /**
     * A row of the list.
     */
    public interface ModeRow {

        /**
         * The screen that owns the rows: it keeps which row is checked and acts on clicks.
         */
        interface ModeRowListener {
            /**
             * A selectable row was clicked.
             */
            void onItemClicked(ModeRow row);

            /**
             * The row is about to be shown: set its checked state.
             */
            void refreshItemState(ModeRow row);

            /**
             * An action row (not a choice) was clicked.
             */
            void onSettingsItemClicked(ModeRow row);
        }

        void setListener(ModeRowListener listener);

        int getLayoutResource();

        void bindView(View view);

        /**
         * Asks the listener for the row's current state.
         */
        void refreshState();

        /**
         * Tells the listener that the row was clicked.
         */
        void onClick();
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        RowViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final List<ModeRow> rows;

    /**
     * @param rows The rows; the adapter shows this list as the screen fills and changes it.
     */
    public ModeListAdapter(Context context, List<ModeRow> rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    /**
     * Updates the state of every row and redraws the list.
     */
    public void refresh() {
        for (ModeRow row : rows) {
            row.refreshState();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // each row kind has its own layout
        return rows.get(position).getLayoutResource();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(inflater.inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        final ModeRow row = rows.get(position);
        row.refreshState();
        row.bindView(holder.itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                row.onClick();
            }
        });
    }
}
