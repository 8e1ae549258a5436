/*
 * Builds a thumbnail tile for an attachment by wrapping a supplied ImageView in a new frame.
 * Without a current session the frame holds only the bare image. Attachments with previews load a
 * 64 by 64 image; others show their type icon, and text or PDF files also get a bold extension
 * label at the bottom, which a PDF hides once its thumbnail bitmap arrives.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.util.ImageLoader;

import unnamed.SessionManager;

/**
 * A thumbnail container for an attachment.
 */
public class AttachmentPreviewView extends FrameLayout {

	public AttachmentPreviewView(Context context) {
		super(context);
	}

	public static AttachmentPreviewView createPreviewContainer(ImageView thumbnailImageView, HCAttachment attachment) {

		Context context = thumbnailImageView.getContext();
		float scale = context.getResources().getDisplayMetrics().density;

		AttachmentPreviewView previewContainer = new AttachmentPreviewView(context);
		// Added first so that later children, such as the extension label, draw on top of the
		// image.
		previewContainer.addView(thumbnailImageView);
		final SessionManager sesman = SessionManager.getCurrent();
		if (sesman == null) {
			return previewContainer;
		}

		if (attachment.hasPreview()) {
			// we have preview images for this type of document
			sesman.loadAttachmentPreview(context, "ap", attachment.get_id(), thumbnailImageView, 64, 64);
		} else {
			// we don't have a thumbnail
			thumbnailImageView.setImageResource(attachment.getIcon());
			if (attachment.isText() || attachment.isPdf()) {

				final TextView previewTypeView = new TextView(context);
				previewTypeView.setTextColor(Color.parseColor("#444444"));
				previewTypeView.setTextSize(17f);
				previewTypeView.setTypeface(Typeface.DEFAULT_BOLD);
				// For an extension "PDF" this yields ".pdf".
				previewTypeView.setText(TextUtils.concat(".", attachment.getExtension().toLowerCase()));

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				previewTypeView.setLayoutParams(layoutParams);
				// Converts 9 dp to pixels, rounding to nearest: at density 2.0, 9 × 2 + 0.5 =
				// 18.5, truncated to 18.
				previewTypeView.setPadding(0, 0, 0, (int) (9f * scale + 0.5f));
				previewContainer.addView(previewTypeView);

				if (attachment.isPdf()) {
					// hide the extension label once the PDF thumbnail has loaded
					ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
						@Override
						public void onBitmapLoaded(final Bitmap bitmap) {
							previewTypeView.setVisibility(GONE);
						}
					};
					String fileId = attachment.get_id();
					// Loads the PDF thumbnail into the same image view that is showing the type
					// icon, at the thread attachment maximum size.
					sesman.loadPdfThumbnail(context, fileId, thumbnailImageView, HCAttachment.THREAD_ATTACHMENT_MAX_SIZE_PX, HCAttachment.THREAD_ATTACHMENT_MAX_SIZE_PX, callback);
				}
			}
		}
		return previewContainer;
	}
}
