/*
 * Hosts a viewer for one attachment of a message that the hosting activity supplies. The
 * attachment id travels in the fragment arguments: setAttachment writes it and onAttach reads it
 * back. getAttachment then resolves the id against the host's current message each time it is
 * called. Subclasses either hand a finished view to showContent or call closeViewer, and both
 * paths hide the progress bar from the inflated layout.
 */
package com.seldeno.messenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCMessage;
import com.amsconnectapp.messenger.R;

/**
 * Base class for attachment viewer fragments.
 */

public class AttachmentFragment extends BaseActivityFragment {

    public interface Listener {
        HCMessage getMessage();
        void onViewerClosed();
    }

    private Listener listener;
    private String attachmentId;
    private ProgressBar progressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement Listener; any other context fails here with a
        // ClassCastException, so the fragment cannot be attached elsewhere.
        try {
            listener = (Listener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ViewerFragment.Listener");
        }

        // requireArguments throws if neither setAttachment nor another setArguments call ran
        // before attach.
        attachmentId = requireArguments().getString("ARG_ATTACHMENT_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attachment_fragment, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.attachment_progress_bar);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Returns null while detached or when the host has no message.
     */
    HCAttachment getAttachment() {
        if (listener != null) {
            HCMessage message = listener.getMessage();
            if (message != null) {
                return message.getAttachment(attachmentId);
            }
        }
        return null;
    }

    void closeViewer() {
        if (listener != null) {
            listener.onViewerClosed();
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    void showContent(View view) {
        ViewGroup container = (ViewGroup)getView();
        if (container!= null) {
            container.addView(view);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    void setAttachment(HCAttachment attachment) {
        Bundle args = new Bundle();
        args.putString("ARG_ATTACHMENT_ID", attachment.get_id());
        setArguments(args);
    }
}
