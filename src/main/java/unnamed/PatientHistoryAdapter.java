package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.InboxRowView;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A patient's history: a header, then the newest conversations about the patient (as many as the history
 * shows), then a row that opens all of them when there are more. The rows are read again from the store
 * on each notifyDataSetChanged.
 */
public class PatientHistoryAdapter extends BaseAdapter {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_THREAD = 1;
    public static final int VIEW_TYPE_ALL_THREADS = 4;

    // conversations shown in the history; the rest are in the list of all of them
    private static final int MAX_THREADS = 5;

    private final Context context;
    private final LayoutInflater inflater;
    private final HCPatient patient;
    private final List<HCThread> threads = new ArrayList<>();
    private boolean hasMoreThreads;
    private AdapterView.OnItemClickListener itemClickListener;

    public PatientHistoryAdapter(Context context, HCPatient patient) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.patient = patient;
        readThreads();
    }

    private void readThreads() {
        threads.clear();
        hasMoreThreads = false;
        SessionManager store = SessionManager.getCurrent();
        if (store == null || patient == null) {
            return;
        }
        List<HCThread> all = store.getPatientThreads(patient);
        threads.addAll(all.subList(0, Math.min(MAX_THREADS, all.size())));
        hasMoreThreads = all.size() > MAX_THREADS;
    }

    /**
     * Sets the listener told when a conversation row is tapped (the rows take their own taps).
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Is loading more pages of the history pointless, because it already shows all the conversations it
     * can (the rest are reached through the "all conversations" row)?
     */
    public boolean isPagingDisabled() {
        return threads.size() >= MAX_THREADS;
    }

    @Override
    public void notifyDataSetChanged() {
        readThreads();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (threads.isEmpty()) {
            return 0;
        }
        return 1 + threads.size() + (hasMoreThreads ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        if (getItemViewType(position) == VIEW_TYPE_THREAD) {
            return threads.get(position - 1);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_ALL_THREADS + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return position <= threads.size() ? VIEW_TYPE_THREAD : VIEW_TYPE_ALL_THREADS;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != VIEW_TYPE_HEADER;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER: {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.inbox_header, parent, false);
                TextView label = (TextView) view.findViewById(R.id.labelText);
                label.setText(context.getString(R.string.history_threads_header));
                return view;
            }
            case VIEW_TYPE_THREAD: {
                final InboxRowView row;
                if (convertView != null) {
                    row = (InboxRowView) convertView;
                } else {
                    row = (InboxRowView) inflater.inflate(R.layout.inbox_row, parent, false);
                    row.findViews();
                }
                HCThread thread = threads.get(position - 1);
                row.setThread(thread);
                row.setMainBackgroundResource(thread);
                row.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(null, row, position, getItemId(position));
                        }
                    }
                });
                return row;
            }
            default: {
                View view = convertView != null ? convertView : inflater.inflate(R.layout.text_item_borderd_view, parent, false);
                TextView text = (TextView) view.findViewById(R.id.text_item_text);
                text.setText(context.getString(R.string.history_all_threads));
                return view;
            }
        }
    }
}
