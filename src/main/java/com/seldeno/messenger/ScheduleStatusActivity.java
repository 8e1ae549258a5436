/*
 * Lists the user's scheduled statuses from the server and lets them be added or deleted. Each
 * onResume calls loadSchedules, so the list refreshes after returning from
 * NewScheduleStatusActivity. loadSchedules parses the JSON reply into HCScheduleStatusItem
 * objects, and showSchedules swaps in a new adapter. deleteStatus is public, and the adapter
 * receives this activity; after a successful delete it reloads the whole list.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCScheduleStatusItem;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiRequestCallback;
import unnamed.ScheduleStatusAdapter;
import unnamed.ServerApi;

public class ScheduleStatusActivity extends BaseActivity {

   protected ScheduleStatusAdapter adapter;

   /**
    * Same object as the activity, set in onCreate and used for toasts, server calls and the
    * adapter.
    */
   private Context context;

   private LinearLayout emptyLayout;

   protected LinearLayoutManager layoutManager;

   private ProgressBar progressBar;

   protected RecyclerView recyclerView;

   private RelativeLayout contentLayout;


   private void loadSchedules() {
      this.showProgress();
      ServerApi.getInstance().fetchScheduledStatuses(this.context, new ApiRequestCallback() {
         @Override
         public void apiRequestFailed(Exception error) {
            // Failure hides the spinner and shows the exception message; the list shown before is
            // left unchanged.
            ScheduleStatusActivity.this.hideProgress();
            Toast.makeText(ScheduleStatusActivity.this.context, error.getMessage(), Toast.LENGTH_SHORT).show();
         }

         @Override
         public void apiRequestSucceeded(Object result) {
            ScheduleStatusActivity.this.hideProgress();
            // A missing key or a non-object entry throws (optJSONObject gives null, then getString
            // fails) and is caught below, so one bad entry discards the whole reply and shows the
            // generic error toast.
            try {
               JSONArray users = ((JSONObject)result).getJSONArray("user");
               ArrayList<HCScheduleStatusItem> scheduleStatuses = new ArrayList<>();
               for (int i = 0; i < users.length(); i++) {
                  JSONObject object = users.optJSONObject(i);
                  HCScheduleStatusItem item = new HCScheduleStatusItem();
                  item.setId(object.getString("object_id"));
                  // The duration is the formatted start and end joined as "<start> To <end>".
                  item.setDuration(DateUtils.formatFullDateTime(DateUtils.parseIsoDateTime(object.getString("start_date"))) + " To "
                        + DateUtils.formatFullDateTime(DateUtils.parseIsoDateTime(object.getString("end_date"))));
                  item.setStatus(object.getString("status"));
                  item.setCoverage(object.getString("coverage_user_name"));
                  item.setAutoResponseMode(object.getString("away_message_mode"));
                  item.setAutoResponse(object.getString("away_message"));
                  scheduleStatuses.add(item);
               }
               ScheduleStatusActivity.this.showSchedules(scheduleStatuses);
            } catch (Exception e) {
               e.printStackTrace();
               Toast.makeText(ScheduleStatusActivity.this.context, R.string.api_unknown_error_title, Toast.LENGTH_SHORT).show();
            }
         }
      });
   }

   private void showSchedules(ArrayList<HCScheduleStatusItem> scheduleStatuses) {
      // An empty reply shows the empty-state layout and hides the list container.
      if (scheduleStatuses.size() > 0) {
         this.emptyLayout.setVisibility(View.GONE);
         this.contentLayout.setVisibility(View.VISIBLE);
      } else {
         this.emptyLayout.setVisibility(View.VISIBLE);
         this.contentLayout.setVisibility(View.GONE);
      }

      // A fresh adapter is built on every load rather than updating the old one's data.
      this.adapter = new ScheduleStatusAdapter(this.context, this, scheduleStatuses);
      this.recyclerView.setAdapter(this.adapter);
      this.adapter.refresh();
   }

   public void deleteStatus(String id) {
      // Failure only toasts; success refetches the list so it matches the server.
      ServerApi.getInstance().deleteScheduledStatus(this.context, id, new ApiRequestCallback() {
         @Override
         public void apiRequestFailed(Exception error) {
            Toast.makeText(ScheduleStatusActivity.this.context, error.getMessage(), Toast.LENGTH_SHORT).show();
         }

         @Override
         public void apiRequestSucceeded(Object result) {
            ScheduleStatusActivity.this.loadSchedules();
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LogHelper.logDebug("ScheduleStatusActivity", "onCreate: %s", new Object[]{this});
      // If the base class already finished the activity, no views are bound.
      if (this.isFinishing()) {
         return;
      }

      this.setContentView(R.layout.activity_schedule_status);
      this.setupToolbar(R.string.title_schedule_status, true);
      this.context = this;
      this.emptyLayout = (LinearLayout)this.findViewById(R.id.layout_schedule_status_empty);
      this.contentLayout = (RelativeLayout)this.findViewById(R.id.rlayout_schedule_status);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.schedule_status_list_view);
      this.progressBar = (ProgressBar)this.findViewById(R.id.schedule_status_list_progress_bar);
      this.layoutManager = new LinearLayoutManager(this.context);
      this.recyclerView.setLayoutManager(this.layoutManager);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      this.getMenuInflater().inflate(R.menu.schedule_status_menu, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      // The add item opens the creation screen; the list reloads through onResume when the user
      // comes back.
      if (item.getItemId() == R.id.menu_add) {
         this.startActivity(NewScheduleStatusActivity.createIntent(this));
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Reloaded on every resume, including the first one after onCreate, which does not load the
      // list itself.
      this.loadSchedules();
   }

   public static Intent createIntent(Context context) {
      return new Intent(context, ScheduleStatusActivity.class);
   }
}
