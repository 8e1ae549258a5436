/*
 * Reads HCDetailInfoItem from hand-made JSON: a multiline render joins an array value with
 * newlines, while an unrecognised render gives the unknown type and an empty value; it also checks
 * that the app's string resources load.
 */
package com.seldeno.messenger.data.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.amsconnectapp.messenger.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HCDetailInfoItemTest {
    @Test
    public void multiLineValueJoinsLinesAndUnknownRenderIsEmpty() throws Exception {
        HCDetailInfoItem item = new HCDetailInfoItem(new JSONObject(
                "{\"render\":\"multiline\",\"label\":\"Allergies\",\"value\":[\"Penicillin\",\"Latex\"]}"));
        assertEquals(HCDetailInfoItem.RENDER_TYPE_MULTI_LINE, item.getRenderType());
        assertEquals("Penicillin\nLatex", item.getValue());

        // chart is not a recognised render, so even a plain string value reads back empty.
        HCDetailInfoItem unknown = new HCDetailInfoItem(new JSONObject("{\"render\":\"chart\",\"value\":\"x\"}"));
        assertEquals(HCDetailInfoItem.RENDER_TYPE_UNKNOWN, unknown.getRenderType());
        assertEquals("", unknown.getValue());

        // the app's resources APK, made by aapt, is the one Robolectric loads
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Messenger", app.getString(R.string.app_name));
    }
}
