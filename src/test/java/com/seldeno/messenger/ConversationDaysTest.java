/*
 * Adds one extra thread to the stub server's default seed, restarts the server with it, then signs
 * in and opens that thread. The opened thread shows nine entries: its five messages at even
 * indices, with separator lines at odd indices 1, 3, 5 and 7, each before the message that follows
 * it. The expected separator format depends on how old that message is. The 400-day one shows
 * month, day and year, the 10-day one shows month and day, and the 3-day one shows the weekday
 * name. The separator at index 7 is not checked.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A conversation whose messages span days: a day and time line before each message that follows a gap of six hours or more. */
public class ConversationDaysTest extends MessagingTestBase {
    /** The default seed plus one conversation of alice's whose messages were sent 420 and 400 days, 10 and 3 days, and 30 minutes ago. */
    @BeforeClass
    public static void seedConversationOverDays() throws Exception {
        // Starts from the project's seed file, so all the default users and threads stay in place
        // and the new thread is only added.
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/server/seed.json")));
        // The "ago" values are minutes, matching the Javadoc: 604800 / 1440 = 420 days, 576000 /
        // 1440 = 400, 14400 / 1440 = 10, 4320 / 1440 = 3.
        seed.getJSONArray("threads").put(new JSONObject("""
                {"_id": "t-days", "user_id": "u-bob", "recipients": ["u-alice", "u-bob"], "subject": "Long-stay patient", "messages": [
                  {"user_id": "u-bob", "content": "Admitted to 4 West.", "ago": 604800, "read_by": ["u-alice"]},
                  {"user_id": "u-alice", "content": "Care plan agreed.", "ago": 576000, "read_by": ["u-bob"]},
                  {"user_id": "u-bob", "content": "Readmitted after a fall.", "ago": 14400, "read_by": ["u-alice"]},
                  {"user_id": "u-alice", "content": "Physio booked.", "ago": 4320, "read_by": ["u-bob"]},
                  {"user_id": "u-bob", "content": "Ready for discharge.", "ago": 30, "read_by": ["u-alice"]}]}"""));
        restartServerWith(seed);
    }

    @Test
    public void aLineWithTheDayComesBeforeEachMessageAfterALongGap() {
        Activity main = signInAlice();
        openInbox(main);
        List<String> shown = shownMessages(openConversation(main, "Long-stay patient"));

        // Five messages plus four separators: no line comes before the first message.
        assertEquals(9, shown.size());
        assertEquals(Arrays.asList("Admitted to 4 West.", "Care plan agreed.", "Readmitted after a fall.", "Physio booked.",
                "Ready for discharge."), Arrays.asList(shown.get(0), shown.get(2), shown.get(4), shown.get(6), shown.get(8)));
        // The pattern uses Locale.US, so month names are English whatever the machine's default
        // locale is.
        assertTrue(shown.get(1), shown.get(1).contains(daysAgo(400).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US))));
        assertTrue(shown.get(3), shown.get(3).contains(daysAgo(10).format(DateTimeFormatter.ofPattern("MMM d", Locale.US))));
        assertTrue(shown.get(5), shown.get(5).contains(daysAgo(3).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)));
    }

    private static LocalDate daysAgo(int days) {
        // Takes the calendar date in the system default zone, at the time this line runs.
        return LocalDate.ofInstant(Instant.now().minus(Duration.ofDays(days)), ZoneId.systemDefault());
    }
}
