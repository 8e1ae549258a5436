/*
 * Fills a profile screen from the inherited profile and profileName state. onCreateView binds the
 * views and onCreate gets the ViewModel that holds patient tokens. onActivityCreated wires the
 * click handlers and may ask the server to re-fetch the profile. updateViews writes the name,
 * status, coverage, pager, image and role fields, and onResume reloads roles and, for someone
 * else's profile, asks ServerApi for threads and patients. Server callbacks check that the
 * fragment is still attached before touching views, then render at most three rows each through
 * small row adapters whose clicks open the matching activity with a slide transition and log an
 * analytics event.
 */
package com.seldeno.messenger.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seldeno.messenger.ImageViewerActivity;
import com.seldeno.messenger.NewThreadActivity;
import com.seldeno.messenger.PatientProfileActivity;
import com.seldeno.messenger.PhotoPickerActivity;
import com.seldeno.messenger.ProfilePatientsActivity;
import com.seldeno.messenger.ProfileThreadsActivity;
import com.seldeno.messenger.ServiceUsersActivity;
import com.seldeno.messenger.ThreadActivity;
import com.seldeno.messenger.data.models.HCPatient;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.ui.InboxRowView;
import com.seldeno.messenger.ui.ServiceRowView;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.ProfileDisplayUtil;
import unnamed.ServerApi;

/**
 * Fragment for showing a user's public profile information.
 */
public class ProfileViewFragment extends BaseProfileFragment
{
	/**
	 * View references filled by onCreateView; no method below null-checks them, so each assumes
	 * onCreateView has already run.
	 */
	private LinearLayout messageContainer;
	private LinearLayout infoContainer;
	private LinearLayout pagerNumberLayout;
	private TextView coverageText;
	private TextView specialtyText;
	private TextView extraText;
	private TextView institutionText;
	private TextView sendMessageLabel;
	private TextView pagerNumberText;
	private TextView profileNameText;
	private TextView provisionedText;
	private TextView statusLabel;
	private TextView threadsHeader;
	private ImageView profileImage;
	private TextView titleText;
	private ImageView profileBorder;
	private View profileImageNag;
	private ImageView statusIcon;
	private View threadsProgress;
	private View threadsContainer;
	private TextView threadsFooter;
	private TextView rolesHeader;
	private LinearLayout threadsList;
	private View rolesContainer;
	private LinearLayout rolesList;
	private View patientsProgress;
	private View patientsContainer;
	private TextView patientsHeader;
	private LinearLayout patientsList;
	private TextView patientsFooter;
	
	/**
	 * Obtained in onCreate with this fragment as the ViewModelProvider owner, so the token map
	 * outlives configuration changes; loadPatients fills it and patient row clicks read it.
	 */
	private ProfileViewModel viewModel;

	/**
	 * Holds the patient access tokens keyed by patient id.
	 */
	public static class ProfileViewModel extends ViewModel
	{
		/**
		 * Maps patient id to the access token taken from PatientsPage.labels; putAll overwrites an
		 * existing id with the newer value and nothing removes entries, so tokens from earlier
		 * loads remain.
		 */
		final private HashMap<String, String> patientTokens = new HashMap<>();
	}
	
	/**
	 * Updates the status label, status icon and message container for the profile.
	 */
	private void updateStatusViews()
	{
		// profile must be non-null here; updateViews calls this only inside its non-external
		// branch after checking profile.
		int messageResId = ProfileDisplayUtil.getMessageBackgroundResId(profile);
		int colorResId = ProfileDisplayUtil.getStatusColorResId(profile);
		int iconResId = ProfileDisplayUtil.getStatusIconResId(profile);
		
		String statusStr = ProfileDisplayUtil.getStatusText(getContext(), profile);
		
		messageContainer.setBackgroundResource(messageResId);
		
		// One colour is applied to both the send-message label and the status label, so the two
		// always match.
		int statusColor = ContextCompat.getColor(requireContext(), colorResId);
		
		sendMessageLabel.setTextColor(statusColor);
		statusLabel.setTextColor(statusColor);
		statusLabel.setText(statusStr);
		// The provisioned notice shows only when the profile is neither an active user nor
		// external, for example an internal profile that is not yet active.
		provisionedText.setVisibility(profile.isActiveUser() || profile.isExternal() ? View.GONE : View.VISIBLE);
		statusIcon.setImageResource(iconResId);
	}

	/**
	 * Returns the profile name, falling back to the profile's first name.
	 */
	private String getDisplayName()
	{
		// An empty or null profileName falls back to the profile's first name, and with no profile
		// either, to an empty string.
		if (TextUtils.isEmpty(profileName))
			return profile != null ? profile.getFirstName() : "";
		else
			return profileName;
	}
	
	/**
	 * Loads the profile's threads from the server and shows up to three of them.
	 */
	private void loadThreads()
	{
		// No threads are listed for the user's own profile, so no request is made.
		if (isCurrentUserProfile())
			return;
		
		// The spinner shows only while the list is still empty; on a later onResume the earlier
		// rows stay visible during the refresh instead of a spinner.
		threadsProgress.setVisibility(threadsList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
		
		threadsHeader.setText(getString(R.string.profile_threads_header, getDisplayName()));
		
		// Weak references let the callback see that the context or fragment is gone, and together
		// with isAttachedAndActive keep it from touching views of a detached fragment.
		final WeakReference contextReference = new WeakReference(getContext());
		final WeakReference fragmentReference = new WeakReference(this);
		
		ServerApi.getInstance().loadProfileThreads(requireContext(), profile, null, new ApiRequestCallback() {
			@Override
			public void apiRequestFailed(Exception exception)
			{
				ProfileViewFragment fragment = (ProfileViewFragment) fragmentReference.get();
				
				if (contextReference.get() != null && fragment != null && fragment.isAttachedAndActive())
				{
					// On failure only the spinner is hidden; existing rows and the container's
					// visibility stay as they were.
					threadsProgress.setVisibility(View.GONE);
				}
			}

			@Override
			public void apiRequestSucceeded(Object object)
			{
				// A null result is ignored, leaving the spinner in whatever state it had.
				if (object == null)
					return;
				
				ProfileViewFragment fragment = (ProfileViewFragment) fragmentReference.get();
				
				if (contextReference.get() != null && fragment != null && fragment.isAttachedAndActive())
				{
					ServerApi.ThreadListResult result = (ServerApi.ThreadListResult) object;
					
					// Rows are cleared before re-adding so that repeated loads from onResume don't
					// stack duplicates.
					threadsList.removeAllViews();
					
					List<HCThread> threads = result.threads;
					
					boolean hasThreads = threads.size() > 0;
					
					if (hasThreads)
					{
						ThreadRowAdapter adapter = new ThreadRowAdapter(threads, getLayoutInflater());
						
						// At most three rows are drawn: with 5 threads, rows 0 to 2 appear and the
						// footer shows because 5 > 3; with exactly 3 threads the footer stays
						// hidden.
						for (int i = 0; i < adapter.getCount() && i < 3; i++)
						{
							View rowView = adapter.createRowView(i, threadsList);
							threadsList.addView(rowView);
						}
					}
					
					threadsProgress.setVisibility(View.GONE);
					threadsContainer.setVisibility(hasThreads ? View.VISIBLE : View.GONE);
					threadsFooter.setVisibility(threads.size() > 3 ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	/**
	 * Loads the profile's patients from the server and shows up to three of them.
	 */
	private void loadPatients()
	{
		// Patients are skipped for the user's own profile, when patient-centric mode is off for
		// the session, and for external profiles; profile is dereferenced here, and onResume calls
		// this only after checking it is non-null.
		if (isCurrentUserProfile() || !getSession().isPatientCentricEnabled() || profile.isExternal())
			return;
		
		patientsProgress.setVisibility(patientsList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
		
		patientsHeader.setText(getString(R.string.profile_patients_header, getDisplayName()));
		
		final WeakReference contextReference = new WeakReference(getContext());
		final WeakReference fragmentReference = new WeakReference(this);
		
		ServerApi.getInstance().loadProfilePatients(requireContext(), profile, null, new ApiRequestCallback() {
			@Override
			public void apiRequestFailed(Exception exception)
			{
				ProfileViewFragment fragment = (ProfileViewFragment) fragmentReference.get();
				
				if (contextReference.get() != null && fragment != null && fragment.isAttachedAndActive())
				{
					patientsProgress.setVisibility(View.GONE);
				}
			}

			@Override
			public void apiRequestSucceeded(Object object)
			{
				if (object == null)
					return;
				
				ProfileViewFragment fragment = (ProfileViewFragment) fragmentReference.get();
				
				if (contextReference.get() != null && fragment != null && fragment.isAttachedAndActive())
				{
					ServerApi.PatientsPage page = (ServerApi.PatientsPage) object;
					
					patientsList.removeAllViews();
					
					boolean hasPatients = page.patients.size() > 0;
					
					if (hasPatients)
					{
						PatientRowAdapter adapter = new PatientRowAdapter(page.patients, getLayoutInflater());
						
						for (int i = 0; i < adapter.getCount() && i < 3; i++)
						{
							View rowView = adapter.createRowView(i, patientsList);
							patientsList.addView(rowView);
						}
					}
					
					patientsContainer.setVisibility(hasPatients ? View.VISIBLE : View.GONE);
					patientsProgress.setVisibility(View.GONE);
					patientsFooter.setVisibility(page.patients.size() > 3 ? View.VISIBLE : View.GONE);
					// Tokens are stored after the rows are built, but row clicks look them up at
					// click time, so they still find these entries.
					viewModel.patientTokens.putAll(page.labels);
				}
			}
		});
	}

	/**
	 * Shows the profile's roles from the HCProfile object.
	 */
	private void loadRoles()
	{
		// view starts as the roles container with GONE, so an external profile skips the branch
		// and just ends with the container hidden.
		View view = rolesContainer;
		int visibility = View.GONE;
		
		if (!profile.isExternal())
		{
			rolesList.removeAllViews();
			// The header reads as the user's own services on their own profile and otherwise
			// includes the display name.
			rolesHeader.setText(isCurrentUserProfile() ? getString(R.string.profile_services_header_my) : getString(R.string.profile_services_header_other, getDisplayName()));
			
			ArrayList<HCRole> roles = profile.getRoles();
			boolean hasRoles = roles.size() > 0;
			
			if (hasRoles)
			{
				RoleRowAdapter adapter = new RoleRowAdapter(roles, getLayoutInflater());
				
				// Unlike threads and patients, every role is listed, with no cap and no footer.
				for (int i = 0; i < adapter.getCount(); i++)
				{
					view = adapter.createRowView(i, rolesList);
					rolesList.addView(view);
				}
			}
			
			// The loop reuses view for each row, so it is pointed back at the container before the
			// final setVisibility; otherwise the last row, not the container, would be shown or
			// hidden.
			view = rolesContainer;
			visibility = hasRoles ? View.VISIBLE : View.GONE;
		}
		
		view.setVisibility(visibility);
	}
    
    /**
     * Builds patient rows from a list; as an inner class it reads the fragment's viewModel and
     * getListener when a row is clicked.
     */
    private class PatientRowAdapter 
    {
    	final private List<HCPatient> patients;
		final private LayoutInflater inflater;
		
		PatientRowAdapter(List<HCPatient> patients, LayoutInflater inflater)
		{
			this.patients = patients;
			this.inflater = inflater;
		}
		
		int getCount()
		{
			return patients.size();
		}
		
		/**
		 * Creates a view for a row in the patient list.
		 */
		View createRowView(int position, ViewGroup parent)
		{
			View view = inflater.inflate(R.layout.profile_patient_row, parent, false);
			
			final HCPatient patient = patients.get(position);
			
			TextView nameText = (TextView) view.findViewById(R.id.patient_name);
			
			nameText.setText(patient.getDisplayName());
			
			view.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v)
				{
					Activity activity = getListener();
					
					// A patient with no stored token gives null from the map, and that null is
					// passed on to createIntent.
					String patientToken = viewModel.patientTokens.get(patient.get_id());
					Intent intent = PatientProfileActivity.createIntent(activity, patient, patientToken);
					
					startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
					Analytics.logEvent("View_Patient_from_User");
				}
			});
			
			return view;
		}
    }
	
	/**
	 * Builds inbox-style rows for threads; each row opens ThreadActivity with only the thread id.
	 */
	private class ThreadRowAdapter 
	{
		final private List<HCThread> threads;
		private final LayoutInflater inflater;
		
		ThreadRowAdapter(List<HCThread> threads, LayoutInflater inflater)
		{
			this.threads = threads;
			this.inflater = inflater;
		}
		
		int getCount()
		{
			return threads.size();
		}
		
		/**
		 * Creates a view for a row in the thread list.
		 */
		View createRowView(int position, ViewGroup parent)
		{
			InboxRowView view = (InboxRowView) inflater.inflate(R.layout.inbox_row, parent, false);
			
			view.findViews();
			
			final HCThread thread = threads.get(position);
			
			view.setThread(thread);
			view.setMainBackgroundResource(thread);
			
			view.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v)
				{
					Activity activity = getListener();
					
					Intent intent = ThreadActivity.createIntent(activity, thread.get_id());
					
					startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
					Analytics.logEvent("View_Thread_from_User");
				}
			});
			
			return view;
		}
	}
	
	/**
	 * Builds one service row per role; a click opens ServiceUsersActivity by role name rather than
	 * by id.
	 */
	private class RoleRowAdapter 
	{
		final private List<HCRole> roles;
		private final LayoutInflater inflater;
		
		RoleRowAdapter(List<HCRole> roles, LayoutInflater inflater)
		{
			this.roles = roles;
			this.inflater = inflater;
		}
		
		int getCount()
		{
			return roles.size();
		}
		
		View createRowView(int position, ViewGroup parent)
		{
			ServiceRowView view = (ServiceRowView) inflater.inflate(R.layout.service_row, parent, false);
			
			view.findViews();
			
			final HCRole role = roles.get(position);

			view.bindText(role.getName());
			
			view.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v)
				{
					Activity activity = getListener();
					
					Intent intent = ServiceUsersActivity.createRoleNameIntent(activity, role.getName());
					startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
					Analytics.logEvent("View_Role_from_User");
				}
			});
			
			return view;
		}
	}
	
	/**
	 * Returns a new instance of this fragment. 
	 */
    public static ProfileViewFragment newInstance()
    {
    	// Returns a fragment with no arguments bundle, so onActivityCreated skips its re-fetch
    	// branch unless arguments are set afterwards.
    	LogHelper.logDebug("ProfileViewFragment", "newInstance");
    	
		return new ProfileViewFragment();
    }
    
    /*
     * Private methods
     */
    /**
     * Handles onClick event for the send message container.
     */
	private void composeMessage()
	{
		// The profile travels as an extra to NewThreadActivity; unlike the other navigation
		// handlers, this one applies no slide transition.
		Intent intent = NewThreadActivity.createIntent(getContext());
		NewThreadActivity.putProfileExtra(intent, profile);
		
		startActivity(intent);
		
		Analytics.logEvent("Compose_Message_From_User");
	}
    
	/**
	 * Handles onClick for the "View all patients" link.
	 */
	private void viewAllPatients()
	{
		// getListener supplies the activity used both to build the intent and to apply the slide
		// transition after starting it.
		Activity activity = getListener();
		
		Intent intent = ProfilePatientsActivity.createIntent(activity, profile);
		
		startActivity(intent);
		
		activity.overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
		
		Analytics.logEvent("View_All_Patients_from_User");
	}
	
    /**
     * Handles onClick event for the image nag and image views. 
     */
	private void onProfileImageClicked(View v)
    {
		// Three outcomes: on the user's own profile with no image a photo chooser opens, on any
		// profile with an image the viewer opens, and on someone else's profile without an image
		// nothing happens.
		if (profile != null)
		{
	    	if (isCurrentUserProfile() && !profile.hasProfileImage())
	    	{
				// With a camera, a popup offers gallery or camera and drops the delete item since
				// there is no photo to delete; without a camera the gallery opens directly.
				if (PhotoPickerActivity.hasCamera(requireContext()))
				{
					PopupMenu popupMenu = new PopupMenu(getContext(), v);
	    			popupMenu.inflate(R.menu.photo_picker_menu);
	    			popupMenu.getMenu().removeItem(R.id.menu_delete_photo);
	    			
	    			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							Intent intent = null;
							
							if (item.getItemId() == R.id.menu_pick_photo)
							{
								intent = PhotoPickerActivity.createGalleryIntent(getContext());
							}
							else if (item.getItemId() == R.id.menu_take_photo)
							{
								intent = PhotoPickerActivity.createCameraIntent(getContext());
							}
							else
							{
								// Unknown items return false without starting anything; the
								// gallery and camera items start the picker with the same request
								// code as the no-camera branch.
								return false;
							}
							
							startActivityForResult(intent, 5000);
							return false;
						}
					});
					popupMenu.show();
				}
				else
				{
					Intent intent = PhotoPickerActivity.createGalleryIntent(getContext());
					
					startActivityForResult(intent, 5000);
				}
	    	}
	    	else if (profile.hasProfileImage())
	    	{
		    	Intent intent;
		    	
		    	intent = ImageViewerActivity.createIntent(getContext(), profile);
		    					
				startActivity(intent);
	    	}
		}
    }
    
	/**
	 * Handles onClick for the "View all threads" link.
	 */
	private void viewAllThreads()
	{
		Activity activity = getListener();
		
		// Unlike viewAllPatients, this also passes profileName so the threads screen can use the
		// same name shown here.
		Intent intent = ProfileThreadsActivity.createIntent(activity, profile, profileName);
		
		startActivity(intent);
		
		activity.overridePendingTransition(R.anim.slide_in_right_full, R.anim.slide_out_left_full);
		
		Analytics.logEvent("View_All_Threads_from_User");
	}

	@Override
	protected void updateViews()
	{
		// Defaults cover a missing profile: pagerNumber starts as "NA", so with profile null the
		// pager row still shows "NA", while recipientType is a visibility flag that turns VISIBLE
		// only for external profiles.
		int displayNagView = View.GONE;
		int recipientType = View.GONE;
		String institution = "";
		String name = "";
		String specialty = "";
		String title = "";
		String pagerNumber = "NA";
		String extra = "";
			
		if (profile != null)
		{
			// An external profile shows its first name on the institution line plus a fixed
			// external-recipient note, and hides messaging and coverage; recipientType becomes
			// VISIBLE so the info container is hidden further down.
			if (profile.isExternal())
			{
				institution = profile.getFirstName();
				extra = getString(R.string.profile_external_recipient);
				messageContainer.setVisibility(View.GONE);
				coverageText.setVisibility(View.GONE);
				recipientType = View.VISIBLE;
			}
			else
			{
				name = profile.getFullName();
				institution = profile.getInstitutionName();
				specialty = profile.getSpecialty();
				title = profile.getTitle();
				pagerNumber = profile.getPagerNumber();

				updateStatusViews();
			
				// The send-message container shows only for someone else's profile when the
				// session allows sending and the profile can receive messages.
				if (isCurrentUserProfile() || profile.isExternal() || !getSession().isMessageSendingEnabled())
					messageContainer.setVisibility(View.GONE);
				else
					messageContainer.setVisibility(profile.canReceiveMessages() ? View.VISIBLE : View.GONE);

				if (profile.isCovered())
				{
					coverageText.setVisibility(View.VISIBLE);
					
					// With a known coverer, the text is the formatted coverage label, plus a
					// bullet and the coverer's title when that title is non-empty; an unknown
					// coverer gets a fixed string instead.
					HCProfile coverageProfile = profile.getCoverageProfile(getSession());
					String coverageTitle;
					
					if (coverageProfile != null)
					{
						coverageTitle = String.format(getString(R.string.directory_coverage_label), coverageProfile.getFullName());
						
						String t = coverageProfile.getTitle();
						if (t.length() > 0)
						{
							coverageTitle = TextUtils.concat(coverageTitle, " • ", t).toString();
						}
					}
					else
					{
						coverageTitle = getString(R.string.directory_coverage_unknown);
					}
					
					// The text is parsed as HTML, so markup in the format string or the profile
					// fields is rendered; API 24 and up passes the legacy mode flag, and older
					// versions use the one-argument form.
					CharSequence sequence;
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						sequence = Html.fromHtml(coverageTitle,Html.FROM_HTML_MODE_LEGACY);
					}
					else
					{
						sequence = Html.fromHtml(coverageTitle);
					}
					
					coverageText.setText(sequence);
				}
				else
				{
					coverageText.setVisibility(View.GONE);
				}
			}
		}
		
		// The default image is used only when the user views their own profile, it has no image
		// and no picked photo is pending; in every other case loadProfileImage fills the view.
		boolean needImage = isCurrentUserProfile() && !profile.hasProfileImage() && !hasPendingPhoto();
   
		// Show the nag label if the user is viewing their own profile, and the profile has no image.
		displayNagView = needImage ? View.VISIBLE : View.GONE;

		// If we don't have an image loaded yet, set the default
		if (needImage)
		{
			// Default image
			Bitmap bitmap = getSession().loadBitmap(getContext(), 2131231120);
			
			profileImage.setImageBitmap(bitmap);
		}
		else
		{
			loadProfileImage(profileImage);
		}
		
		// Set profile details.
		profileNameText.setText(TextUtils.isEmpty(profileName) ? name : profileName);
		institutionText.setText(institution);
		extraText.setText(extra);
		extraText.setVisibility(TextUtils.isEmpty(extra) ? View.GONE : View.VISIBLE);
		
		// Display the nag message since they don't have an image.
		profileImageNag.setVisibility(displayNagView);
		// The info container hides when the institution is null or empty, or when the profile is
		// external (recipientType VISIBLE).
		infoContainer.setVisibility(institution == null || institution.length() == 0 || recipientType != View.GONE ? View.GONE : View.VISIBLE);
		specialtyText.setText(specialty);
		titleText.setText(title);	
		
		// pagerNumber must be non-null here; an empty pager number hides the whole pager row.
		if (pagerNumber.length() > 0)
		{
			pagerNumberLayout.setVisibility(View.VISIBLE);
			pagerNumberText.setText(pagerNumber);
		}
		else
		{
			pagerNumberLayout.setVisibility(View.GONE);
		}
		
		// Roles are also drawn here, so a profile update refreshes them without waiting for
		// onResume.
		if (profile != null)
		{
			loadRoles();
		}
	}

	
    /*
     * Overrides of Fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        LogHelper.logDebug("ProfileViewFragment", "onActivityCreated: %s", this);
        
    	// Returns before wiring any listener or default image when the fragment is no longer
    	// attached and active.
    	if (!isAttachedAndActive())
    	{
    		return;
    	}
    	
        loadDefaultImage(profileImage);
        
        // Initial visibility.
        profileBorder.setVisibility(isCurrentUserProfile() ? View.VISIBLE : View.GONE);
        
        profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onProfileImageClicked(v);
			}
		});

        profileImageNag.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v)
        	{
                onProfileImageClicked(v);
        	}
        });
        
        // Click on messages label in status text
        messageContainer.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v)
			{
				composeMessage();
			}
		});
        
        threadsFooter.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v)
			{
				viewAllThreads();
			}
		});
        
        patientsFooter.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v)
			{
				viewAllPatients();
			}
		});
        
        Bundle args = getArguments();
        
        if (args != null)
        {
	        // When the arguments carry the profile id key, the profile is re-fetched using
	        // profile's own id plus the optional patient token type and id; the callback is null,
	        // so the result is not handled here.
	        if (args.containsKey("EXTRA_INPUT_PROFILE_ID"))
	        {
	        	String patientAccessTokenType = args.getString("EXTRA_INPUT_PATIENT_ACCESS_TOKEN_TYPE");
				String patientAccessTokenId = args.getString("EXTRA_INPUT_PATIENT_ACCESS_TOKEN_ID");
	        	ServerApi.getInstance().fetchProfile(requireContext(), profile.get_id(), patientAccessTokenType, patientAccessTokenId, null);
	        }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	LogHelper.logDebug("ProfileViewFragment", "onCreateView: %s", this);
    	
    	// Each view field is bound here once per view creation; the loaders and updateViews rely
    	// on these references.
    	View view = inflater.inflate(R.layout.profile_view_fragment, container, false);
			
		profileBorder = (ImageView) view.findViewById(R.id.profile_border);
		profileImage = (ImageView) view.findViewById(R.id.profile_image);
		profileNameText = (TextView) view.findViewById(R.id.profile_name);
		institutionText = (TextView) view.findViewById(R.id.profile_institution);
		extraText = (TextView) view.findViewById(R.id.profile_extra);
		profileImageNag = view.findViewById(R.id.profile_image_nag);
		messageContainer = (LinearLayout) view.findViewById(R.id.profile_message_container);
		sendMessageLabel = (TextView) view.findViewById(R.id.profile_send_message_label);
		statusIcon = (ImageView) view.findViewById(R.id.profile_status_icon);
		statusLabel = (TextView) view.findViewById(R.id.profile_status_label);
		provisionedText = (TextView) view.findViewById(R.id.profile_provisioned_message);
		coverageText = (TextView) view.findViewById(R.id.profile_coverage_message);
		infoContainer = (LinearLayout) view.findViewById(R.id.profile_info_container);
		specialtyText = (TextView) view.findViewById(R.id.profile_specialty);
		titleText = (TextView) view.findViewById(R.id.profile_title);
		pagerNumberText = (TextView) view.findViewById(R.id.profile_pager_number);
		pagerNumberLayout = (LinearLayout) view.findViewById(R.id.layout_pager_number);
		rolesContainer = view.findViewById(R.id.profile_roles_container);
		rolesHeader = (TextView) view.findViewById(R.id.profile_roles_header);
		rolesList = (LinearLayout) view.findViewById(R.id.profile_roles_list);
		threadsProgress = view.findViewById(R.id.profile_threads_progress);
		threadsContainer = view.findViewById(R.id.profile_threads_container);
		threadsHeader = (TextView) view.findViewById(R.id.profile_threads_header);
		threadsList = (LinearLayout) view.findViewById(R.id.profile_threads_list);
		threadsFooter = (TextView) view.findViewById(R.id.profile_threads_footer);
		patientsProgress = view.findViewById(R.id.profile_patients_progress);
		patientsContainer = view.findViewById(R.id.profile_patients_container);
		patientsHeader = (TextView) view.findViewById(R.id.profile_patients_header);
		patientsList = (LinearLayout) view.findViewById(R.id.profile_patients_list);
		patientsFooter = (TextView) view.findViewById(R.id.profile_patients_footer);
		
		return view;
    }

	@Override
	public void onResume()
	{
		super.onResume();
		
		// For the user's own profile only roles are refreshed, since both loaders return early for
		// it anyway; for someone else's profile all three reload on every resume, which is why
		// each loader clears its list first.
		if (isCurrentUserProfile())
		{
			loadRoles();
		}
		else if (profile != null)
		{
			loadRoles();
			loadThreads();
			loadPatients();
		}
	}
}
