package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.amsconnectapp.messenger.R;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.ui.DirectoryCompletionView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's links (amsconnect://open and amsconnect://compose), opened by the system in URLActionActivity. */
public class AppLinkTest extends MessagingTestBase {

    /**
     * Opens the link as the system does: the link resolves to URLActionActivity, which has no screen (it finishes in
     * onCreate, so the system takes it no further); then follows the activities it starts.
     */
    private static Activity openLink(Activity current, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
        assertEquals(URLActionActivity.class.getName(), handler.activityInfo.name);
        assertTrue(Robolectric.buildActivity(URLActionActivity.class, view).create().get().isFinishing());
        return settle(current);
    }

    @Test
    public void aComposeLinkStartsANewMessageToTheRecipient() {
        Activity main = signInAlice();
        Activity compose = openLink(main, "amsconnect://compose?email=alice.nguyen%40mercy.example&iid=mercy&to=dan.okafor%40mercy.example");
        assertEquals(NewThreadActivity.class, compose.getClass());
        DirectoryCompletionView to = compose.findViewById(R.id.newThreadRecipientsCompletionView);
        assertEquals(1, to.getObjects().size());
        assertEquals("Dan Okafor", ((HCProfile) to.getObjects().get(0)).getFullName());
    }

    @Test
    public void anOpenLinkShowsTheInbox() {
        Activity main = signInAlice();
        main.findViewById(R.id.bar_item_0).performClick(); // the Patients tab
        Activity shown = openLink(main, "amsconnect://open?email=alice.nguyen%40mercy.example&iid=mercy&display=inbox");
        assertEquals(MainActivity.class, shown.getClass());
        waitUntil("the inbox tab", () -> inboxOf(shown) != null && inboxOf(shown).isResumed()
                && ((ViewPager) shown.findViewById(R.id.main_view_pager)).getCurrentItem() == 1);
    }
}
