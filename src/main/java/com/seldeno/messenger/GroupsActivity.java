package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * The recipient groups the user has, by name. Tapping one opens it; "+" makes a new one.
 */
public class GroupsActivity extends BaseActivity {
    private static final String TAG = "GroupsActivity";

    private SessionManager session;
    private GroupListAdapter adapter;
    private View progressBar;
    private View emptyView;

    public static Intent createIntent(Context context) {
        return new Intent(context, GroupsActivity.class);
    }

    private class GroupListAdapter extends ArrayAdapter<HCRecipientGroup> {
        GroupListAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<HCRecipientGroup>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HCRecipientGroup group = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(group.getName());
            ((TextView) view.findViewById(android.R.id.text2)).setText(group.getRecipientNamesMaxNames(session, 3));
            return view;
        }
    }

    // show the groups the store knows, by name
    private void showGroups() {
        List<HCRecipientGroup> groups = new ArrayList<>();
        if (session.getRecipientGroups() != null) {
            groups.addAll(session.getRecipientGroups());
        }
        Collections.sort(groups, new Comparator<HCRecipientGroup>() {
            @Override
            public int compare(HCRecipientGroup lhs, HCRecipientGroup rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        adapter.clear();
        adapter.addAll(groups);
        emptyView.setVisibility(groups.isEmpty() && progressBar.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    // the directory search with groups finds the user's groups
    private void loadGroups() {
        progressBar.setVisibility(View.VISIBLE);
        ServerApi.getInstance().searchUsers(this, "", true, false, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                if (isActive()) {
                    progressBar.setVisibility(View.GONE);
                    showGroups();
                }
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                // the search only refreshes groups the store has: add the ones it found
                if (result instanceof ServerApi.BaseSearchResult) {
                    for (HCBase item : ((ServerApi.BaseSearchResult) result).results) {
                        if (item instanceof HCRecipientGroup) {
                            session.addRecipientGroup((HCRecipientGroup) item);
                        }
                    }
                }
                if (isActive()) {
                    progressBar.setVisibility(View.GONE);
                    showGroups();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_full, R.anim.slide_out_right_full);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }

        session = SessionManager.getCurrent();
        if (session == null) {
            finish();
            return;
        }

        if (session.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.groups);
        setupToolbar(R.string.title_groups, true);

        ListView listView = (ListView) findViewById(R.id.groups_list);
        progressBar = findViewById(R.id.groups_progress);
        emptyView = findViewById(R.id.groups_empty_view);

        adapter = new GroupListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showProfile(adapter.getItem(position), true, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a group may have been made, changed or deleted meanwhile
        showGroups();
        loadGroups();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (session.isMessageSendingEnabled()) {
            getMenuInflater().inflate(R.menu.groups_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            startActivity(GroupEditActivity.createIntent(this, null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
