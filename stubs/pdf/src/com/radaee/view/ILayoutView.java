// Stand-in for RadaeePDF's com.radaee.view.ILayoutView (commercial; not served here): the listener type of PDFLayoutView.PDFOpen.
package com.radaee.view;

public interface ILayoutView {
    interface PDFLayoutListener {
        void OnPDFPageChanged(int pageno);
    }
}
