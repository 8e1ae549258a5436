/*
 * Lets the user pick the services they cover by hand from a list on the server, then sends the
 * choice back. onCreate fills originalRoles and selectedRoles from the intent, or else from the
 * session's manual shift, and then loads the full list. Each edit of the search field restarts a
 * timer, and when it fires loadServices runs with the trimmed text. The adapter draws services and
 * reads and writes selectedRoles, which is keyed by name. Checks therefore outlast a new search,
 * even for services missing from the current results. saveServices compares selectedRoles with
 * originalRoles and, on an "ok" reply, returns the checked list to the caller.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCManualShift;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * The services the user covers by hand: the institution's services (searched on the server), each with a check
 * box. Save sends the checked services, and those unchecked since the screen opened as removed, and returns the
 * checked services (parseRoles).
 */
public class ServicesActivity extends BaseActivity {

    private static final String TAG = "ServicesActivity";

    /**
     * The same key carries the input roles in createIntent and the result roles in saveServices,
     * each as a list of JSON strings that parseRoles reads back.
     */
    private static final String EXTRA_ROLES = "EXTRA_ROLES";

    /**
     * Each keystroke cancels the pending search, so typing a word quickly sends a single request,
     * 500 ms after the last key.
     */
    private static final long SEARCH_DELAY_MS = 500;

    /**
     * @param roles The services the user covers by hand now, or null to start from the session's manual shift.
     */
    public static Intent createIntent(Context context, List<HCRole> roles) {
        Intent intent = new Intent(context, ServicesActivity.class);
        // Without this extra, onCreate falls back to the session's manual shift.
        if (roles != null) {
            intent.putStringArrayListExtra(EXTRA_ROLES, HCBase.itemsToJson(new ArrayList<>(roles)));
        }
        return intent;
    }

    /**
     * The services checked when the screen was saved.
     */
    public static ArrayList<HCRole> parseRoles(Intent intent) {
        // A null intent gives null, which onCreate treats as no roles passed in.
        if (intent == null) {
            return null;
        }
        return HCBase.jsonToItems(intent.getStringArrayListExtra(EXTRA_ROLES), HCRole.class);
    }

    private class ServiceViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView typeText;

        ServiceViewHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.services_row_checkbox);
            typeText = (TextView) itemView.findViewById(R.id.services_row_type);
        }
    }

    private class ServicesAdapter extends RecyclerView.Adapter<ServiceViewHolder> {

        @NonNull
        @Override
        public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_row, parent, false);
            return new ServiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ServiceViewHolder holder, int position) {
            final HCRole role = services.get(position);

            holder.checkBox.setText(role.getName());
            // The checked state comes from selectedRoles by name, not from the row's object. A
            // service that a later search returns again is shown checked if that name was checked
            // before.
            holder.checkBox.setChecked(selectedRoles.containsKey(role.getName()));
            holder.typeText.setText(role.getType());
            // A click listener, unlike a checked-change listener, does not fire for the setChecked
            // call above. Binding a recycled row therefore never changes selectedRoles, and each
            // bind replaces the listener with one bound to this row's role.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the box has already toggled, so isChecked is the
                    // new state.
                    if (holder.checkBox.isChecked()) {
                        selectedRoles.put(role.getName(), role);
                    } else {
                        selectedRoles.remove(role.getName());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return services.size();
        }
    }

    // the services shown (the search results) and the checked services, by name
    private final ArrayList<HCRole> services = new ArrayList<>();
    /**
     * Insertion order is kept, so the saved list starts with the original roles in their order,
     * followed by services checked later. Two roles with the same name share one entry.
     */
    private final LinkedHashMap<String, HCRole> selectedRoles = new LinkedHashMap<>();
    // the services covered by hand when the screen opened
    private final ArrayList<HCRole> originalRoles = new ArrayList<>();

    private ServicesAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;
    private EditText searchField;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the search runs there.
     */
    private final Handler searchHandler = new Handler();
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The text is read when the timer fires, not when it was set, so the latest input is
            // searched.
            loadServices(searchField.getText().toString().trim());
        }
    };

    private void loadServices(String query) {
        progressBar.setVisibility(View.VISIBLE);

        ApiRequestCallback callback = new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                // The reply can come after the activity is gone; it then returns without touching
                // views.
                if (!isActive()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // A failed load shows the empty state, with no error message. Checked services
                // stay in selectedRoles.
                showServices(new ArrayList<HCRole>());
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                if (!isActive()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                ServerApi.RolesResult rolesResult = (ServerApi.RolesResult) result;
                showServices(rolesResult != null ? rolesResult.roles : new ArrayList<HCRole>());
            }
        };

        // An empty query, including one of only spaces (trimmed before the call), fetches the full
        // list instead of searching.
        if (query.length() > 0) {
            ServerApi.getInstance().searchRoles(this, query, callback);
        } else {
            ServerApi.getInstance().fetchRoles(this, callback);
        }
    }

    /**
     * The adapter reads services directly, so the list is replaced in place and
     * notifyDataSetChanged must follow.
     */
    private void showServices(ArrayList<HCRole> roles) {
        services.clear();
        services.addAll(roles);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(services.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void saveServices() {
        // The snapshot is taken before the request, so the returned list matches what was sent
        // even if checks change while it runs.
        final ArrayList<HCRole> checkedRoles = new ArrayList<>(selectedRoles.values());

        ArrayList<HCRole> roles = new ArrayList<>(checkedRoles);
        // Each service covered at start but no longer checked is appended as a copy holding only
        // its name, type and removed flag. Example: opened with A and B, the user unchecks B and
        // checks C; this sends [A, C, B removed] and returns [A, C].
        for (HCRole role : originalRoles) {
            if (!selectedRoles.containsKey(role.getName())) {
                HCRole removedRole = new HCRole();
                removedRole.setName(role.getName());
                removedRole.setType(role.getType());
                removedRole.setRoleRemoved(true);
                roles.add(removedRole);
            }
        }

        showProgress();
        ServerApi.getInstance().updateRoles(this, roles, false, new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(Exception e) {
                // On failure the screen stays open, so the user can tap Save again.
                hideProgress();
            }

            @Override
            public void apiRequestSucceeded(Object result) {
                // Progress is hidden before the isActive check so the indicator is cleared in both
                // cases.
                hideProgress();
                if (!isActive()) {
                    return;
                }

                JSONObject json = (JSONObject) result;
                // Only status "ok" counts as success. Anything else keeps the screen open and
                // shows the server's message, or a default text when the message is missing or
                // empty.
                if (json != null && "ok".equals(json.optString("status"))) {
                    Intent data = new Intent();
                    // The result holds only the checked roles, not the removal markers.
                    data.putStringArrayListExtra(EXTRA_ROLES, HCBase.itemsToJson(checkedRoles));
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    String message = json != null ? json.optString("message") : "";
                    Toast.makeText(ServicesActivity.this,
                            message.length() > 0 ? message : getString(R.string.services_save_failure), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        if (isFinishing()) {
            return;
        }

        SessionManager session = SessionManager.requireCurrent();
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview when the
        // session asks for it.
        if (session.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.services);
        setupToolbar(R.string.title_services, true);

        // Roles passed by the caller come first; otherwise the session's manual shift is used, or
        // no roles at all.
        ArrayList<HCRole> roles = parseRoles(getIntent());
        if (roles == null) {
            HCManualShift manualShift = session.getManualShift();
            roles = manualShift != null ? manualShift.getRoles() : new ArrayList<HCRole>();
        }
        // Kept unchanged, so that saveServices can find which services were unchecked.
        originalRoles.addAll(roles);
        for (HCRole role : roles) {
            selectedRoles.put(role.getName(), role);
        }

        progressBar = (ProgressBar) findViewById(R.id.services_progress);
        emptyText = (TextView) findViewById(R.id.services_empty);
        searchField = (EditText) findViewById(R.id.services_search);
        RecyclerView list = (RecyclerView) findViewById(R.id.services_list);

        adapter = new ServicesAdapter();
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drops any pending search before posting a new one, so only the last edit
                // triggers a request.
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
            }
        });

        // The first load uses an empty query, which fetches the full list.
        loadServices("");
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending search from running after destroy and touching released views.
        searchHandler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveServices();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
