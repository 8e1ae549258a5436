/*
 * Renders one inbox row for a message thread. findViews caches the child views once after
 * inflation, then bindThread (or setThread, with every option off) fills the row from an HCThread
 * and the current session: background, unread badge, avatar, recipients, patient and subject,
 * status labels, reply marker, preview and mute icon. getDisplayProfile picks the avatar's profile
 * and getPreviewText builds the last-message line. bindThread clears the archive listener first,
 * so callers attach listeners after each bind; animateBackground and setMainBackgroundResource
 * restyle a row already bound.
 */
package com.seldeno.messenger.ui;

import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.util.AvatarLoader;
import com.seldeno.messenger.util.DateUtils;
import com.amsconnectapp.messenger.R;

import java.util.Locale;

import unnamed.SessionManager;

public class InboxRowView extends FrameLayout {
	private ViewGroup mainLayout;
	private Button archiveButton;
	private ImageView replyView;
	private ImageView checkImage;
	private TextView unreadCountView;
	private ImageView profileImageView;
	private TextView recipientsView;
	private TextView updatedDateView;
	private TextView patientView;
	private TextView subjectView;
	private TextView archivedLabelView;
	private TextView urgentLabelView;
	private TextView lastMessageView;
	private ImageView muteView;

	public InboxRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns "" when there is no last message or nothing to show. Empty content falls back to a
	 * pluralised attachment label, text is cut to at most 512 characters, and the sender prefix is
	 * added only when the sender's first name is known. Example: "Hello" from Ana in a
	 * three-recipient thread gives "Ana: Hello", and the same message in a two-recipient thread
	 * gives "Hello". No text with two attachments gives the plural label for 2, and no text with
	 * no attachments gives "".
	 */
	private String getPreviewText(HCThread thread) {
		HCMessage item = thread.getLastMessage();
		if (item == null) {
			return "";
		}

		String attachments = null;
		String previewText = item.getContent();
		if (TextUtils.isEmpty(previewText)) {
			int count = thread.getLastMessage().getAttachments().size();
			if (count > 0) {
				attachments = getContext().getResources().getQuantityString(R.plurals.inbox_attachment_label, count, count);
			}
		}

		SessionManager session = SessionManager.getCurrent();
		HCProfile profile = (null != session) ? item.getProfile(session) : null;
		String content = (null != profile) ? profile.getFirstName() : null;

		if (TextUtils.isEmpty(previewText)) {
			previewText = attachments;
		}

		if (null != previewText) {
			// Group threads prefix the preview with the sender's first name
			int maxLength = Math.min(previewText.length(), 512);
			String shortText = previewText.substring(0, maxLength);
			content = (thread.getRecipients().size() > 2 && null != content) ? content + ": " + previewText.substring(0, maxLength) : shortText;
		}

		return (null != previewText) ? content : "";
	}

	/**
	 * Returns null without a session. Otherwise it tries three sources in turn. First, for threads
	 * that are not one-to-one, the newest non-system message whose sender is not the session's own
	 * profile object. Next, the recipients other than the current user, stopping at the first one
	 * that is unknown or has a profile image name; if none has an image, the last one looked up is
	 * kept. Last, the sender of the last message.
	 */
	private HCProfile getDisplayProfile(HCThread thread) {
		SessionManager session = SessionManager.getCurrent();
		if (null == session) return null;
		HCProfile profile = null;
		if (!thread.isOneToOne(session)) {
			for (int i = thread.getMessages().size() - 1; i >= 0; i--) {
				HCMessage message = thread.getMessages().get(i);
				if (message.getProfile(session) != session.getProfile() && !message.isSystem()) {
					profile = message.getProfile(session);
					break;
				}
			}
		}

		if (profile == null) {
			for (String id : thread.getRecipients()) {
				if (!id.equals(session.getProfileId())) {
					profile = session.findProfile(id);
					if (null == profile || !profile.getProfileImageName().isEmpty()) break;
				}
			}
		}

		if (null == profile && null != thread.getLastMessage()) {
			profile = thread.getLastMessage().getProfile(session);
		}

		return profile;
	}

	/**
	 * Fades the inner layout from grey_c to the archived or normal colour over one second.
	 * ArgbEvaluator blends each colour channel separately, which plain int interpolation of packed
	 * colours would not do.
	 */
	public void animateBackground(boolean isArchived) {
		int toColor = ContextCompat.getColor(getContext(), isArchived ? R.color.cell_archived_background : R.color.background_color);
		ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofInt(mainLayout, "backgroundColor",
				ContextCompat.getColor(getContext(), R.color.grey_c),
				toColor).setDuration(1000);
		backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
		backgroundColorAnimator.start();
	}

	public void setThread(HCThread thread) {
		bindThread(thread, false, false, false);
	}

	/**
	 * The flags choose whether the archive button shows, labelled by archived state, and whether a
	 * check mark shows, never for archived threads, plus which check drawable it uses. Without a
	 * session the method returns after only clearing the archive listener.
	 */
	public void bindThread(HCThread thread, boolean showArchiveButton, boolean showCheckImage, boolean useFillAltImage) {
		// Done first so a reused row never keeps the listener of the thread it showed before.
		clearArchiveListener();

		SessionManager session = SessionManager.getCurrent();
		if (null == session) {
			return;
		}

		archiveButton.setVisibility((showArchiveButton) ? VISIBLE : GONE);
		if (showArchiveButton) {
			archiveButton.setText((!thread.isArchived()) ? R.string.reveal_archive : R.string.reveal_unarchive);
		}

		boolean isUrgent = thread.hasUrgentUnreadMessage();
		// Archived wins over urgent, urgent over unread, and the normal background is used
		// otherwise. setMainBackgroundResource uses the same order.
		int layoutResId = R.drawable.cell_normal_background;
		if (thread.isArchived()) {
			layoutResId = R.drawable.cell_archived_background;
		} else if (isUrgent) {
			layoutResId = R.drawable.cell_urgent_background;
		} else if (thread.getUnreadCount() > 0) {
			layoutResId = R.drawable.cell_unread_background;
		}

		mainLayout.setBackgroundResource(layoutResId);

		boolean isChecked = showCheckImage && !thread.isArchived();
		checkImage.setVisibility(isChecked ? VISIBLE : GONE);

		if (isChecked) {
			checkImage.setImageResource((useFillAltImage) ? R.drawable.check_circle_fill_alt : R.drawable.check_circle_fill);
		}

		if (thread.getUnreadCount() > 0) {
			unreadCountView.setVisibility(VISIBLE);
			// Counts above 9 show the overflow string: 4 shows "4", 12 shows the overflow text.
			if (thread.getUnreadCount() > 9) {
				unreadCountView.setText(R.string.inbox_unread_count_overflow);
			} else {
				unreadCountView.setText(String.format(Locale.getDefault(), "%d", thread.getUnreadCount()));
			}
		} else {
			unreadCountView.setVisibility(GONE);
		}

		HCProfile loadProfile = getDisplayProfile(thread);
		// External threads always get the group icon; others use the display profile's avatar, or
		// the generic user icon when no profile was found.
		if (thread.isExternal()) {
			profileImageView.setImageBitmap(session.loadBitmap(getContext(), R.drawable.group));
		} else if (loadProfile != null) {
			AvatarLoader.loadProfileAvatar(getContext(), profileImageView, loadProfile);
		} else {
			profileImageView.setImageBitmap(session.loadBitmap(getContext(), R.drawable.user));
		}

		Pair recipientsSummary;
		if (!thread.isExternal()) {
			// Receiver names are preferred when the thread has receivers. Only the pair's first
			// element is used, read as HTML.
			if (thread.getReceivers().size() > 0) {
				recipientsSummary = thread.getReceiverNameString(3);
			} else {
				recipientsSummary = thread.getRecipientsString(session, 3, true);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				recipientsView.setText(Html.fromHtml((String) recipientsSummary.first, Html.FROM_HTML_MODE_COMPACT));
			}
		} else {
			// External threads show their subject here and leave the subject line below empty.
			recipientsView.setText(thread.getSubject());
		}

		updatedDateView.setText(DateUtils.formatTimeOrDate(thread.getTimeLastMessage()));

		String patientName = thread.getPatientName();
		if (TextUtils.isEmpty(patientName)) {
			patientName = thread.getFreeTextPatientName();
		}
		patientView.setText(patientName);
		patientView.setVisibility(!TextUtils.isEmpty(patientName) ? VISIBLE : GONE);

		String subjectText = "";
		if (!thread.isExternal()) {
			subjectText = thread.getSubject();
		}
		subjectView.setText(subjectText);
		// The separator goes after the patient text only when a subject follows. INVISIBLE rather
		// than GONE keeps the space of the subject line.
		if (!TextUtils.isEmpty(subjectText)) {
			patientView.setText(TextUtils.concat(patientView.getText(), " • "));
			subjectView.setVisibility(View.VISIBLE);
		} else {
			subjectView.setVisibility(View.INVISIBLE);
		}

		if (thread.isArchived()) {
			urgentLabelView.setVisibility(GONE);
			archivedLabelView.setVisibility(VISIBLE);
		} else {
			if (isUrgent) {
				urgentLabelView.setVisibility(VISIBLE);
			} else {
				urgentLabelView.setVisibility(GONE);
			}
			archivedLabelView.setVisibility(GONE);
		}

		// Reset first, so the marker appears only when the last message was sent by the current
		// user's profile.
		replyView.setVisibility(GONE);
		if (thread.getRecipients().size() > 0) {
			HCMessage lastMessage = thread.getLastMessage();
			HCProfile messageProfile = null;
			if (null != lastMessage) {
				messageProfile = lastMessage.getProfile(session);
			}
			if (null != messageProfile && messageProfile.isCurrentProfile(session)) {
				replyView.setVisibility(VISIBLE);
			}
		}

		lastMessageView.setText(getPreviewText(thread));
		muteView.setVisibility((thread.isMuted()) ? VISIBLE : GONE);
	}

	public void clearArchiveListener() {
		setOnArchiveListener(null);
	}

	/**
	 * Must run after inflation and before any bind or listener method, since those use these
	 * cached fields.
	 */
	public void findViews() {
		archiveButton = (Button) findViewById(R.id.inbox_archive_button);
		mainLayout = (ViewGroup) findViewById(R.id.inbox_main_layout);
		checkImage = (ImageView) findViewById(R.id.inbox_check_image);
		unreadCountView = (TextView) findViewById(R.id.inbox_thread_unread_count);
		profileImageView = (ImageView) findViewById(R.id.inbox_profile_image_view);
		recipientsView = (TextView) findViewById(R.id.inbox_thread_recipients);
		updatedDateView = (TextView) findViewById(R.id.inbox_thread_updated_date);
		patientView = (TextView) findViewById(R.id.inbox_thread_patient);
		subjectView = (TextView) findViewById(R.id.inbox_thread_subject_or_workflow);
		archivedLabelView = (TextView) findViewById(R.id.inbox_archived_label_view);
		urgentLabelView = (TextView) findViewById(R.id.inbox_urgent_label_view);
		replyView = (ImageView) findViewById(R.id.inbox_thread_reply_view);
		lastMessageView = (TextView) findViewById(R.id.inbox_thread_last_message);
		muteView = (ImageView) findViewById(R.id.inbox_thread_mute_view);

		// Animates children of the inner layout as bindThread toggles their visibility. Each
		// animation lasts 200 ms, and appearing views and the shift after a removal wait 50 ms.
		LayoutTransition transition = new LayoutTransition();
		transition.setDuration(200);
		transition.setStartDelay(LayoutTransition.APPEARING, 50);
		transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 50);
		mainLayout.setLayoutTransition(transition);
	}

	public View getContainerView() {
		return mainLayout;
	}

	/**
	 * The inner layout goes transparent and the archive button is hidden, so the bordered drawable
	 * set on the row itself shows through. Does nothing until findViews has run.
	 */
	public void setMainBackgroundResource(HCThread thread) {
		if (mainLayout != null && archivedLabelView != null) {
			mainLayout.setBackgroundResource(android.R.color.transparent);
			this.archiveButton.setVisibility(GONE);
			int layoutResId = R.drawable.cell_normal_background_borders;
			if (thread.isArchived()) {
				layoutResId = R.drawable.cell_archived_background_borders;
			} else if (thread.hasUrgentUnreadMessage()) {
				layoutResId = R.drawable.cell_urgent_background_borders;
			} else if (thread.getUnreadCount() > 0) {
				layoutResId = R.drawable.cell_unread_background_borders;
			}
			setBackgroundResource(layoutResId);
		}
	}

	/**
	 * The button can take focus only while it has a listener, so a cleared button drops out of
	 * focus navigation.
	 */
	public void setOnArchiveListener(OnClickListener listener) {
		boolean isFocusable = (null != listener);
		archiveButton.setFocusable(isFocusable);
		archiveButton.setFocusableInTouchMode(isFocusable);
		archiveButton.setOnClickListener(listener);
	}

	public void setOnItemClickListener(OnClickListener listener) {
		mainLayout.setOnClickListener(listener);
	}
}
