/*
 * Shows a text attachment in a TextView. After the activity is created, the fragment asks the
 * attachment for its data and registers itself as the listener. onDataReady passes the stream to a
 * background task, which reads it into a String. The result returns to showText, which shows the
 * text, or closes the viewer if reading failed. The task holds the fragment weakly and drops the
 * result if the fragment is no longer attached and active.
 */
package com.seldeno.messenger.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.CachedFileManager;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class TextViewerFragment extends AttachmentFragment implements CachedFileManager.DataReadyListener {
    /**
     * Static with a weak reference so that a running read does not keep the fragment alive.
     */
    private static class TextLoadTask extends AsyncTask<InputStream, Void, String> {
        private final WeakReference<TextViewerFragment> fragmentRef;

        TextLoadTask(TextViewerFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(InputStream... streams) {
            // try-with-resources closes the stream whether reading succeeds or fails. The bytes
            // are decoded with the platform default charset.
            try(InputStream stream = streams[0]) {
                return new String(AppInfo.readBytes(stream));
            }
            catch(Exception ex) {
                LogHelper.logWarn(TextViewerFragment.TAG, "error loading attachment", ex);
                // null tells showText that reading failed, and showText then closes the viewer.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            TextViewerFragment fragment = this.fragmentRef.get();
            if(fragment != null && fragment.isAttachedAndActive()) {
                fragment.showText(s);
            }
        }
    }

    private static final String TAG = LogHelper.getTag(TextViewerFragment.class);
    private TextView textView;

    private void showText(String text) {
        if(text != null) {
            this.textView.setText(text);
            this.showContent(this.textView);
        }
        else {
            this.closeViewer();
        }
    }

    public static TextViewerFragment newInstance(HCAttachment attachment) {
        TextViewerFragment fragment = new TextViewerFragment();
        fragment.setAttachment(attachment);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HCAttachment attachment = this.getAttachment();
        // Without an attachment no data is requested, so the viewer never gets content.
        if(attachment == null) {
            return;
        }

        attachment.loadData(this.getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text view is kept for showText but is not the returned view. The superclass builds
        // the view that is returned, and showContent receives the text view later.
        this.textView = (TextView)inflater.inflate(R.layout.text_viewer, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDataReady(Object sender, File file, InputStream data) {
        new TextLoadTask(this).execute(data);
    }
}
