package com.seldeno.messenger;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCGenericCheckListItem;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The check list of CheckBoxGenericActivity (institutes, service teams, specialties or titles). The filter narrows the
 * rows shown by title; the items keep their selection while hidden.
 */
public class HCGenericCheckListAdapter extends RecyclerView.Adapter<HCGenericCheckListAdapter.ViewHolder> implements Filterable {

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView subTitleText;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.generic_check_row_checkbox);
            subTitleText = (TextView) itemView.findViewById(R.id.generic_check_row_subtitle);
        }
    }

    private final Context context;
    private final ArrayList<HCGenericCheckListItem> items;
    private final ArrayList<HCGenericCheckListItem> shownItems;
    private Filter filter;

    /**
     * @param genericType The kind of list ("INSTITUTE", "SERVICE_TEAM", "SPECIALITY" or "TITLE"); every kind is a
     *                    plain check list.
     */
    public HCGenericCheckListAdapter(Context context, ArrayList<HCGenericCheckListItem> items, String genericType) {
        this.context = context;
        this.items = items;
        this.shownItems = new ArrayList<>(items);
    }

    /**
     * Redraws the rows.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * All the items, shown or not.
     */
    public ArrayList<HCGenericCheckListItem> getItems() {
        return items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.generic_check_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final HCGenericCheckListItem item = shownItems.get(position);

        holder.checkBox.setText(item.getTitle());
        if (!TextUtils.isEmpty(item.getSubTitle())) {
            holder.subTitleText.setText(item.getSubTitle());
            holder.subTitleText.setVisibility(View.VISIBLE);
        } else {
            holder.subTitleText.setVisibility(View.GONE);
        }

        // a recycled row drops its old listener first, so that setting its state reports nothing
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(item.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String text = constraint != null ? constraint.toString().trim().toLowerCase(Locale.getDefault()) : "";
                    ArrayList<HCGenericCheckListItem> matches = new ArrayList<>();
                    for (HCGenericCheckListItem item : items) {
                        String title = item.getTitle() != null ? item.getTitle().toLowerCase(Locale.getDefault()) : "";
                        if (text.length() == 0 || title.contains(text)) {
                            matches.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    shownItems.clear();
                    shownItems.addAll((ArrayList<HCGenericCheckListItem>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
