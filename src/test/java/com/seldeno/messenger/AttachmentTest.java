/*
 * Tests send a picture through the conversation composer and open it in the attachment viewer,
 * checking the stub server's log and stored thread along the way. sendPicture plays both the photo
 * picker and the gallery by hand. It builds the picker from the intent the conversation started
 * for a result, feeds the picker a gallery result holding a generated PNG, and passes the picker's
 * result back to the conversation. The second test swaps ServerApi's static HTTP client for one
 * that fails attachment downloads, and puts the real client back in finally.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.amsconnectapp.messenger.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ServerApi;

/** A picture from the gallery, through the composer's photo picker: uploaded, sent, and opened in the viewer. */
public class AttachmentTest extends MessagingTestBase {

    /** A picture in the gallery (a file the gallery app hands out). */
    private static Uri galleryPicture() throws Exception {
        // Draws a 640 by 480 RGB image with one red row across the middle, so the file is a real,
        // decodable PNG.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 640; x++) image.setRGB(x, 240, 0xff0000);
        // The file is temporary and deleted when the JVM exits; its file URI is what the gallery
        // result carries.
        File file = File.createTempFile("gallery", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** The view of the newest shown message's attachment, found in the conversation's list. */
    private static View attachmentView(ListView list) {
        View newest = null;
        // Scans the list's visible children and keeps the last row whose attachment view is tagged
        // with an attachment, so the lowest shown row wins; the result is null when no row has
        // one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(R.id.attachment_icon_audio);
            if (found != null && found.getTag(R.id.tag_attachment) != null) newest = found;
        }
        return newest;
    }

    private static ImageView shownImage(View view) {
        // Searches the view tree depth first for the first ImageView with a drawable, taken as the
        // picture being shown; the result is null when none has one yet.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) return (ImageView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = shownImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Attaches a picture from the gallery through the photo picker and sends it. */
    private static void sendPicture(Activity conversation) throws Exception {
        // attach > gallery: the photo picker starts and asks the gallery for an image
        conversation.findViewById(R.id.composer_attach_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The gallery item is chosen by calling the popup's click listener directly with that menu
        // item.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.composer_menu_gallery));
        ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is built from the same intent the conversation started it with, because
        // Robolectric only records started activities.
        Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
        // The picker, in turn, asks the gallery for content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

        // the gallery hands back the chosen picture; the picker hands the photo to the conversation
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result code and intent are delivered to the conversation under the original
        // pick intent, as the system would deliver them.
        shadowOf(conversation).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        View send = conversation.findViewById(R.id.composer_send_button);
        // The send button stays disabled until the upload ends; the log must then hold the
        // attachment save request.
        waitUntil("the picture uploaded", send::isEnabled);
        assertTrue(server.getLog().contains("POST /message/attachment_save"));
        // Replies already in the log are counted first, so the wait looks for one more reply to
        // this thread and not an earlier one.
        long sent = server.getLog().stream().filter("POST /thread/reply/t-1"::equals).count();
        send.performClick();
        waitUntil("the message sent", () -> server.getLog().stream().filter("POST /thread/reply/t-1"::equals).count() > sent);
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedSentAndOpensInTheViewer() throws Exception {
        Activity main = signInAlice();
        openInbox(main);
        Activity conversation = openConversation(main, "Bed 12 follow-up");
        sendPicture(conversation);

        // bob gets the picture (alice's newest message; bob's auto-response may follow it)
        JSONArray messages = Member.signIn(BOB, BOB_PASSWORD).thread("t-1").getJSONArray("messages");
        JSONObject sent = null;
        // The loop runs over the whole thread and keeps the last message from the sender, not the
        // first.
        for (int i = 0; i < messages.length(); i++) {
            if ("u-alice".equals(messages.getJSONObject(i).getString("user_id"))) sent = messages.getJSONObject(i);
        }
        JSONArray attachments = sent.getJSONArray("attachments");
        assertEquals(1, attachments.length());
        // The attachment is recorded with the JPEG type, although the picked file is a PNG.
        assertEquals("image/jpeg", attachments.getJSONObject(0).getString("mime_type"));

        // tapping it in the conversation opens the viewer, which downloads and shows it
        ListView list = conversation.findViewById(R.id.threadList);
        waitUntil("the picture in the conversation", () -> attachmentView(list) != null);
        shadowOf(app()).clearNextStartedActivities(); // the picker and the gallery were handled above
        attachmentView(list).performClick();
        // settle starts the activity the click asked for and returns it once no new one has opened
        // for two seconds.
        Activity viewer = settle(conversation);
        assertEquals(AttachmentViewerActivity.class, viewer.getClass());
        waitUntil("the picture shown", () -> shownImage(viewer.findViewById(R.id.attachment_view_pager)) != null);
        // The log must contain a GET for an attachment path, showing that the viewer downloaded
        // the picture.
        assertNotNull(server.getLog().stream().filter(l -> l.startsWith("GET /attachment/")).findFirst().orElse(null));
    }

    @Test
    public void aPictureWhoseDownloadFailedDownloadsWhenOpenedAgain() throws Exception {
        Activity main = signInAlice();
        openInbox(main);
        Activity conversation = openConversation(main, "Bed 12 follow-up");
        sendPicture(conversation);
        ListView list = conversation.findViewById(R.id.threadList);
        waitUntil("the picture in the conversation", () -> attachmentView(list) != null);
        // The picker and gallery intents left over from sending are dropped, so settle starts only
        // the viewer.
        shadowOf(app()).clearNextStartedActivities();

        // the network drops while the viewer downloads the picture
        OkHttpClient client = ServerApi.getHttpClient();
        AtomicBoolean dropped = new AtomicBoolean();
        // The replacement client is built from the current one with an interceptor that throws an
        // IOException for any path under /attachment/ and records that it did; every other request
        // goes through.
        ReflectionHelpers.setStaticField(ServerApi.class, "httpClient", client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().startsWith("/attachment/")) {
                dropped.set(true);
                throw new IOException("network down");
            }
            return chain.proceed(chain.request());
        }).build());
        // The viewer is finished once the drop is seen, and the real client is put back in finally
        // even if the wait times out.
        try {
            attachmentView(list).performClick();
            Activity viewer = settle(conversation);
            waitUntil("the failed download", dropped::get);
            viewer.finish();
        } finally {
            ReflectionHelpers.setStaticField(ServerApi.class, "httpClient", client);
        }

        // with the network back, opening it again downloads and shows it
        attachmentView(list).performClick();
        Activity viewer = settle(conversation);
        assertEquals(AttachmentViewerActivity.class, viewer.getClass());
        waitUntil("the picture shown", () -> shownImage(viewer.findViewById(R.id.attachment_view_pager)) != null);
    }
}
