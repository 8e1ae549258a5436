package com.seldeno.messenger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCNotificationItem;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SessionManager;

/**
 * The notifications of the signed-in user (opened from the inbox's notifications button): who changed the
 * user's services, what they did and when.
 */
public class NotificationActivity extends BaseActivity {
    private static final String TAG = "NotificationActivity";

    private final List<HCNotificationItem> notifications = new ArrayList<>();
    private NotificationAdapter adapter;

    private class NotificationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public HCNotificationItem getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row, parent, false);
            HCNotificationItem item = getItem(position);
            TextView titleView = view.findViewById(R.id.notification_title);
            TextView detailView = view.findViewById(R.id.notification_detail);
            TextView dateView = view.findViewById(R.id.notification_date);

            String name = TextUtils.join(" ", new String[]{
                    item.getFirstName() != null ? item.getFirstName() : "",
                    item.getLastName() != null ? item.getLastName() : ""}).trim();
            titleView.setText(name);
            String services = item.getsName() != null ? TextUtils.join(", ", item.getsName()) : "";
            detailView.setText(getString(R.string.notification_detail_format, item.getEvent(), services));
            dateView.setText(item.getDate());
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        SessionManager store = SessionManager.getCurrent();
        if (store == null) {
            finish();
            return;
        }
        if (store.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.notifications);
        setupToolbar(R.string.title_notifications, true);

        ListView listView = findViewById(R.id.notifications_list);
        listView.setEmptyView(findViewById(R.id.notifications_empty));
        adapter = new NotificationAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifications.clear();
        SessionManager store = SessionManager.getCurrent();
        HCProfile profile = store != null ? store.getProfile() : null;
        if (profile != null) {
            notifications.addAll(profile.getNotifications());
        }
        adapter.notifyDataSetChanged();
    }
}
