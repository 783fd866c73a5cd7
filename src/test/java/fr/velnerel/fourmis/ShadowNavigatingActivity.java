package fr.velnerel.fourmis;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's Activity, as Android's: navigateUpTo asks the system (AppHost) to go up the task
 * (Robolectric's own does nothing).
 */
@Implements(Activity.class)
public class ShadowNavigatingActivity extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        // Requires a running AppHost; with sRunning null this throws.
        return AppHost.sRunning.navigateUpTo(realActivity, upIntent);
    }
}
