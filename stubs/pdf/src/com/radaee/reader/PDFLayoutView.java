// Stand-in for RadaeePDF's com.radaee.reader.PDFLayoutView (commercial, licence-keyed; not served here).
// It draws no pages: without a licence a document has none, so the view shows nothing.
package com.radaee.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.ILayoutView;

public class PDFLayoutView extends View {
    private Document m_doc;
    private ILayoutView.PDFLayoutListener m_listener;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
        m_doc = doc;
        m_listener = listener;
        if (m_listener != null && m_doc.GetPageCount() > 0) {
            m_listener.OnPDFPageChanged(0);
        }
        invalidate();
    }

    public void PDFClose() {
        // detaches the document; its owner closes it
        m_doc = null;
        m_listener = null;
        invalidate();
    }
}
