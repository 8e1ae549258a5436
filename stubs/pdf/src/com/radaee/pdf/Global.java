// Stand-in for RadaeePDF's com.radaee.pdf.Global (commercial, licence-keyed; not served here).
// The licence check stays in force: Init refuses, as the library does without a valid licence, and no key is made.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static int mLicenseType;
    public static String mCompany;
    public static String mEmail;
    public static String mKey;
    public static boolean debug_mode;

    private static boolean licensed;

    /**
     * Checks the licence (type, company, e-mail, key) and loads the library. This stand-in holds no licence
     * check that a key could pass, so it refuses every key, as the unlicensed library does.
     */
    public static boolean Init(Context context) {
        licensed = false;
        return licensed;
    }

    static boolean isLicensed() {
        return licensed;
    }
}
