/*
 * Loads a PDF attachment into memory on a background task and shows it in a PDF layout view. When
 * the activity is created, the fragment asks its attachment to load data and passes itself as the
 * listener. onDataReady starts a LoadPdfTask with the stream. The task opens a Document and hands
 * it back to showDocument, or closes it if the fragment is no longer attached and active.
 * onDestroyView closes the view and then the document that showDocument stored.
 */
package com.seldeno.messenger.fragments;

import android.os.AsyncTask;
import android.os.Bundle;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.CachedFileManager;
import com.seldeno.messenger.util.LogHelper;
import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AttachmentPdfFragment extends AttachmentFragment implements CachedFileManager.DataReadyListener {
    private static final String TAG = LogHelper.getTag(AttachmentPdfFragment.class);
    private Document document;
    private PDFLayoutView pdfView;

    /**
     * Holds the fragment only weakly, so a task that finishes after the fragment is gone does not
     * keep it reachable; until onPostExecute hands it over, the task owns the Document.
     */
    private static class LoadPdfTask extends AsyncTask<InputStream, Void, Document> {
        private final WeakReference<AttachmentPdfFragment> fragmentRef;

        LoadPdfTask(AttachmentPdfFragment f) {
            this.fragmentRef = new WeakReference<>(f);
        }

        @Override
        protected Document doInBackground(InputStream... streams) {
            try {
                Document doc;
                // The stream is read fully into a byte array for OpenMem, and try-with-resources
                // closes it whether opening succeeds, fails or throws.
                try (InputStream data = streams[0]) {
                    doc = new Document();
                    int result = doc.OpenMem(AppInfo.readFully(data), null);
                    LogHelper.logDebug(AttachmentPdfFragment.TAG,
                        "document opened - %s",
                        Integer.valueOf(result));
                    // Any nonzero OpenMem code counts as failure: the document is closed here and
                    // null reaches onPostExecute, which sends it to showDocument and then to
                    // closeViewer.
                    if (result != 0) {
                        doc.Close();
                        return null;
                    }
                    doc.GetPageCount();
                }
                return doc;
            } catch (Exception e) {
                LogHelper.logWarn(AttachmentPdfFragment.TAG, "error loading attachment", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Document result) {
            AttachmentPdfFragment fragment = this.fragmentRef.get();
            // When no attached fragment can take the document, it is closed here because nothing
            // else holds a reference to it.
            if (fragment != null &&
                fragment.isAttachedAndActive()) {
                fragment.showDocument(result);
            } else if (result != null) {
                result.Close();
            }
        }
    }

    /**
     * Null means loading failed and the viewer is closed; otherwise the fragment takes ownership
     * and keeps the document so onDestroyView can close it.
     */
    private void showDocument(Document document) {
        if (document != null) {
            this.document = document;
            this.pdfView = new PDFLayoutView(getContext(), null);
            this.pdfView.PDFOpen(document, null);
            showContent(this.pdfView);
            return;
        }
        closeViewer();
    }

    public static AttachmentPdfFragment newInstance(HCAttachment attachment) {
        AttachmentPdfFragment fragment = new AttachmentPdfFragment();
        fragment.setAttachment(attachment);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HCAttachment attachment = getAttachment();
        if (attachment != null) {
            attachment.loadData(getContext(), this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is closed before the document it was opened on.
        if (this.pdfView != null) {
            this.pdfView.PDFClose();
            this.pdfView = null;
        }
        if (this.document != null) {
            this.document.Close();
            this.document = null;
        }
    }

    @Override
    public void onDataReady(Object key, File file, InputStream data) {
        new LoadPdfTask(this).execute(data);
    }
}
