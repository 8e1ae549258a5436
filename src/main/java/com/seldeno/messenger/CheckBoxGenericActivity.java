/*
 * Shows a checkable list of institutes, service teams, specialties or titles, chosen by the
 * "GENERIC_TYPE" intent extra. It pre-checks entries whose ids match the "GENERIC_DATA" tokens and
 * returns the checked entries as tokens. onCreate picks a loader, and each loader converts the
 * asynchronous ServerApi result into HCGenericCheckListItem objects and passes them to showItems,
 * which marks prior selections and installs a fresh adapter. Typing in the search box either
 * reruns the institute search after a pause or filters the loaded service-team list. The save menu
 * item reads the adapter's items, builds the result list and finishes the activity.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCAdminInstitute;
import com.seldeno.messenger.data.models.HCGenericCheckListItem;
import com.seldeno.messenger.data.models.HCGenericToken;
import com.seldeno.messenger.data.models.HCServiceTeams;
import com.seldeno.messenger.data.models.HCSpecialtiesTitles;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.ApiCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class CheckBoxGenericActivity extends BaseActivity{

    private Context context;
    /**
     * genericType is compared case-insensitively against INSTITUTE, SERVICE_TEAM, SPECIALITY and
     * TITLE; searchText comes from the "SEARCH_TEXT" extra.
     */
    private String genericType, searchText;
    private HCGenericCheckListAdapter adapter;
    private ArrayList<HCGenericToken> selectedItems;
    /**
     * searchDelayMs is how long after an edit the institute search is posted; lastSearchTime holds
     * the clock time of the latest edit and is read by the debounce runnable.
     */
    private long searchDelayMs = 700, lastSearchTime = 0;
    /**
     * Created with the activity on the main thread, so the delayed search runs on the UI thread;
     * it is cleared in onDestroy.
     */
    private Handler searchHandler = new Handler();

    /**
     * Each search result becomes an unchecked item whose title is the institute name and whose id
     * and subtitle are both the institute id.
     */
    private void loadInstitutes(String searchText){
        showProgress();
        ServerApi.getInstance().searchAdmin(context, searchText, new ApiCallback() {
            @Override
            public void onResponse(ServerApi.ApiResponse apiResponse, Exception e) {
               hideProgress();
            }

            @Override
            public void apiRequestFailed(Exception e) {
                hideProgress();
            }

            @Override
            public void apiRequestSucceeded(Object o) {
                hideProgress();
                ArrayList<HCAdminInstitute> institutes = (ArrayList<HCAdminInstitute>)o;
                ArrayList<HCGenericCheckListItem> items = new ArrayList<>();

                for(int i=0;i<institutes.size();i++) {
                    HCGenericCheckListItem item = new HCGenericCheckListItem();
                    item.setId(institutes.get(i).getId());
                    item.setTitle(institutes.get(i).getName());
                    item.setSubTitle(institutes.get(i).getId());
                    item.setSelected(false);
                    items.add(item);
                }

                showItems(items);
            }
        });
    }

    /**
     * institutionId here is the "SEARCH_TEXT" extra passed in by onCreate.
     */
    private void loadServiceTeams(String institutionId){
        showProgress();
        ServerApi.getInstance().fetchInstitutionData(context, institutionId, new ApiCallback() {
            @Override
            public void onResponse(ServerApi.ApiResponse apiResponse, Exception e) {
                hideProgress();
            }

            @Override
            public void apiRequestFailed(Exception e) {
                hideProgress();
            }

            @Override
            public void apiRequestSucceeded(Object o) {
                hideProgress();
                ArrayList<HCServiceTeams> team = (ArrayList<HCServiceTeams>)o;
                ArrayList<HCGenericCheckListItem> items = new ArrayList<>();

                // A synthetic first entry with id "*" stands for all teams; it is pre-checked and
                // returned like any other item.
                HCGenericCheckListItem item = new HCGenericCheckListItem();
                item.setId("*");
                item.setTitle("* (All)");
                item.setSelected(false);
                items.add(item);

                for(int i=0;i<team.size();i++) {
                    item = new HCGenericCheckListItem();
                    item.setId(team.get(i).getId());

                    // Both branches build the same title, so description "Nursing" with role
                    // "integrated" gives "Nursing (integrated)". Only integrated teams also carry
                    // the team's tag, and the role comparison ignores case.
                    if (team.get(i).getRoleType().equalsIgnoreCase("integrated")) {
                        String s = team.get(i).getDescription() + " (" + team.get(i).getRoleType() + ")";
                        item.setTitle(s);
                        item.setTag(team.get(i).getTag());
                    } else {
                        String s = team.get(i).getDescription() + " (" + team.get(i).getRoleType() + ")";
                        item.setTitle(s);
                    }

                    item.setSelected(false);
                    items.add(item);
                }

                showItems(items);
            }
        });
    }

    /**
     * isSpecialty picks the specialty array or the title array from the same response, and each
     * string serves as both id and title.
     */
    private void loadSpecialties(String institutionId, boolean isSpecialty){
        showProgress();
        ServerApi.getInstance().fetchInstitutionDetails(context, institutionId, new ApiCallback() {
            @Override
            public void onResponse(ServerApi.ApiResponse apiResponse, Exception e) {
                hideProgress();
            }

            @Override
            public void apiRequestFailed(Exception e) {
                hideProgress();
            }

            @Override
            public void apiRequestSucceeded(Object o) {
                hideProgress();
                HCSpecialtiesTitles specialtiesTitles = (HCSpecialtiesTitles)o;
                ArrayList<HCGenericCheckListItem> items = new ArrayList<>();

                if(isSpecialty){
                    for(int i=0;i<specialtiesTitles.getArrSpecialties().length;i++) {
                        HCGenericCheckListItem item = new HCGenericCheckListItem();
                        item.setId(specialtiesTitles.getArrSpecialties()[i]);
                        item.setTitle(specialtiesTitles.getArrSpecialties()[i]);
                        item.setSelected(false);
                        items.add(item);
                    }
                }else{
                    for(int i=0;i<specialtiesTitles.getArrTitles().length;i++) {
                        HCGenericCheckListItem item = new HCGenericCheckListItem();
                        item.setId(specialtiesTitles.getArrTitles()[i]);
                        item.setTitle(specialtiesTitles.getArrTitles()[i]);
                        item.setSelected(false);
                        items.add(item);
                    }
                }


                showItems(items);
            }
        });
    }


    /**
     * Runs after every load, so each new search replaces the adapter rather than updating it.
     */
    private void showItems(ArrayList<HCGenericCheckListItem> items){
        RecyclerView rvCheckbox = findViewById(R.id.rv_checkbox);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        // stackFromEnd anchors the rows to the bottom of the RecyclerView when they don't fill it.
        layoutManager.setStackFromEnd(true);
        rvCheckbox.setLayoutManager(layoutManager);

        // selectedItems is null when the caller sent no "GENERIC_DATA". Otherwise every token id
        // is compared case-insensitively with every item id, and each match is checked. Only the
        // tokens received from the caller are applied here.
        if(selectedItems != null){
            for(int i=0;i<selectedItems.size();i++){

                for(int j=0;j<items.size();j++){
                    if(selectedItems.get(i).getId().equalsIgnoreCase(items.get(j).getId())){
                        items.get(j).setSelected(true);
                    }
                }
            }
        }

        adapter = new HCGenericCheckListAdapter(context, items, genericType);
        rvCheckbox.setAdapter(adapter);
        adapter.refresh();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the activity closes at once; the following steps call
        // SessionManager.getCurrent() and need it to be non-null.
        if(SessionManager.getCurrent() == null) {
            finish();
            return;
        }

        if(SessionManager.getCurrent().isScreenshotDisabled()) {
            // FLAG_SECURE blocks screenshots and hides the window content in recent-app previews
            // when the session asks for it.
            getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_check_box_generic);
        setupToolbar("",true);

        context = CheckBoxGenericActivity.this;

        // This list is replaced two lines later by the intent extra, which may be null; showItems
        // checks for that.
        selectedItems = new ArrayList<>();


        genericType = getIntent().getStringExtra("GENERIC_TYPE");
        searchText = getIntent().getStringExtra("SEARCH_TEXT");
        selectedItems = getIntent().getParcelableArrayListExtra("GENERIC_DATA");
        TextView tvTitle = findViewById(R.id.tv_title);
        LinearLayout layoutSearch = findViewById(R.id.layout_search);
        EditText etSearch = findViewById(R.id.et_search);


        // Only the institute and service-team lists show the search box, while specialties and
        // titles come from a single fetch. An unrecognised type loads nothing and leaves the
        // adapter null, which the text watcher and the save handler both check.
        if(genericType.equalsIgnoreCase("INSTITUTE")){
            tvTitle.setText(getString(R.string.hint_institute));

            layoutSearch.setVisibility(View.VISIBLE);
            etSearch.setHint(R.string.hint_search_institute);
            loadInstitutes(searchText);

        }else if(genericType.equalsIgnoreCase("SERVICE_TEAM")){
            tvTitle.setText(getString(R.string.hint_service_team));
            layoutSearch.setVisibility(View.VISIBLE);
            etSearch.setHint(R.string.hint_search_service_teams);
            loadServiceTeams(searchText);

        }else if(genericType.equalsIgnoreCase("SPECIALITY")){
            tvTitle.setText(getString(R.string.hint_speciality));
            layoutSearch.setVisibility(View.GONE);
            loadSpecialties(searchText, true);

        }else if(genericType.equalsIgnoreCase("TITLE")){
            tvTitle.setText(getString(R.string.hint_title));
            layoutSearch.setVisibility(View.GONE);
            loadSpecialties(searchText, false);
        }


        // Debounced institute search, run once typing has paused
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // For example, an edit at t=10000 posts this run for t=10700, and the check needs
                // now > 10000 + 700 − 500 = 10200, which holds when the post fires. Because each
                // new edit cancels the earlier post, only the final pause triggers a request.
                if (System.currentTimeMillis() > (lastSearchTime + searchDelayMs - 500)) {
                    loadInstitutes(etSearch.getText().toString());
                }
            }
        };

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels any pending institute search whenever the text changes, so rapid typing
                // keeps pushing the request back.
                searchHandler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Institute search goes back to the server with the box text, while service-team
                // search filters the loaded list through the adapter's Filter without a new
                // request.
                if(genericType.equalsIgnoreCase("INSTITUTE")) {
                    lastSearchTime = System.currentTimeMillis();
                    searchHandler.postDelayed(runnable, searchDelayMs);
                }else if(genericType.equalsIgnoreCase("SERVICE_TEAM") && adapter != null) {
                    adapter.getFilter().filter(etSearch.getText().toString());
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The result is built only from the current adapter's items; with no adapter the list is
        // empty, but RESULT_OK is still set.
        if (id == R.id.menu_save) {
            ArrayList<HCGenericToken> selectedItems = new ArrayList<>();
            ArrayList<HCGenericCheckListItem> listItems = adapter != null ? adapter.getItems() : null;

            if(listItems!=null){
                for(int i=0;i<listItems.size();i++){
                    if(listItems.get(i).isSelected()){
                        HCGenericToken token = new HCGenericToken();

                        token.setId(listItems.get(i).getId());

                        String name = listItems.get(i).getTitle();
                        // Drops the first "(" and everything after it, so "Nursing (integrated)"
                        // is saved as "Nursing" and "* (All)" as "*".
                        if (name.contains("(")) {
                            name = name.split("\\(")[0].trim();
                        }

                        // Institute tokens use the id as their name, whatever the title says.
                        if(genericType.equalsIgnoreCase("INSTITUTE")){
                            name = listItems.get(i).getId();
                        }

                        token.setName(name);
                        selectedItems.add(token);
                    }
                }
            }


            Intent resultIntent = new Intent();
            // This is the same key the caller uses for preselection, so the returned list can be
            // passed back in on the next launch.
            resultIntent.putParcelableArrayListExtra("GENERIC_DATA", selectedItems);
            setResult(RESULT_OK, resultIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending debounced search so it cannot start a request after the activity is
        // destroyed.
        searchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
