/*
 * Returns true for null, for an empty string and for exactly "pager", treating all three alike.
 */
package com.seldeno.messenger.util;

import android.text.TextUtils;

public class PagerUtils
{
	public static boolean isEmptyOrPager(String value)
	{
		return TextUtils.isEmpty(value) || value.equals("pager");
	}
}
