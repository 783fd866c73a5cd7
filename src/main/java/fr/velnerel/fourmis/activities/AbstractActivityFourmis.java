/*
 * Base activity for the app's screens. On creation it requests the title-bar progress feature and
 * styles the support action bar with its background, logo, Up button and title. It installs the
 * crash reporter unless a subclass makes displayCrashReporter return false. onStart and onStop
 * open and close a statistics session, so each visible period of a subclass is counted.
 */
package fr.velnerel.fourmis.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;

import fr.velnerel.androkit.crashreporter.CrashReporter;
import fr.velnerel.fourmis.R;
import fr.velnerel.fourmis.utils.StatsHelper;

public class AbstractActivityFourmis extends ActionBarActivity {

	private static final String TAG = AbstractActivityFourmis.class.getSimpleName();
	private static final boolean DEBUG = true;

    @Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// Progress bar dans la barre de titre
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        getSupportActionBar().setDisplayUseLogoEnabled(true);
		// Bouton retour à gauche
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.titre_actionbar);

        if (displayCrashReporter()) {
            // The version name comes from getVersionName and may be null.
            CrashReporter.installNewCrashReporterIfNeeded(this, getString(R.string.app_name), getVersionName());
        }
	}

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package yields a null version rather than an exception.
            return null;
        }
    }

    /**
     * Indique si le rapport de crash doit être affiché
     * @return true si le rapport de crash est affiché
     */
	protected boolean displayCrashReporter() {
		// A subclass can override this to return false and skip installing the crash reporter.
		return true;
	}

    @Override
    protected void onStart() {
        super.onStart();
        StatsHelper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each session started in onStart is closed here, keeping the statistics calls paired.
        StatsHelper.endSession(this);
    }
}
