/*
 * Captures uncaught exceptions into a private text file and, on a later start, offers to mail it.
 * installNewCrashReporterIfNeeded puts one CrashReporter in front of whatever default handler was
 * installed, or hands an already installed one the new activity. When a thread dies,
 * uncaughtException writes an app header, device details and the stack trace to FILENAME, raises a
 * shared-preferences flag, then passes the exception on to the wrapped handler. Creating the
 * reporter or giving it an activity starts a background check, and a send-or-discard dialog
 * appears only when both the file and the flag are present. Every step works through the current
 * mActivity.
 */
package fr.velnerel.androkit.crashreporter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final static String TAG = CrashReporter.class.getSimpleName();
    private final static boolean DEBUG = true;

    /** Preference instance to know if a crash occur previously or not */
    private static final String CRASH_REPORTER_PREF = "crashreporterpref";
    /**
     * Name of the report inside the app's private files directory; the writer, the existence
     * check, the discard button and the mail attachment all refer to this one file.
     */
    protected static final String FILENAME = "stacktrace.txt";

    /** Current activity */
    private Activity mActivity;
    /**
     * Handler that was the default before this one was installed; it receives every exception
     * after the report is saved, so the platform's usual crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private String mAppName;
    private String mVersion;

    /**
     * Building the reporter immediately starts the pending-report check, so a report left by an
     * earlier run is offered as soon as an activity installs the reporter.
     */
    public CrashReporter(Activity activity, String appname, String version, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "CrashReporter");
        mActivity = activity;
        mAppName = appname;
        mVersion = version;
        mDefaultExceptionHandler = defaultExceptionHandler;
        checkAndSendMessage();
    }

    /**
     * Keeps a single reporter per process: a second call finds the reporter already installed as
     * the default handler and only swaps in the new activity, which also re-runs the check.
     * Without this test, each call would wrap the previous reporter and one crash would be written
     * several times.
     */
    public static void installNewCrashReporterIfNeeded(Activity activity, String appname, String version) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof CrashReporter) {
            if (ConfigApp.DEBUG)
                Log.d(TAG, "onCreate handler is me");
            ((CrashReporter) handler).setActivity(activity);
        } else {
            if (ConfigApp.DEBUG)
                Log.d(TAG, "onCreate handler else " + handler);

            CrashReporter crashReporter = getCrashReporterInstance(activity, appname, version, handler);
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
        }
    }

    /**
     * Single place where a reporter is built for installation; the constructor it calls starts the
     * background check as a side effect.
     */
    protected static CrashReporter getCrashReporterInstance(Activity activity, String appname, String version,
            Thread.UncaughtExceptionHandler handler) {
        return new CrashReporter(activity, appname, version, handler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Everything is inside a catch of Throwable, so a failure while building or writing the
        // report is only logged. In that case the wrapped handler is also skipped, because its
        // call comes after those steps in the same try block.
        try {
            if (ConfigApp.DEBUG)
                Log.d(TAG, "uncaughtException ");
            String finalMessage = buildReport(exception);

            // The report is saved before delegating, because the default handler normally ends the
            // process and nothing after it would run.
            saveInFlash(finalMessage);

            if (mDefaultExceptionHandler != null) {
                mDefaultExceptionHandler.uncaughtException(thread, exception);
            } else {
                if (ConfigApp.DEBUG)
                    Log.d(TAG, "uncaughtException default handler is null");
            }
        } catch (Throwable e) {
            if (ConfigApp.DEBUG)
                Log.d(TAG, "uncaughtException in the catch ! " + e.getMessage() + " cause " + e.getCause());
        }
    }

    /**
     * Only the top-level throwable's own frames are listed; causes are not walked. A null message
     * is appended as the text "null". The output is three dashed sections (message, localized
     * message, stack trace), with one frame per line.
     */
    public static String buildReport(Throwable exception) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "buildReport");

        StringBuilder report = new StringBuilder();
        report.append("-----------------------------------------------------------").append("\n");
        report.append("Message: ").append(exception.getMessage()).append("\n");
        report.append("-----------------------------------------------------------").append("\n");
        report.append("Localized message: ").append(exception.getLocalizedMessage()).append("\n");
        report.append("-----------------------------------------------------------").append("\n");
        report.append("Stacktrace: ").append("\n");

        StackTraceElement[] tab = exception.getStackTrace();
        for (int i = 0; i < tab.length; i++) {
            report.append(tab[i].toString()).append("\n");
        }

        return report.toString();
    }

    /**
     * Check if it's necessary to show the dialog box to send email and if true, shows it
     */
    private void checkAndSendMessage() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "checkAndSendMessage");
        // The file probe runs in doInBackground, off the UI thread, while the dialog is built in
        // onPostExecute, which runs on the UI thread where an AlertDialog may be shown.
        AsyncTask<Void, Void, Boolean> at = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                try {
                    // Opening and immediately closing the stream serves only as an existence test;
                    // any exception, including a missing file, yields false.
                    FileInputStream fis = mActivity.openFileInput(FILENAME);
                    fis.close();
                    success = true;
                } catch (Exception e) {
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Both conditions are needed: after "Envoyer" the file is kept but the flag is
                // cleared, so the dialog stays hidden until the next crash rewrites the file and
                // raises the flag again.
                if (result && needToBeSend()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("L'application " + mAppName + " à rencontré un problème")
                            .setMessage(
                                    "Merci de nous indiquer les manipulations que vous avez réalisée avant de nous envoyer ce rapport d'erreur. Cela nous permettra de ce régler ce problème lors de la prochaine livraison")
                            .setPositiveButton("Envoyer", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    readAndSendEmail();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Discarding removes the file and clears the flag, so neither
                                    // test passes on the next start.
                                    mActivity.deleteFile(CrashReporter.FILENAME);
                                    clearToBeSend();
                                }
                            });
                    builder.create().show();
                    if (ConfigApp.DEBUG)
                        Log.d(TAG, "checkAndSendMessage show");
                } else {
                    if (ConfigApp.DEBUG)
                        Log.d(TAG, "checkAndSendMessage no need to show");
                }
            }
        };
        at.execute();
    }

    /**
     * Read the file and send by email to the developper
     */
    private void readAndSendEmail() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "readAndSendEmail");

        // The path is built by climbing from the external storage root back to "/" and then
        // appending the app's files directory. Example: "/storage/emulated/0" holds three slashes,
        // giving "/storage/emulated/0/../../../" followed by getFilesDir() and "/stacktrace.txt".
        // The fallback "/mnt/sdcard/" climbs two levels the same way.
        File f = Environment.getExternalStorageDirectory();

        String base = "/mnt/sdcard/";
        int nbDir = 2;
        if (Utils.externalStorageAvailable() != 0) {
            base = f.getAbsolutePath();
            // Removing every character except '/' and taking the length counts the slashes, which
            // is the number of levels to climb back up.
            nbDir = base.replaceAll("[^/]", "").length();
        }

        StringBuilder gotoRoot = new StringBuilder();
        for (int i = 0; i < nbDir; i++) {
            gotoRoot.append("/..");
        }
        gotoRoot.append("/");

        File file = new File(base + gotoRoot.toString() + mActivity.getFilesDir() + "/" + FILENAME);

        if (ConfigApp.DEBUG)
            Log.d(TAG, "readAndSendEmail file path " + file.getAbsolutePath());

        StringBuilder sb = new StringBuilder();
        sb.append("Veuillez nous indiquer des informations supplémentaires sur le problème rencontré:");

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");

        // Subclasses choose the recipients by overriding getDestEmail.
        String[] tabEMAIL = getDestEmail();
        i.putExtra(android.content.Intent.EXTRA_EMAIL, tabEMAIL);

        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "L'application " + mAppName + " à rencontré un problème");
        i.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());

        // The report is private to the app: the mail app reads it through a content uri it is
        // granted (the provider is declared in the app's manifest).
        Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".crashreporter", file);
        Log.d("toto", "readAndSendEmail uri=" + uri.toString());

        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser lets the user pick the mail app. The flag is cleared just after the chooser
        // is started, whether or not a message is actually sent.
        mActivity.startActivity(Intent.createChooser(i, "Envoyer le rapport"));

        clearToBeSend();
    }

    /**
     * Get the destination's mail, you can override it to set your own mail address.
     * 
     * @return an array that contain the different email to which you want to send the report
     */
    protected String[] getDestEmail() {
        String[] tabEMAIL = { "bugreport@reports.example" };
        return tabEMAIL;
    }

    /**
     * MODE_PRIVATE truncates any earlier report, so only the latest crash is kept. The flag is
     * raised right after the file opens and before anything is written, so a write failure can
     * still leave the flag set with a partial file. Text is encoded with the platform default
     * charset.
     */
    private void saveInFlash(String finalMessage) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "saveInFlash");
        try {
            FileOutputStream fos;
            fos = mActivity.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            setToBeSend();
            StringBuilder sb = new StringBuilder();
            sb.append("Application :").append(mAppName).append("\n");
            sb.append("Version :").append(mVersion).append("\n");
            fos.write(sb.toString().getBytes());
            fos.write(getSystemDetails().getBytes());
            fos.write(finalMessage.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            if (ConfigApp.ERROR) {
                Log.e(TAG, "saveInFlash exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * commit() writes the preference synchronously, so the flag is stored before the wrapped
     * handler runs and the process may end.
     */
    private void setToBeSend() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "setToBeSend");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(CRASH_REPORTER_PREF, true);
        e.commit();
    }

    private void clearToBeSend() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "clearToBeSend");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(CRASH_REPORTER_PREF, false);
        e.commit();
    }

    /**
     * Defaults to false when the key was never written, so a fresh install never shows the dialog.
     */
    private boolean needToBeSend() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "needToBeSend");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        boolean returnval = sp.getBoolean(CRASH_REPORTER_PREF, false);
        if (ConfigApp.DEBUG)
            Log.d(TAG, "needToBeSend =" + returnval);

        return returnval;
    }

    /**
     * Parses out the kernel information.
     */
    private String getFormattedKernelVersion() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "getFormattedKernelVersion");
        String s = "Unavailable";
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            String procVersionStr;
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            final String PROC_VERSION_REGEX = "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+" + //$NON-NLS-1$
                    "([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)"; //$NON-NLS-1$

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);
            if (!m.matches()) {
                if (ConfigApp.ERROR)
                    Log.e(TAG, "Regex did not match on /proc/version: " + procVersionStr); //$NON-NLS-1$
            } else if (m.groupCount() < 4) {
                if (ConfigApp.ERROR)
                    Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount() + " groups"); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                s = (new StringBuilder(m.group(1))).append("\n") //$NON-NLS-1$
                        .append(m.group(2)).append(" ").append(m.group(3)) //$NON-NLS-1$
                        .append("\n").append(m.group(4)).toString(); //$NON-NLS-1$
            }
        } catch (IOException e) {
            if (ConfigApp.ERROR)
                Log.e(TAG, "IO Exception when getting kernel version for Device Info screen", e); //$NON-NLS-1$
        }

        return s;
    }

    /**
     * Assembles the GENERAL block, then appends the network and configuration blocks to the same
     * builder, in that order.
     */
    private String getSystemDetails() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "getSystemDetails");
        StringBuilder sb = new StringBuilder();
        sb.append("-----------------GENERAL-------------------\n");
        // Only these values are formatted: the network and configuration texts appended below
        // may hold a '%'.
        sb.append(String.format("Device model: %s\nFirmware version: %s\nKernel version: %s\nBuild number: %s\n",
                Build.MODEL, Build.VERSION.RELEASE, getFormattedKernelVersion(), Build.DISPLAY));
        sb.append("Date: ").append(new Date().toGMTString()).append("\n");
        getNetworkStatus(sb);
        getConfig(sb);

        return sb.toString();
    }

    /**
     * The network block is written only when the app holds ACCESS_NETWORK_STATE; otherwise the
     * report has no network section at all. Each NetworkInfo entry gets its own block, closed by a
     * dashed line.
     */
    private void getNetworkStatus(StringBuilder sb) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "getNetworkStatus");
        if (mActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo nis[] = cm.getAllNetworkInfo();
                if (nis != null) {
                    sb.append("-----------------NETWORK-------------------\n");

                    for (NetworkInfo ni : nis) {
                        sb.append("Status: ").append(ni.getState().toString()).append("\n");
                        sb.append("Network Type: ").append(ni.getTypeName()).append(" Subtype: ").append(ni.getSubtype()).append("\n");
                        sb.append("Network Extra info: ").append(ni.getExtraInfo()).append("Network detailed state: ")
                                .append(ni.getDetailedState()).append("\n");
                        sb.append("-------------------------------------------\n");

                    }
                }
            }
        } else {
            if (ConfigApp.DEBUG)
                Log.d(TAG, "getNetworkStatus no network state access");
        }
    }

    /**
     * The index into each label array equals the platform constant's value, so each array's order
     * must match the Configuration constants (for example SIZE_SMALL is 1, KEYBOARD_QWERTY is 2,
     * ORIENTATION_LANDSCAPE is 2).
     */
    private void getConfig(StringBuilder sb) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "getConfig");
        Configuration config = mActivity.getResources().getConfiguration();

        int screenlayout = config.screenLayout;
        sb.append("----------------Configuration--------------\n");
        // Screen size

        String[] tabScreenSize = { "SCREENLAYOUT_SIZE_UNDEFINED", "SCREENLAYOUT_SIZE_SMALL", "SCREENLAYOUT_SIZE_NORMAL",
                "SCREENLAYOUT_SIZE_LARGE", "SCREENLAYOUT_SIZE_XLARGE" };

        // Masking keeps only the size bits of screenLayout, ignoring the other layout flags packed
        // into the same int.
        sb.append("Screen size: ").append(tabScreenSize[screenlayout & Configuration.SCREENLAYOUT_SIZE_MASK]).append("\n");

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        String screenDensity = null;
        // Only the high, medium and low densities are named; any other dpi leaves screenDensity
        // null, which StringBuilder appends as "null".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                screenDensity = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                screenDensity = "DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_LOW:
                screenDensity = "DENSITY_LOW";
                break;
        }

        sb.append("Screen density: ").append(screenDensity).append("\n");

        String[] keybord = { "KEYBOARD_UNDEFINED", "KEYBOARD_NOKEYS", "KEYBOARD_QWERTY", "KEYBOARD_12KEY" };

        sb.append("keyboard type: ").append(keybord[config.keyboard]).append("\n");

        // Orientation
        String[] orientation = { "ORIENTATION_UNDEFINED", "ORIENTATION_PORTRAIT", "ORIENTATION_LANDSCAPE", "ORIENTATION_SQUARE" };

        sb.append("orientation : ").append(orientation[config.orientation]).append("\n");

        // These are the display's raw pixel dimensions; height is printed before width.
        int width = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int height = mActivity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        sb.append("Screen size: H=").append(height).append(" W=").append(width).append("\n");
        sb.append("-------------------------------------------\n");

    }

    /**
     * Exposes the handler that receives exceptions after this one has saved its report.
     */
    public Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "getDefaultExceptionHandler");
        return mDefaultExceptionHandler;
    }

    /**
     * Replacing the activity re-runs the check, so every activity that installs the reporter may
     * show the dialog while a report is pending.
     */
    public void setActivity(Activity activity) {
        if (ConfigApp.DEBUG)
            Log.d(TAG, "setActivity");
        mActivity = activity;
        checkAndSendMessage();
    }
}
