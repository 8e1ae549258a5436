/*
 * Entry screen for service teams, offering three rows: general, reserved and restricted. Each row
 * starts AdminAddServiceTeamActivity with KEY_SERVICE_TEAM_TYPE set to "General", "Reserved" or
 * "Restricted". Those strings must stay in step with the case-insensitive checks in that activity,
 * which use them for its title and lowercase them for the server request. Without a current
 * session the screen finishes at once; otherwise it follows the session's screenshot setting.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class AdminServiceTeamListActivity extends BaseActivity {

    // context
    private Context context;
    private LinearLayout generalLayout;
    private LinearLayout reservedLayout;
    private LinearLayout restrictedLayout;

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

        setContentView(R.layout.activity_admin_service_team_list);
        setupToolbar(getString(R.string.service_teams), true);

        generalLayout = (LinearLayout) findViewById(R.id.layout_service_team_general);
        reservedLayout = (LinearLayout) findViewById(R.id.layout_service_team_reserved);
        restrictedLayout = (LinearLayout) findViewById(R.id.layout_service_team_restricted);

        // context
        context = this;

        // add onClick listener
        generalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AdminAddServiceTeamActivity.class);
                // This exact value is what AdminAddServiceTeamActivity compares against "General"
                // to choose its title.
                intent.putExtra("KEY_SERVICE_TEAM_TYPE", "General");
                startActivity(intent);
            }
        });

        reservedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AdminAddServiceTeamActivity.class);
                intent.putExtra("KEY_SERVICE_TEAM_TYPE", "Reserved");
                startActivity(intent);
            }
        });

        restrictedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AdminAddServiceTeamActivity.class);
                intent.putExtra("KEY_SERVICE_TEAM_TYPE", "Restricted");
                startActivity(intent);
            }
        });
    }
}
