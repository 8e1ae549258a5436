package com.seldeno.messenger.util;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;

/**
 * Handles taps on the links of a message's text: instead of opening them, tells the listener which link was
 * pressed and then clicked, and whether it is a phone number, a web address or an e-mail address.
 */
public class LinkTextMethod extends LinkMovementMethod {

    public enum LinkType {
        PHONE,
        WEB_URL,
        EMAIL_ADDRESS
    }

    public interface LinkListener {
        /**
         * A finger went down on the link.
         */
        void onLinkPressed(String url);

        /**
         * The link was tapped. For a phone number the url is the number, for an e-mail address the address.
         */
        void onLinkClicked(String url, LinkType linkType);
    }

    private final LinkListener listener;
    private final Context context;
    private URLSpan pressedSpan;

    public LinkTextMethod(LinkListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            URLSpan span = findSpan(widget, buffer, event);
            if (action == MotionEvent.ACTION_DOWN) {
                pressedSpan = span;
                if (span != null) {
                    Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
                    listener.onLinkPressed(span.getURL());
                    return true;
                }
            } else {
                URLSpan pressed = pressedSpan;
                pressedSpan = null;
                Selection.removeSelection(buffer);
                if (span != null && span == pressed) {
                    dispatchClick(span.getURL());
                    return true;
                }
            }
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            pressedSpan = null;
            Selection.removeSelection(buffer);
        }
        return pressedSpan != null;
    }

    private void dispatchClick(String url) {
        String lower = url.toLowerCase(ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0));
        if (lower.startsWith("tel:")) {
            listener.onLinkClicked(url.substring(4), LinkType.PHONE);
        } else if (lower.startsWith("mailto:")) {
            listener.onLinkClicked(url.substring(7), LinkType.EMAIL_ADDRESS);
        } else {
            listener.onLinkClicked(url, LinkType.WEB_URL);
        }
    }

    // the link under the touch, if any
    private static URLSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
