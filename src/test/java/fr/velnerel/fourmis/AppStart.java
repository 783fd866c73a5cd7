package fr.velnerel.fourmis;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): starts the app from its launcher activity, prints the
 * texts of the screen it rests on and writes its screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Returns the activity the app is on once it settles, which need not be the launcher
        // activity itself.
        Activity screen = new AppHost().start();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        // The path is relative to the working directory, so the file lands under target when the
        // test runs from the project root.
        AppHost.screenshot(screen, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
    }
}
