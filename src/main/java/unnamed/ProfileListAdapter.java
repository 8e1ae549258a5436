/*
 * Adapts CompletionAdapter for people, services and groups in two modes. startSearch, called with
 * the filter text, either filters listItems locally or asks ServerApi, and searchRecent fetches
 * recent contacts. Each search takes an id from beginSearch, and that id comes back with the found
 * items to showResults. Server replies pass through isShown and refill the matches map, which
 * getItemView reads to highlight rows. RowViews draws the rows and is also used by
 * RecipientListAdapter, and the click handlers read the mode and listeners at tap time.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.data.models.HCSearchMatch;
import com.seldeno.messenger.util.AvatarLoader;
import com.amsconnectapp.messenger.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of people, services and groups (avatar, name, roles or members, status).
 *
 * RENDER_LIST shows the items given to setItems, filtered by name; a row opens the item (when viewing is allowed)
 * and its button sends it a message (ItemListener). RENDER_SEARCH shows the directory search for the filter text
 * (the recent contacts with searchRecent), with the matched parts highlighted; a row adds the item as a token and
 * its button opens it (ResultsListener).
 */
public class ProfileListAdapter extends CompletionAdapter {

    /**
     * Set through setRenderMode; it decides both where startSearch looks and which listener a tap
     * reaches.
     */
    public enum RenderMode {
        RENDER_LIST, RENDER_SEARCH
    }

    /**
     * Whether rows of a recipient list show an action button.
     */
    public enum ActionMode {
        ACTION, NONE
    }

    /**
     * A recipient row was tapped, or its action button.
     */
    public interface Listener {
        void onProfileClick(HCBase item);

        void onActionClick(HCBase item);
    }

    private RenderMode renderMode = RenderMode.RENDER_LIST;
    /**
     * Read by isEnabled, by each row's enabled state and by the row tap handler.
     */
    private boolean itemsEnabled = true;
    private boolean allowViewUser = true;
    /**
     * Receives RENDER_LIST taps; RENDER_SEARCH taps go to the base class's resultsListener
     * instead.
     */
    private DirectorySearchCallbacks.ItemListener itemListener;
    private DirectorySearchCallbacks.FilterListener filterListener;
    private boolean displayStatusTypeText;
    private boolean includeAPIUsers;
    private boolean ignoreRoles;
    private boolean ignoreGroups;
    /**
     * The adapter's own list: setItems copies the references in, so later edits to the caller's
     * list do not show here.
     */
    private final List<HCBase> listItems = new ArrayList<>();
    /**
     * Search highlights keyed by item unique id, replaced on each successful server reply and read
     * by getItemView in RENDER_SEARCH only.
     */
    private final Map<String, HCSearchMatch> matches = new HashMap<>();

    public ProfileListAdapter(Context context) {
        super(context);
    }

    public void setRenderMode(RenderMode mode) {
        renderMode = mode;
        // Redraws so that each row gets the icon, description and click behaviour of the new mode.
        notifyDataSetChanged();
    }

    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Whether tapping a person's row opens the person (RENDER_LIST).
     */
    public void setAllowViewUser(boolean allow) {
        // No redraw is needed, because the row tap handler reads this flag at tap time.
        allowViewUser = allow;
    }

    public void setItemListener(DirectorySearchCallbacks.ItemListener listener) {
        itemListener = listener;
    }

    /**
     * The items of RENDER_LIST; the filter shows those whose name holds the filter text.
     */
    public void setItems(List<? extends HCBase> newItems) {
        // The rows on screen stay as they are until the next startSearch filters the new items.
        listItems.clear();
        listItems.addAll(newItems);
    }

    // Search options (RENDER_SEARCH)

    public void setFilterListener(DirectorySearchCallbacks.FilterListener listener) {
        filterListener = listener;
    }

    public void setDisplayStatusTypeText(boolean display) {
        displayStatusTypeText = display;
        // Rows already drawn keep their old status line unless they are redrawn.
        notifyDataSetChanged();
    }

    /**
     * Whether the results keep API users (one-way accounts that systems send from).
     */
    public void setIncludeAPIUsers(boolean include) {
        // Like the role and group options, this is read by isShown only when a reply arrives, so
        // it affects the next search, not the rows already shown.
        includeAPIUsers = include;
    }

    public void setIgnoreRoles(boolean ignore) {
        ignoreRoles = ignore;
    }

    public void setIgnoreGroups(boolean ignore) {
        ignoreGroups = ignore;
    }

    /**
     * Shows the recent contacts (RENDER_SEARCH before anything is typed).
     */
    public void searchRecent() {
        // The id goes through SearchCallback and comes back with the reply to showResults.
        final int id = beginSearch();
        ServerApi.getInstance().searchRecent(context, false, new SearchCallback(id));
    }

    @Override
    protected void startSearch(String query) {
        if (renderMode == RenderMode.RENDER_LIST) {
            int id = beginSearch();
            // Case-insensitive substring match in the default locale: the query "SMI" becomes
            // "smi" and keeps a profile named "Jane Smith". An empty query keeps every item, since
            // contains("") is true.
            String lowerQuery = query.toLowerCase(Locale.getDefault());
            List<HCBase> found = new ArrayList<>();
            for (HCBase item : listItems) {
                // Items of any other type get the name "" from getName, so only an empty query
                // keeps them.
                if (getName(item).toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                    found.add(item);
                }
            }
            // A local filter is not limited, hence false.
            showResults(id, found, false);
            return;
        }

        // An empty query in RENDER_SEARCH clears the rows without a server call; recent contacts
        // come only through searchRecent.
        if (query.length() == 0) {
            clearResults();
            return;
        }

        int id = beginSearch();
        ServerApi.getInstance().search(context, query, !ignoreGroups, false, false, new SearchCallback(id));
    }

    /**
     * Holds the search id so that showResults gets the id of the search this reply answers.
     */
    private class SearchCallback implements ApiRequestCallback {
        private final int id;

        SearchCallback(int id) {
            this.id = id;
        }

        @Override
        public void apiRequestSucceeded(Object result) {
            List<HCBase> found = new ArrayList<>();
            boolean resultsLimited = false;
            // Old highlights are removed before the new ones are added, so matches never mixes two
            // replies.
            matches.clear();
            // Any other result type shows an empty, unlimited list.
            if (result instanceof ServerApi.BaseSearchResult) {
                ServerApi.BaseSearchResult searchResult = (ServerApi.BaseSearchResult) result;
                matches.putAll(searchResult.matches);
                for (HCBase item : searchResult.results) {
                    if (isShown(item)) {
                        found.add(item);
                    }
                }
                resultsLimited = searchResult.limited;
            }
            showResults(id, found, resultsLimited);
        }

        @Override
        public void apiRequestFailed(Exception error) {
            // A failed request shows no rows rather than keeping the previous ones.
            showResults(id, new ArrayList<HCBase>(), false);
        }
    }

    /**
     * The checks run in order, and the first that fails hides the item: items already in
     * existingItems, then roles or groups when ignored, then one-way profiles unless API users are
     * included, then a veto from filterListener. With ignoreRoles set, an HCRole is dropped before
     * filterListener is asked.
     */
    private boolean isShown(HCBase item) {
        if (existingItems.contains(item)) {
            return false;
        }
        if (ignoreRoles && item instanceof HCRole) {
            return false;
        }
        if (ignoreGroups && item instanceof HCRecipientGroup) {
            return false;
        }
        if (!includeAPIUsers && item instanceof HCProfile && ((HCProfile) item).isOneway()) {
            return false;
        }
        return filterListener == null || !filterListener.shouldFilter(item);
    }

    private static String getName(HCBase item) {
        if (item instanceof HCProfile) {
            return ((HCProfile) item).getFullName();
        } else if (item instanceof HCRole) {
            return ((HCRole) item).getName();
        } else if (item instanceof HCRecipientGroup) {
            return ((HCRecipientGroup) item).getName();
        }
        return "";
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is tappable only when the whole list is enabled and the base adapter allows that
        // position.
        return itemsEnabled && super.isEnabled(position);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        final RowViews row;
        // Reuses a recycled row only if its tag is a RowViews, which the RowViews constructor
        // sets; otherwise a new row is inflated.
        if (convertView != null && convertView.getTag() instanceof RowViews) {
            row = (RowViews) convertView.getTag();
        } else {
            row = new RowViews(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_list_row, parent, false));
        }

        final HCBase item = (HCBase) items.get(position);
        boolean searching = renderMode == RenderMode.RENDER_SEARCH;
        // Highlights apply only in RENDER_SEARCH, so list rows get no match even if matches still
        // holds one.
        row.bind(context, item, searching ? matches.get(item.getUniqueId()) : null, displayStatusTypeText);
        // The text button is used by RecipientListAdapter rows and stays hidden in this list.
        row.action.setVisibility(View.GONE);
        // In search, the button opens details through resultsListener.onResultSelected; in the
        // list, it composes a message through itemListener.onSendMessage.
        row.button.setImageResource(searching ? R.drawable.user_info : R.drawable.compose);
        row.button.setContentDescription(context.getString(searching ? R.string.cd_view_details : R.string.cd_send_message));
        row.button.setVisibility(View.VISIBLE);

        row.itemView.setEnabled(itemsEnabled);
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at tap time, because the flag can change after the row was bound.
                if (!itemsEnabled) {
                    return;
                }
                if (renderMode == RenderMode.RENDER_SEARCH) {
                    if (resultsListener != null) {
                        resultsListener.onResultAdded(item);
                    }
                } else if (allowViewUser && itemListener != null) {
                    itemListener.onViewItem(item);
                }
            }
        });
        row.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderMode == RenderMode.RENDER_SEARCH) {
                    if (resultsListener != null) {
                        resultsListener.onResultSelected(item);
                    }
                } else if (itemListener != null) {
                    itemListener.onSendMessage(item);
                }
            }
        });
        return row.itemView;
    }

    /**
     * The views of a row (layout profile_list_row), shared with RecipientListAdapter.
     */
    static class RowViews {
        final View itemView;
        final ImageView avatar;
        final TextView name;
        final TextView detail;
        final TextView status;
        final ImageView button;
        final Button action;

        RowViews(View itemView) {
            this.itemView = itemView;
            avatar = itemView.findViewById(R.id.profile_row_avatar);
            name = itemView.findViewById(R.id.profile_row_name);
            detail = itemView.findViewById(R.id.profile_row_detail);
            status = itemView.findViewById(R.id.profile_row_status);
            button = itemView.findViewById(R.id.profile_row_button);
            action = itemView.findViewById(R.id.profile_row_action);
            // The tag lets getItemView find these views again on a recycled row.
            itemView.setTag(this);
        }

        /**
         * Shows the item: a person's name with roles (or title and department) and status, a service's or a
         * group's name with its members. Parts that the search matched are highlighted.
         */
        void bind(Context context, HCBase item, HCSearchMatch match, boolean showStatus) {
            // No match means null highlights, so the name and roles show as plain text.
            JSONObject highlights = match != null ? match.getJSONObjectField("matches") : null;
            int color = ContextCompat.getColor(context, R.color.blue_3);
            // May be null; role and group rows then show no member names.
            SessionManager session = SessionManager.getCurrent();
            CharSequence detailText = "";
            String statusText = null;

            if (item instanceof HCProfile) {
                HCProfile profile = (HCProfile) item;
                AvatarLoader.loadProfileAvatar(context, avatar, profile);
                name.setText(profile.getFirstAndLastNameWithHighlights(highlights, color));
                detailText = profile.getRolesTruncatedDescriptionWithHighlights(highlights, color);
                // With no roles, falls back to title and specialty joined by a comma, such as
                // "Nurse, Cardiology"; with neither, the detail line is hidden below.
                if (detailText.length() == 0) {
                    List<String> parts = new ArrayList<>();
                    if (!TextUtils.isEmpty(profile.getTitle())) {
                        parts.add(profile.getTitle());
                    }
                    if (!TextUtils.isEmpty(profile.getSpecialty())) {
                        parts.add(profile.getSpecialty());
                    }
                    detailText = TextUtils.join(", ", parts);
                }
                // Without showStatus, statusText stays null and the status view is hidden below.
                if (showStatus) {
                    statusText = ProfileDisplayUtil.getStatusText(context, profile);
                    status.setTextColor(ContextCompat.getColor(context, ProfileDisplayUtil.getStatusColorResId(profile)));
                }
            } else if (item instanceof HCRole) {
                HCRole role = (HCRole) item;
                avatar.setImageResource(role.getAvatarDrawable());
                name.setText(role.getNameWithHighlights(highlights, color));
                if (session != null) {
                    // Lists at most 3 recipient names.
                    detailText = role.getRecipientNamesMaxNames(session, 3);
                }
            } else if (item instanceof HCRecipientGroup) {
                HCRecipientGroup group = (HCRecipientGroup) item;
                avatar.setImageResource(group.getAvatarDrawable());
                name.setText(group.getNameWithHighlights(highlights, color));
                if (session != null) {
                    detailText = group.getRecipientNamesMaxNames(session, 3);
                }
            }

            // Guards against a null from the getters above, so length() cannot throw.
            if (detailText == null) {
                detailText = "";
            }
            detail.setText(detailText);
            detail.setVisibility(detailText.length() > 0 ? View.VISIBLE : View.GONE);
            // Set even when null, so a recycled row drops the previous item's status.
            status.setText(statusText);
            status.setVisibility(statusText != null ? View.VISIBLE : View.GONE);
        }
    }
}
