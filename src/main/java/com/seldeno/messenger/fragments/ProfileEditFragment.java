/*
 * Lets the user view and edit their profile. onCreateView binds the views and restores pending
 * edits, onActivityCreated wires the click handlers and fills the fixed fields, and onResume
 * applies a selection made in an InputFragment and saves it. Specialty and title edits are held as
 * override strings over the profile values until the server accepts them, and both pickers wait
 * until the institution check has run. Managed users get read-only specialty and title rows. Photo
 * changes use the base-class upload path with request code 5000.
 */
package com.seldeno.messenger.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.seldeno.messenger.PhotoPickerActivity;
import com.seldeno.messenger.ProfileActivity;
import com.seldeno.messenger.util.CoachMarkManager;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

public class ProfileEditFragment extends BaseProfileFragment {
    private static final String TAG = "ProfileEditFragment";

    private ImageView photoView;
    private TextView nameView;
    private LinearLayout updatePhotoContainer;
    private LinearLayout specialtyContainer;
    private TextView specialtyView;
    private ImageView specialtyChevron;
    private LinearLayout titleContainer;
    private TextView titleView;
    private ImageView titleChevron;
    private TextView emailView;
    private TextView pagerView;
    private TextView institutionView;
    private TextView contactSupportView;
    private ImageView cellPhoneButton;

    /**
     * Static, so newInstance can set it before the fragment exists and onCreateView reads it
     * later; its value is shared by every instance.
     */
    public static boolean focusEnabled;
    public EditText cellPhoneInput;
    // default is to load fields from profile
    private String specialtyOverride;
    private String titleOverride;
    /**
     * Gates both pickers, and is saved in onSaveInstanceState so that a recreated fragment does
     * not fetch again.
     */
    private boolean institutionsRefreshed;

    public static ProfileEditFragment newInstance(boolean isFocused) {
        LogHelper.logDebug(TAG, "newInstance");
        focusEnabled = isFocused;
        return new ProfileEditFragment();
    }

    /**
     * Managed users never fetch; others fetch only when SessionManager.shouldRefreshSpecialties
     * asks for it. The flag is set before the request starts, so the pickers open while the list
     * may still be loading and repeated calls never start a second fetch. The progress item is
     * closed on either outcome, but only if the fragment is still attached.
     */
    private void refreshInstitutions() {
        if (!institutionsRefreshed) {
            if (profile.isManagedUser()) {
                institutionsRefreshed = true;
            } else {
                institutionsRefreshed = !SessionManager.shouldRefreshSpecialties();
            }
        }

        if (!institutionsRefreshed) {
            institutionsRefreshed = true;
            notifyListenerItem(R.string.profile_loading_institutions);
            ServerApi.getInstance().fetchInstitutions(requireContext(), false, new ApiRequestCallback()
                    {
                        @Override
                        public void apiRequestSucceeded(Object result)
                        {
                            if (isAttachedAndActive())
                                notifyListenerFinished();
                        }

                        @Override
                        public void apiRequestFailed(Exception e)
                        {
                            if (isAttachedAndActive())
                                notifyListenerFinished();
                        }
                    });
        }
    }

    /**
     * Seeds the InputFragment with the current value, the override first, and the session's
     * specialty list. The picker title is what onResume later compares against to route the
     * returned selection to the specialty.
     */
    private void showSpecialtyPicker() {
        if (!institutionsRefreshed)
            return;

        String value = specialtyOverride == null ? profile.getSpecialty() : specialtyOverride;
        ArrayList<String> specialties = getSession().getSpecialties();
        InputFragment fragment = InputFragment.newInstance(getString(R.string.title_specialty),
                value, specialties);
        getListener().pushFragment(fragment, 3, true);
    }

    /**
     * Same as the specialty picker, but with the session's title list; any returned input whose
     * title is not the specialty title is treated as a title choice.
     */
    private void showTitlePicker() {
        if (!institutionsRefreshed)
            return;

        String value = titleOverride == null ? profile.getTitle() : titleOverride;
        ArrayList<String> titles = getSession().getTitles();
        InputFragment fragment = InputFragment.newInstance(getString(R.string.title_title),
                value, titles);
        getListener().pushFragment(fragment, 3, true);
    }

    /**
     * A pending upload counts as a deletable photo. With no camera and nothing to delete, the
     * gallery is the only choice, so it opens directly without a menu. Otherwise the menu drops
     * the items that cannot apply; for example, with no camera but a stored photo it offers pick
     * and delete.
     */
    private void showPhotoMenu() {
        boolean hasCameraAccess = PhotoPickerActivity.hasCamera(requireContext());
        boolean canDeletePhoto = profile.hasProfileImage() || hasPendingPhoto();

        if (!hasCameraAccess && !canDeletePhoto) {
            startActivityForResult(PhotoPickerActivity.createGalleryIntent(getContext()), 5000);
            return;
        }

        PopupMenu menu = new PopupMenu(getContext(), updatePhotoContainer);
        menu.inflate(R.menu.photo_picker_menu);

        if (!hasCameraAccess)
            menu.getMenu().removeItem(R.id.menu_take_photo);

        if (!canDeletePhoto)
            menu.getMenu().removeItem(R.id.menu_delete_photo);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        Intent intent;

                        if (item.getItemId() == R.id.menu_pick_photo) {
                            intent = PhotoPickerActivity.createGalleryIntent(getContext());
                            startActivityForResult(intent, 5000);
                        } else if (item.getItemId() == R.id.menu_take_photo) {
                            intent = PhotoPickerActivity.createCameraIntent(getContext());
                            startActivityForResult(intent, 5000);
                        } else if (item.getItemId() == R.id.menu_delete_photo) {
                            deleteProfilePhoto();
                        }

                        return false;
                    }
                });

        menu.show();
    }

    /**
     * Runs on every resume but sends only while an override is pending; the override stays set
     * until the server confirms it.
     */
    private void saveSpecialty() {
        if (specialtyOverride != null) {
            List<Pair<String, String>> fields = new ArrayList<>();
            fields.add(new Pair<>("dept", specialtyOverride));
            saveProfileFields(fields);
            Analytics.logEvent("Specialty_Change");
        }
    }

    private void saveTitle() {
        if (titleOverride != null) {
            List<Pair<String, String>> fields = new ArrayList<>();
            fields.add(new Pair<>("title", titleOverride));
            saveProfileFields(fields);
            Analytics.logEvent("Title_Change");
        }
    }

    // Pass a list of key-value pairs to be updated
    private void saveProfileFields(List<Pair<String, String>> fields) {
        notifyListenerItem(R.string.progress_dialog_save_message);
        final WeakReference<ProfileEditFragment> weakRef = new WeakReference<>(this);

        // Each caller sends exactly one pair, so the success handler checks only the first key:
        // "dept" clears the specialty override and any other key clears the title override. On
        // failure the override is kept, so the edited value stays on screen and the next onResume
        // sends it again.
        ServerApi.getInstance().updateUserInfo(requireContext(), fields, new ApiRequestCallback()
                {
                    @Override
                    public void apiRequestSucceeded(Object result)
                    {
                        ProfileEditFragment fragment = weakRef.get();
                        if (fragment == null || !fragment.isAttachedAndActive()) {
                            return;
                        }

                        // only the field this save carried is no longer pending
                        if (fields.get(0).first.equals("dept"))
                            specialtyOverride = null;
                        else
                            titleOverride = null;
                        fragment.notifyListenerFinished();
                    }

                    @Override
                    public void apiRequestFailed(Exception e)
                    {
                        ProfileEditFragment fragment = weakRef.get();
                        if (fragment == null || !fragment.isAttachedAndActive()) {
                            return;
                        }

                        fragment.notifyListenerFinished();
                        Toast.makeText(getContext(), R.string.profile_update_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Keeps an override only when the selection differs from the profile value; choosing the
     * current specialty, or a null selection, clears it, and then no save is sent.
     */
    private void setSpecialtyOverride(String selection) {
        specialtyOverride = selection == null ||
                profile.getSpecialty().equals(selection) ? null : selection;
    }

    private void setTitleOverride(String selection) {
        titleOverride = selection == null ||
                profile.getTitle().equals(selection) ? null : selection;
    }

    @Override
    protected void updateViews() {
        // Without a stored image or a pending photo a fixed placeholder resource is shown;
        // otherwise loadProfileImage chooses between the pending bitmap and the avatar.
        if (!profile.hasProfileImage() && !hasPendingPhoto()) {
            photoView.setImageResource(2131231120);
        } else {
            loadProfileImage(photoView);
        }
        nameView.setText(profile.getFullName());
        String value = specialtyOverride == null ? profile.getSpecialty() : specialtyOverride;
        specialtyView.setText(value);
        value = titleOverride == null ? profile.getTitle() : titleOverride;
        titleView.setText(value);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug(TAG, "onActivityCreated: %s", this);

        // Stops before touching any view if the fragment is no longer attached.
        if (!isAttachedAndActive())
            return;

        loadDefaultImage(photoView);

        cellPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cellPhoneInput.setEnabled(true);
                cellPhoneInput.requestFocus(View.FOCUS_LEFT);
                showKeyboard();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPhotoMenu();
            }
        });

        // A stored number of ten or more characters is shown and locked until the phone button is
        // tapped; a shorter or missing number leaves the field editable. This reads the session's
        // own profile, not the profile from the arguments.
        if(SessionManager.getCurrent().getProfile().getCellPhoneNumber() !=null && SessionManager.getCurrent().getProfile().getCellPhoneNumber().length() >=10){
            cellPhoneInput.setText(SessionManager.getCurrent().getProfile().getCellPhoneNumber());
            cellPhoneInput.setEnabled(false);
        }else {
            cellPhoneInput.setEnabled(true);
        }

        updatePhotoContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showPhotoMenu();
                    }
                });

        if (profile != null && !profile.isManagedUser()) {
            specialtyContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showSpecialtyPicker();
                        }
                    });

            titleContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showTitlePicker();
                        }
                    });
        } else {
            // read-only fields: hide the chevrons and grey out the text
            int px = (int) (10.0f * getResources().getDisplayMetrics().density + 0.5f);

            specialtyChevron.setVisibility(View.GONE);
            specialtyView.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_2));
            specialtyView.setPadding(0, 0, px, 0);

            titleChevron.setVisibility(View.GONE);
            titleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_2));
            titleView.setPadding(0, 0, px, 0);
        }

        String contactSupport;

        // Managed and other users get different lead-in text ahead of the support link.
        if (profile != null && !profile.isManagedUser()) {
            contactSupport = getString(R.string.profile_contact_support_not_managed);
        } else {
            contactSupport = getString(R.string.profile_contact_support_managed);
        }

        SpannableStringBuilder contactSpan = new SpannableStringBuilder(contactSupport);
        String contactLink = getString(R.string.profile_contact_support_link);
        // start marks where the link text begins, so both spans cover only the appended link and
        // not the lead-in.
        int start = contactSpan.length();
        contactSpan.append(contactLink);

        contactSpan.setSpan(new ClickableSpan()
                {
                    @Override
                    public void onClick(View widget)
                    {
                        CoachMarkManager.openContactSupport(requireContext());
                    }
                }, start, contactSpan.length(), 0);

        contactSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blue_2)), start, contactSpan.length(), 0);

        contactSupportView.setText(contactSpan);
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        contactSupportView.setMovementMethod(LinkMovementMethod.getInstance());

        emailView.setText(profile.getEmailAddress());
        // A null or empty pager number is shown as NA.
        pagerView.setText(profile.getPagerNumber() != null && profile.getPagerNumber().length() > 0 ?
                profile.getPagerNumber() : "NA");
        institutionView.setText(profile.getInstitutionName());

        refreshInstitutions();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);
        View view = inflater.inflate(R.layout.profile_edit_fragment, container, false);
        photoView = (ImageView) view.findViewById(R.id.profile_edit_photo);
        nameView = (TextView) view.findViewById(R.id.profile_edit_name);
        updatePhotoContainer = (LinearLayout) view.findViewById(R.id.profile_edit_update_photo);
        specialtyContainer = (LinearLayout) view.findViewById(R.id.profile_edit_specialty_container);
        specialtyView = (TextView) view.findViewById(R.id.profile_edit_specialty);
        specialtyChevron = (ImageView) view.findViewById(R.id.profile_edit_specialty_chevron);
        titleContainer = (LinearLayout) view.findViewById(R.id.profile_edit_title_container);
        titleView = (TextView) view.findViewById(R.id.profile_edit_title);
        titleChevron = (ImageView) view.findViewById(R.id.profile_edit_title_chevron);
        emailView = (TextView) view.findViewById(R.id.profile_edit_email);
        pagerView = (TextView) view.findViewById(R.id.profile_edit_pager);
        institutionView = (TextView) view.findViewById(R.id.profile_edit_institution);
        contactSupportView = (TextView) view.findViewById(R.id.profile_edit_contact_support);
        cellPhoneInput = (EditText) view.findViewById(R.id.edit_cell_phone_no);
        cellPhoneButton = (ImageView) view.findViewById(R.id.profile_edit_cell_phone);

        // Restores the pending overrides and the refresh flag written by onSaveInstanceState; a
        // missing key gives null or false, the same as a fresh start.
        if (savedInstanceState != null) {
            specialtyOverride = savedInstanceState.getString("SAVED_OVERRIDE_SPECIALTY");
            titleOverride = savedInstanceState.getString("SAVED_OVERRIDE_TITLE");
            institutionsRefreshed = savedInstanceState.getBoolean("SAVED_INSTITUTIONS_REFRESHED");
        }

        // Focus is allowed on the phone field only when newInstance was called with isFocused
        // true.
        try {
            if (focusEnabled == true) {
                cellPhoneInput.setFocusable(true);

            } else {
                cellPhoneInput.setFocusable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }


    public void showKeyboard() {

        // Toggles the soft keyboard with SHOW_FORCED so that it opens for the phone field that has
        // just been focused.
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
    }


    @Override
    public void onResume()
    {
        // check for a pending input response
        ProfileActivity activity = (ProfileActivity) getActivity();
        // Applies the picker result before super.onResume, because the base onResume calls
        // updateViews, which then shows the new override; the saves run after that. The saved
        // input is cleared on every resume, so a selection is applied only once.
        if (activity != null) {
            String input = activity.getSavedTitle();

            if (input != null) {
                if (input.equals(getString(R.string.title_specialty)))
                    setSpecialtyOverride(activity.getSavedSelection());
                else
                    setTitleOverride(activity.getSavedSelection());
            }

            activity.clearSavedInput();
        }

        super.onResume();

        saveSpecialty();
        saveTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Overrides are written only when set, while the refresh flag is always written.
        if (specialtyOverride != null)
            outState.putString("SAVED_OVERRIDE_SPECIALTY", specialtyOverride);

        if (titleOverride != null)
            outState.putString("SAVED_OVERRIDE_TITLE", titleOverride);

        outState.putBoolean("SAVED_INSTITUTIONS_REFRESHED", institutionsRefreshed);
    }
}
