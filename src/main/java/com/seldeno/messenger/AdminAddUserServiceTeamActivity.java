package com.seldeno.messenger;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCServiceTeamUserListItem;
import com.seldeno.messenger.util.DateUtils;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AddedUserListAdapter;
import unnamed.ApiCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;
import unnamed.UserListAdapter;

/**
 * Class to show Service team Details containing details list as follows<br>
 * 1. Service team Type<br>
 * 2. Service type<br>
 * 3. Service role<br>
 * 4. User list normal and containing user which are added to list<br>
 * 5. Search String can be entered to look up in service team user list<br>
 * 6. Date and time fields, shown for Restricted service teams type only<br>
 * 7. On pressing save icon the selected users are submitted for the service team role <br>
 */
public class AdminAddUserServiceTeamActivity extends BaseActivity{
    // context
    private Context context;

    // service team type, team role and role start and end time to be fetched.
    private String serviceTeamType;
    private String role;
    private String startTime;
    private String endTime;

    // current UI element for restricted service type
    private LinearLayout restrictedLayout;
    private TextView fromDateText;
    private TextView fromTimeText;
    private TextView toDateText;
    private TextView toTimeText;

    // two list data object.
    private ArrayList<HCServiceTeamUserListItem> addedUsers = new ArrayList<>();
    private ArrayList<HCServiceTeamUserListItem> users = new ArrayList<>();

    // second list UI element
    private RecyclerView addedUserListView;
    private LinearLayout addedUserListLayout;
    private TextView addedUserCountText;
    // keep count of added user
    private static int selectedCount = 0;
    // first list UI element
    private RecyclerView userListView;
    private TextView userListTitle;

    // adapters for showing a list
    private AddedUserListAdapter addedUserAdapter;
    private UserListAdapter userAdapter;

    protected LinearLayoutManager addedLayoutManager;
    protected LinearLayoutManager userLayoutManager;

    // search UI element
    private EditText searchField;
    private Button searchButton;
    private boolean searching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SessionManager.getCurrent() == null) {
            finish();
            return;
        }

        if (SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_admin_add_user_service_team);

        // setup context
        context = this;

        // fetch values about service team details.
        serviceTeamType = getIntent().getStringExtra("KEY_SERVICE_TEAM_TYPE");
        role = getIntent().getStringExtra("KEY_SERVICE_TEAM_ROLE");
        startTime = getIntent().getStringExtra("KEY_ST_ROLE_START_TIME");
        endTime = getIntent().getStringExtra("KEY_ST_ROLE_END_TIME");;
        // set title
        setupToolbar(role, true);

        // set up UI elements
        fromDateText = (TextView) findViewById(R.id.tv_from_date);
        fromTimeText = (TextView) findViewById(R.id.tv_from_time);
        toDateText = (TextView) findViewById(R.id.tv_to_date);
        toTimeText = (TextView) findViewById(R.id.tv_to_time);
        restrictedLayout = (LinearLayout) findViewById(R.id.layout_restricted_st);
        addedUserListLayout = (LinearLayout) findViewById(R.id.layout_added_user_list);
        addedUserCountText = (TextView) findViewById(R.id.tv_user_added);
        addedUserListView = (RecyclerView) findViewById(R.id.st_added_user_list_view);
        userListView = (RecyclerView) findViewById(R.id.st_user_list_view);
        userListTitle = (TextView) findViewById(R.id.tv_user_list_title);
        searchButton = (Button) findViewById(R.id.btn_search);
        searchField = (EditText) findViewById(R.id.searchText);

        // set layout manager. Linear layout manager for list
        addedLayoutManager = new LinearLayoutManager(context);
        userLayoutManager = new LinearLayoutManager(context);
        addedUserListView.setLayoutManager(addedLayoutManager);
        userListView.setLayoutManager(userLayoutManager);

        // default time and date.
        if (startTime != null) {
            String date = DateUtils.formatDateWithYear(DateUtils.parseIsoDateTime(startTime));
            String time = DateUtils.formatTimeAmPm(DateUtils.parseIsoDateTime(startTime));
            // assign values
            fromDateText.setText(date);
            fromTimeText.setText(time);
        }

        if (endTime != null) {
            String date = DateUtils.formatDateWithYear(DateUtils.parseIsoDateTime(endTime));
            String time = DateUtils.formatTimeAmPm(DateUtils.parseIsoDateTime(endTime));
            // assign values
            toDateText.setText(date);
            toTimeText.setText(time);
        }

        if (serviceTeamType.equalsIgnoreCase("Restricted")) {
            restrictedLayout.setVisibility(View.VISIBLE);
        } else {
            restrictedLayout.setVisibility(View.GONE);
        }

        fromDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        toDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        fromTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        toTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // set text change listener for search field
        searchField.addTextChangedListener(searchWatcher);
        // default for disable search button as no search string
        searchButton.setEnabled(false);
        // set click listener for search button
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String search = "";
                if (!searching) {
                    searching = true;
                    searchButton.setText(R.string.label_reset);
                    search = searchField.getText().toString();
                } else {
                    searching = false;
                    searchButton.setText(R.string.label_search);
                    searchField.setText("");
                }
                searchUsers(search);
            }
        });

        // fetch for first list
        searchUsers("");
    }

    /**
     * Method to search service team user list
     * @param search search string in the field
     */
    public void searchUsers(String search) {
        try {
            showProgress();

            String institutionId = SessionManager.getCurrent().getProfile().getInstitutionID();
            ServerApi.getInstance().searchInstitutionService(context, search, institutionId, role, new ApiCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    hideProgress();
                }

                @Override
                public void apiRequestSucceeded(Object result) {
                    hideProgress();

                    ArrayList<HCServiceTeamUserListItem> userListItem = (ArrayList<HCServiceTeamUserListItem>)result;
                    // initialize list
                    addedUsers = new ArrayList<HCServiceTeamUserListItem>();
                    users = new ArrayList<HCServiceTeamUserListItem>();

                    // sort different list
                    for (int i = 0; i < userListItem.size(); i++) {
                        if (userListItem.get(i).isSelected()) {
                            addedUsers.add(userListItem.get(i));
                        } else {
                            users.add(userListItem.get(i));
                        }
                    }

                    // check for empty list of added list
                    if (addedUsers.size() > 0) {
                        addedUserListLayout.setVisibility(View.VISIBLE);
                    } else {
                        addedUserListLayout.setVisibility(View.GONE);
                    }

                    // assign users count to list
                    selectedCount = addedUsers.size();
                    addedUserCountText.setText(getString(R.string.label_user_added) + " " + selectedCount);

                    addedUserAdapter = new AddedUserListAdapter(context, addedUsers);
                    addedUserListView.setAdapter(addedUserAdapter);
                    addedUserAdapter.notifyDataSetChanged();

                    if (users.size() > 0) {
                        userListTitle.setText(R.string.label_user_list);
                    } else {
                        userListTitle.setText(R.string.label_no_users_found);
                    }

                    userAdapter = new UserListAdapter(context, users);
                    userListView.setAdapter(userAdapter);
                    userAdapter.notifyDataSetChanged();
                }

                @Override
                public void onResponse(ServerApi.ApiResponse response, Exception exception) {
                    hideProgress();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to handle save menu item click press
     */
    public void saveSelectedUsers() {
        try {
            ArrayList<String> selectedEmails = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).isSelected()) {
                    selectedEmails.add(users.get(i).getEmail());
                }
            }

            for (int i = 0; i < addedUsers.size(); i++) {
                if (addedUsers.get(i).isSelected()) {
                    selectedEmails.add(addedUsers.get(i).getEmail());
                }
            }

            JSONArray userEmails = new JSONArray();
            for (int i = 0 ; i < selectedEmails.size() ; i++) {
                userEmails.put(selectedEmails.get(i));
            }

            if (userEmails.length() == 0) {
                ErrorDialogFragment.newInstance(
                        getString(R.string.label_must_select_atleast_one_user),
                        false).show(getSupportFragmentManager(), "ErrorDialogFragment");
            } else {
                submitUsers(userEmails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to submit given response to server and receive response on success or failure of API.
     * @param userEmails e-mails of the selected users
     */
    public void submitUsers(JSONArray userEmails) {
        try {
            showProgress();

            String institutionId = SessionManager.getCurrent().getProfile().getInstitutionID();
            JSONArray roles = new JSONArray();
            roles.put(role);

            ServerApi.getInstance().updateInstitutionRoles(context, institutionId, serviceTeamType.toLowerCase(),
                    roles, userEmails, startTime, endTime, new ApiCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    hideProgress();
                }

                @Override
                public void apiRequestSucceeded(Object result) {
                    hideProgress();
                    try {
                        JSONObject response = (JSONObject) result;
                        if (response.getString("status").equalsIgnoreCase("error")) {
                            ErrorDialogFragment.newInstance(
                                    response.getString("message"), true)
                                    .show(getSupportFragmentManager(), "ErrorDialog");
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(ServerApi.ApiResponse response, Exception exception) {
                    hideProgress();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Dialog for informing errors, optionally finishing the activity on close.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static String message;
        static boolean finishOnClose;

        static ErrorDialogFragment newInstance(final String msg, final boolean finish) {
            message = msg;
            finishOnClose = finish;
            return new ErrorDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            if (finishOnClose) {
                                ((AdminAddUserServiceTeamActivity)requireActivity()).finish();
                            }
                        }
                    });
            return builder.create();
        }
    }


    /**
     * Listener to listen for text changed
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().trim().length() > 0) {
                searchButton.setEnabled(true);
            } else {
                searchButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Adding options and save menu item.
     * @param menu holds menu item
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu, menu);
        return true;
    }

    /**
     * Handle save menu item press
     * @param item item holds save menu item
     * @return true if the save menu item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_save) {
            saveSelectedUsers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On returning to the stopped activity, add search text change listener again
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        searchField.addTextChangedListener(searchWatcher);
    }

    /**
     * On stopping activity, remove search text change listener
     */
    @Override
    protected void onStop() {
        searchField.removeTextChangedListener(searchWatcher);
        super.onStop();
    }

    /**
     * Method to update to UI when adding or removing user item state from checkbox onClick.
     * @param added check state set or not for it is corresponding used item
     */
    public void updateAddedCount(boolean added) {
        if (added) {
            selectedCount++;
        } else {
            selectedCount--;
        }

        addedUserCountText.setText(getString(R.string.label_user_added) + " " +  selectedCount);
    }
}
