// Stand-in for RadaeePDF's com.radaee.pdf.Document (commercial, licence-keyed; not served here).
// A document opened without a licence has no pages.
package com.radaee.pdf;

public class Document {
    private byte[] mData;

    /**
     * Opens a PDF held in memory. Returns 0 when opened, -3 when the data is not a PDF (damaged or invalid format).
     */
    public int OpenMem(byte[] data, String password) {
        Close();
        if (data == null || data.length < 5 || data[0] != '%' || data[1] != 'P' || data[2] != 'D' || data[3] != 'F' || data[4] != '-') {
            return -3;
        }
        mData = data;
        return 0;
    }

    /**
     * The number of pages that can be shown: none without a licence.
     */
    public int GetPageCount() {
        if (mData == null || !Global.isLicensed()) {
            return 0;
        }
        // licensed: count the page objects ("/Type /Page", not "/Type /Pages")
        String text = new String(mData, java.nio.charset.StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    public void Close() {
        mData = null;
    }
}
