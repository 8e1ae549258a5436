package com.seldeno.messenger;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Starting the program"): stubs/server, then the app from its launcher activity
 * with its real Application; prints the activity showing once the first screen settles and saves a screenshot.
 * Run by name only (mvn test -Dtest=StartApp); it is not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Activity activity = launch();
        File file = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        drawTo(activity, file);
        System.out.println("Showing: " + activity.getClass().getName());
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
