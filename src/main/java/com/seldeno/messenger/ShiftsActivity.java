/*
 * Shows the user's shifts in a sectioned, sticky-header list, reloads them from the server and
 * lets the user switch automated scheduling on or off. On each resume the cached list is sorted
 * and shown, then ServerApi.getShifts is called. A good response replaces the view model's list,
 * may append a manual shift built from the returned roles, and is copied back into the session.
 * refreshUi then sorts the list, notifies the adapter, switches between list, progress and empty
 * views, and tries to show a coach mark on the add menu item. The header adapter reads
 * activeShiftCount, so sortShifts must run before every adapter notify.
 */
package com.seldeno.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldeno.messenger.data.models.HCIntegratedShift;
import com.seldeno.messenger.data.models.HCManualShift;
import com.seldeno.messenger.data.models.HCShift;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.ui.CoachMarkPopup;
import com.seldeno.messenger.ui.ListHeaderRowView;
import com.seldeno.messenger.util.CoachMarkManager;
import com.seldeno.messenger.util.DataStoreBroadcastManager;
import com.seldeno.messenger.util.DateUtils;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;
import unnamed.ShiftsRecyclerViewAdapter;
import unnamed.StickyHeaderAdapter;
import unnamed.StickyHeaderDecoration;
import unnamed.StickyHeaderDecorationBuilder;

public class ShiftsActivity extends BaseActivity implements ShiftsRecyclerViewAdapter.ShiftClickListener
{
	private static final String TAG = "ShiftsActivity";

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// nested classes
	public static class ShiftsViewModel extends ViewModel
	{
		/**
		 * Captured once, when the view model is first created, and reused with the shift list
		 * across configuration changes.
		 */
		final SessionManager session = SessionManager.requireCurrent();
		/**
		 * The same list object is handed to the adapter in onCreate, and this code only changes it
		 * in place with clear, addAll, add and sort.
		 */
		final ArrayList<HCShift> shifts = new ArrayList<>();
	}
	

	private static class HeaderViewHolder extends RecyclerView.ViewHolder
	{
		private final ListHeaderRowView headerView;

		HeaderViewHolder(ListHeaderRowView headerView)
		{
			super(headerView);
			this.headerView = headerView;
		}
	}

	
	public static Intent createIntent(Context context)
	{
		Intent intent = new Intent(context, ShiftsActivity.class);
		return intent;
	}

	/**
	 * Also handed to the adapter. It lives on the activity, not the view model, so a recreated
	 * activity starts with it empty until the next successful load.
	 */
	ArrayList<HCIntegratedShift> integratedShifts = new ArrayList<>();

	/**
	 * Groups consecutive positions under one header id, relying on sortShifts putting active
	 * shifts first. With 5 shifts of which 3 are active, positions 0 to 2 get id 2 and positions 3
	 * and 4 get id 3.
	 */
	private class SectionHeaderAdapter implements StickyHeaderAdapter<HeaderViewHolder>
	{
		// header ID: 2 for active shifts, 3 for inactive shifts, 1 when there are no shifts
		@Override
		public long getHeaderId(int pos)
		{
			if( viewModel.shifts.size() > 0 )
			{
				if( pos < activeShiftCount )
				{
					return 2;
				}
				else
				{
					return 3;
				}
			}
			else
			{
				// no shifts: the header has no title and is hidden
				return 1;
			}
		}

		/**
		 * Maps the header id to a title. Id 1 yields a null title, which hides the row, and any
		 * other unknown id throws.
		 */
		@Override
		public void bindHeaderViewHolder(HeaderViewHolder viewHolder, int position)
		{
			String title;
			long headerId = getHeaderId(position);
			if( headerId == 2 )
				title = getString(R.string.shifts_active_section_header);
			else if (headerId == 3)
				title = getString(R.string.shifts_inactive_section_header);
			else if (headerId == 1)
				title = null;
			else
				throw new RuntimeException("unknown header type: " + headerId);

			viewHolder.headerView.setHeaderText(title);
			viewHolder.headerView.setVisibility(title != null ? View.VISIBLE : View.GONE);
		}

		@Override
		public HeaderViewHolder createHeaderViewHolder(ViewGroup parent)
		{
			// The row is inflated with the parent only for layout parameters and is not attached
			// to it.
			ListHeaderRowView v = (ListHeaderRowView) LayoutInflater.from(parent.getContext()).inflate(R.layout.header_row_view, parent, false);
			v.findViews();
			return new HeaderViewHolder(v);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// member variables
	private ShiftsViewModel viewModel;
	private ShiftsRecyclerViewAdapter adapter;
	
	// ui references
	private ViewGroup listContainer;
	private Button autoScheduleButton;
	private ProgressBar progressBar;
	private ViewGroup emptyContainer;
	private View addMenuView;
	private CoachMarkPopup coachMark;

	/**
	 * Number of active shifts at the front of the sorted list. It is recomputed by sortShifts and
	 * read by SectionHeaderAdapter.
	 */
	private int activeShiftCount;
	
	/**
	 * Blocks overlapping getShifts requests. updateEmptyState also reads it to show the progress
	 * bar while the list is still empty.
	 */
	private boolean isLoading;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// helper methods
	private void dismissCoachMark()
	{
		// The field is cleared so that showCoachMark can create a fresh popup later.
		if( coachMark != null )
		{
			CoachMarkManager.getInstance().dismissCoachMark(this, coachMark);
			coachMark = null;
		}
	}
	
	/**
	 * Orders active shifts before inactive ones, then by start date through
	 * DateUtils.compareDates, then by id string. For example, an active shift starting next week
	 * still comes before an inactive one starting today. The active ones are then counted.
	 */
	private void sortShifts()
	{
		Collections.sort(viewModel.shifts, new Comparator<HCShift>() {
			@Override
			public int compare(HCShift shift1, HCShift shift2)
			{
				int retval = 0;
				
				if( shift1.getIsActive() != shift2.getIsActive() )
					retval = shift1.getIsActive() ? -1 : 1;
				
				if( retval == 0 )
					retval = DateUtils.compareDates(shift1.getStartDateTime(), shift2.getStartDateTime());
				
				if( retval == 0 )
					retval = shift1.get_id().compareTo(shift2.get_id());
				
				return retval;
			}
		});

		// The count must be rebuilt after every sort, because header ids are decided from it.
		activeShiftCount = 0;
		for( HCShift x : viewModel.shifts )
			if (x.getIsActive())
				activeShiftCount++;
	}
	
	private void loadShifts()
	{
		// A call made while a request is in flight is dropped, not queued. A status broadcast
		// arriving during the onResume load therefore starts no second request.
		if( isLoading )
			return;
		
		isLoading = true;
		
		ServerApi.getInstance().getShifts(this, new ApiRequestCallback() {
			@Override
			public void apiRequestFailed(Exception e)
			{
				// Cleared before the isActive check, so a response arriving after the activity
				// stops being active does not block later loads.
				isLoading = false;
				if( !isActive() )
					return;
				
				refreshUi();
			}
			
			@Override
			public void apiRequestSucceeded(Object retval)
			{
				isLoading = false;
				if( !isActive() )
					return;
				
				ServerApi.ShiftsResponse response = (ServerApi.ShiftsResponse) retval;
				// On a null or failed response the old list is kept, but refreshUi and setShifts
				// still run.
				if( response != null && response.isOk() )
				{
					viewModel.shifts.clear();
					viewModel.shifts.addAll(response.shifts);
					// The manual shift is stored in the session on every good response. It is
					// added to the list only when it is valid.
					HCManualShift manualShift = new HCManualShift(response.roles);
					viewModel.session.setManualShift(manualShift);
					if( manualShift.isValid() )
					{
						viewModel.shifts.add(manualShift);
					}
					integratedShifts.clear();
					integratedShifts.addAll(response.integratedShifts);
				}

				refreshUi();
				
				// update the shifts info stored in the session
				viewModel.session.setShifts(new ArrayList<>(viewModel.shifts));
			}
		});
	}
	
	private void refreshUi()
	{
		sortShifts();

		// Sorting first keeps activeShiftCount matched to the data the adapter is told about.
		adapter.notifyDataSetChanged();
		updateEmptyState();
		
		showCoachMark();
	}
	
	private void showCoachMark()
	{
		// Needs both no current popup and the add menu view, which is found only after the menu is
		// posted. It is called from refreshUi and from that posted runnable, so whichever runs
		// second has the view. The manager may return null, in which case nothing is shown.
		if (coachMark == null && addMenuView != null)
		{
			coachMark = CoachMarkManager
					.getInstance()
					.createCoachMark(
					this,
					addMenuView,
					R.string.coach_mark_add_shift,
					2,
					65540);

			if (coachMark != null)
			{
				coachMark.setOffsetX(-20);
				coachMark.showCoachMark();
			}
		}
	}
	
	/**
	 * Text and colour follow the profile's automated flag. The button is shown only when the
	 * profile has shifts, the list is visible, and at least one shift has a non-null id other than
	 * "0", at least one role, and a first role whose type is not "restricted". A list holding only
	 * a shift with id "0" hides it.
	 */
	private void updateAutoScheduleButton()
	{
		boolean hasShifts = viewModel.session.getProfile().hasShifts();
		
		if (hasShifts)
		{
			if (viewModel.session.getProfile().getShiftsAutomated())
			{
				autoScheduleButton.setText(R.string.shifts_disable_automated);
				autoScheduleButton.setTextColor(
					 ContextCompat.getColorStateList(this,
							R.color.cureatr_blue_button));
			}
			else
			{
				autoScheduleButton.setText(R.string.shifts_enable_automated);
				autoScheduleButton.setTextColor(
					 ContextCompat.getColorStateList(this, R.color.green_text_button));
			}
		}
		
		boolean show = hasShifts && listContainer.getVisibility() == View.VISIBLE;
		if (show && viewModel.shifts != null)
		{
			for (HCShift curr : viewModel.shifts)
			{
				if (curr.get_id() != null && curr.getRoles().size() > 0
						&& !curr.get_id().equalsIgnoreCase("0")
						&& !curr.getRoles().get(0).getType().equalsIgnoreCase("restricted"))
				{
					show = true;
					break;
				}
				// show is reset for each non-matching shift and set on the first match. It ends
				// true only if some shift matches, and an empty list leaves it unchanged.
				show = false;
			}
		}
		autoScheduleButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	private void updateEmptyState()
	{
		// Progress shows only while a load runs and nothing is listed, so cached shifts stay
		// visible during a reload.
		if (isLoading && adapter.getItemCount() == 0)
		{
			listContainer.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			emptyContainer.setVisibility(View.GONE);
		}
		else if (adapter.getItemCount() == 0)
		{
			listContainer.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			emptyContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			listContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			emptyContainer.setVisibility(View.GONE);
		}
		
		// Must run after the visibility changes above, because it reads the list container's
		// visibility.
		updateAutoScheduleButton();
	}

	@Override
	public void openShift(HCShift shift)
	{
		dismissCoachMark();

		// Manual shifts open the services screen with their roles under request code 200, and an
		// OK result reloads the list. Other shifts open the editor without waiting for a result.
		if (shift.getIsManual())
		{
			Intent intent = ServicesActivity
				.createIntent(this, shift.getRoles());
			startActivityForResult(intent, 200);
		}
		else
		{
			startActivity(ShiftEditActivity.createIntent(this, shift, null));
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// BaseActivity methods
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 200)
		{
			loadShifts();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LogHelper.logDebug(TAG, "onCreate: %s", this);
		// All setup is skipped when the activity is already finishing.
		if( isFinishing() )
			return;

		// init view model
		viewModel = new ViewModelProvider(this).get(ShiftsViewModel.class);

		// set up the ui
		if (SessionManager.getCurrent().isScreenshotDisabled())
		{
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		}

		setContentView(R.layout.shifts);
		setupToolbar(R.string.title_shifts, true);
		
		listContainer = (ViewGroup) findViewById(R.id.shifts_list_container);
		RecyclerView shiftsList = (RecyclerView) findViewById(R.id.shifts_list);
		autoScheduleButton = (Button) findViewById(R.id.shifts_auto_schedule_button);
		progressBar = (ProgressBar) findViewById(R.id.shifts_progress);
		emptyContainer = (ViewGroup) findViewById(R.id.shifts_empty_container);
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
		Drawable divider = this.getDrawable(R.drawable.table_row_divider);
		if (divider != null)
		{
			dividerItemDecoration.setDrawable(divider);
		}
		
		shiftsList.setLayoutManager(linearLayoutManager);
		adapter = new ShiftsRecyclerViewAdapter(this, viewModel.shifts,integratedShifts);
		shiftsList.setAdapter(adapter);
		shiftsList.addItemDecoration(dividerItemDecoration);
		adapter.setShiftClickListener(this);
		
		StickyHeaderDecoration sd = new StickyHeaderDecorationBuilder()
				.setAdapter(adapter)
				.setRecyclerView(shiftsList)
				.setHeaderAdapter(new SectionHeaderAdapter())
				.setOverlay(false)
				.build();
		
		
		shiftsList.setScrollContainer(true);
		shiftsList.addItemDecoration(sd);

		// Any drag or fling dismisses the coach mark, and returning to idle does not bring it
		// back.
		shiftsList.addOnScrollListener(new RecyclerView.OnScrollListener()
		 {
			 @Override
			 public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			 {
				 super.onScrollStateChanged(recyclerView, newState);

				 // if it's scrolling or flinging, remove the coach mark popup
				 if (newState != RecyclerView.SCROLL_STATE_IDLE)
					 dismissCoachMark();
			 }
		 });

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.shifts_menu,menu);

		//Wait for this so we can find the view properly
		new Handler().post(new Runnable(){
			@Override
			public void run()
			{
				// addMenuView stays null until this runs, which keeps earlier showCoachMark calls
				// from doing anything.
				addMenuView = findViewById(R.id.menu_add);

				showCoachMark();
			}
		});

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The services screen opens with null roles and no result request, so new shifts appear
		// only through the reload in onResume.
		if( item.getItemId() == R.id.menu_add )
		{
			dismissCoachMark();
			Intent intent = ServicesActivity
					.createIntent(this, null);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Paired with the registration in onResume, so status updates are handled only while the
		// activity is resumed.
		DataStoreBroadcastManager.getInstance().unregisterReceiver(userStatusReceiver);

		// The reference is not cleared, so showCoachMark will not create another popup while it is
		// set.
		if (coachMark != null)
			coachMark.dismissIfShown();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The cached list is shown first. loadShifts then sets isLoading before updateEmptyState
		// runs, so an empty list shows the progress bar rather than the empty view.
		sortShifts();
		adapter.notifyDataSetChanged();

		loadShifts();
		
		updateEmptyState();

		DataStoreBroadcastManager.getInstance().registerReceiver(userStatusReceiver,
				"com.seldeno.messenger.intent.action.USER_STATUS_UPDATED");
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// ShiftsRecyclerViewAdapter.ShiftClickListener methods
	@Override
	public void onShiftClicked(HCShift shift)
	{
		openShift(shift);
	}


	/**
	 * The profile flag is flipped at once and sent to the server. It is restored on failure or a
	 * null result. For example, false becomes true and is sent; if the request fails, it goes back
	 * to false. A confirmation dialog appears only when disabling succeeds.
	 */
	public void onClickAutoSchedule(View view)
	{
		showProgress();
		
		final boolean wasAutomated = viewModel.session.getProfile().getShiftsAutomated();
		final boolean automated = !wasAutomated;
		
		viewModel.session.getProfile().setShiftsAutomated(automated);
		
		ServerApi.getInstance().setAutoSchedule(this, automated, new ApiRequestCallback()
		{
			@Override
			public void apiRequestFailed(Exception e)
			{
				// Progress is hidden before the isActive check, so it is dismissed even when the
				// rest of the callback is skipped.
				hideProgress();
				if (!isActive())
					return;
				
				viewModel.session.getProfile().setShiftsAutomated(wasAutomated);
				
				Toast.makeText(ShiftsActivity.this, R.string.shifts_save_auto_schedule_failure, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void apiRequestSucceeded(Object retval)
			{
				hideProgress();
				if (!isActive())
				{
					return;
				}
				
				if (retval == null)
				{
					viewModel.session.getProfile().setShiftsAutomated(wasAutomated);
					Toast.makeText(ShiftsActivity.this, R.string.shifts_save_auto_schedule_failure, Toast.LENGTH_LONG).show();
				}
				else if (wasAutomated)
				{
					BaseDialogFragment dlg = new BaseDialogFragment();
					dlg.setTitle(getString(R.string.shifts_automated_shifts_disabled_alert_title));
					dlg.setMessage(getString(R.string.shifts_automated_shifts_disabled_alert_message));
					dlg.show(getSupportFragmentManager(), "shifts-automated-dialog");
				}
			}
		});
	}

	/**
	 * On a user status update, the button is refreshed from the profile at once and the shifts are
	 * reloaded.
	 */
	private final BroadcastReceiver userStatusReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if( "com.seldeno.messenger.intent.action.USER_STATUS_UPDATED".equals(intent.getAction()) )
			{
				updateAutoScheduleButton();
				// reload the shifts
				loadShifts();
			}
		}
	};
}
