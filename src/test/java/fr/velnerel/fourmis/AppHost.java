package fr.velnerel.fourmis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import fr.velnerel.fourmis.activities.ActivitySplash;
import fr.velnerel.fourmis.service.WebServiceHelper;
import fr.velnerel.fourmis.stubs.FourmisWebService;

/**
 * Plays the Android system's part for the app under Robolectric: it builds each activity and
 * service the app starts, lets time pass on the main looper while the app's background threads
 * work, and tells when the app rests on a screen.
 */
public class AppHost {

    /** The host of the running test, which the shadows hand the system's requests to. */
    static AppHost sRunning;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadowApplication = shadowOf(mApplication);
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /** Intents the app started that no activity of its own answers (browser, camera, picker). */
    public final List<Intent> outsideIntents = new ArrayList<>();
    /**
     * True while another app covers the app's screen. It keeps a second outside intent from
     * stopping the top activity again, and answer clears it.
     */
    private boolean mOutsideOnTop = false;

    public AppHost() {
        // A new process: the app's singletons start afresh.
        ReflectionHelpers.setStaticField(WebServiceHelper.class, "mInstance", null);
        // A fixed value, so anything the app derives from the device id is the same on every run.
        Settings.Secure.putString(mApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // A camera app, and the media provider that scans the file it is to write.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Without this resolve info, the package manager would find no activity for the capture
        // intent.
        shadowOf(mApplication.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registers HostMediaProvider under the media authority, so the app's MediaStore calls
        // reach it.
        Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
        sRunning = this;
    }

    /**
     * Starts the launcher activity and runs until the app rests. Without the web-service stand-in
     * on the port of the app's URL settings, the device is offline.
     */
    public Activity start() {
        Uri server = Uri.parse(mApplication.getString(R.string.query_url_private));
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Only opening the socket matters: the network counts as connected only if something
        // listens on the host and port of query_url_private.
        try (Socket socket = new Socket(server.getHost(), server.getPort())) {
            socket.isConnected();
        } catch (IOException e) {
            network = null;
        }
        // A null active network means the app sees the device as offline.
        shadowOf((ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        return start(new Intent(mApplication, ActivitySplash.class));
    }

    public Activity start(Intent intent) {
        launch(intent);
        return settle();
    }

    /** Starts the web-service stand-in on the port of the app's URL settings. */
    public static FourmisWebService startWebService() throws IOException {
        // 8089 must match the port in query_url_private, or start() reports the device offline.
        // The data path is relative to the working directory.
        FourmisWebService server = new FourmisWebService(8089, Paths.get("stubs/webservice/donnees.properties"));
        server.start();
        return server;
    }

    /** The activity on top. */
    public Activity current() {
        // Null when no activity is on the stack.
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** Runs the app until nothing more happens for a while, then returns the activity on top. */
    public Activity settle() {
        // Stops once 1.5 s pass with no work. For example, work found at 10 s pushes the end to
        // 11.5 s. It also stops after 60 s of steady work.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() < end) {
            boolean busy = step();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
        }
        return current();
    }

    /** Runs the app until the condition holds, as a user waits for a screen to change. */
    public Activity until(BooleanSupplier condition) {
        // Gives up after 60 s without failing, so callers must check the screen they get back.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
        return settle();
    }

    /**
     * One tick: 100 ms of main-looper time, then it starts queued activities and services and
     * tears down finishing activities. Returns whether anything happened.
     */
    private boolean step() {
        boolean busy = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        // Drained fully, because one tick can start several activities.
        while ((intent = mShadowApplication.getNextStartedActivity()) != null) {
            launch(intent);
            busy = true;
        }
        while ((intent = mShadowApplication.getNextStartedService()) != null) {
            startService(intent);
            busy = true;
        }
        // Walked from the top down, so a removal does not shift entries not yet visited.
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (controller.get().isFinishing()) {
                mActivities.remove(i);
                controller.pause().stop().destroy();
                // After the removal, i equal to the size means the removed activity was on top.
                // The one now exposed is restarted and resumed, as on returning to it.
                if (i == mActivities.size() && !mActivities.isEmpty()) {
                    mActivities.get(mActivities.size() - 1).restart().resume();
                }
                busy = true;
            }
        }
        // Messages still queued count as work, so settle does not stop while the app keeps
        // posting.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            busy = true;
        }
        try {
            // Real time, so the app's background threads get to run.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        Class<? extends Activity> target = null;
        if (intent.getComponent() != null) {
            try {
                target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                target = null;
            }
        }
        if (target == null) {
            // Another app comes to the front: the app's screen is stopped behind it.
            outsideIntents.add(intent);
            // Only the first outside intent stops the screen. A second would stop an already
            // stopped controller.
            if (!mActivities.isEmpty() && !mOutsideOnTop) {
                mActivities.get(mActivities.size() - 1).pause().stop();
                mOutsideOnTop = true;
            }
            return;
        }
        if (!mActivities.isEmpty()) {
            // The screen below is stopped before the new one is set up.
            mActivities.get(mActivities.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, intent);
        mActivities.add(controller);
        // setup takes the new activity through create, start and resume to visible.
        controller.setup();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            // A service whose class cannot be loaded fails the test at once. startCommand gets
            // flags 0 and start id 1.
            Class<? extends Service> target = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(target, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers a request the app made to another app (picker, camera) with a result, as the system
     * would; returns the screen the app then rests on.
     */
    public Activity answer(Intent request, int resultCode, Intent data) {
        // As Android: the app's screen starts again, gets the result, then resumes.
        ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
        top.restart();
        shadowOf(top.get()).receiveResult(request, resultCode, data);
        top.resume();
        mOutsideOnTop = false;
        return settle();
    }

    /**
     * navigateUpTo, as Android's task does: the caller and every activity above the target's
     * instance finish; the target, of standard launch mode, also finishes and is started anew
     * with the up intent. Without an instance of the target, only the caller finishes.
     */
    boolean navigateUpTo(Activity caller, Intent upIntent) {
        int from = mActivities.size() - 1;
        while (mActivities.get(from).get() != caller) {
            from--;
        }
        int parent = from - 1;
        // Searches only below the caller for an instance of the target class.
        while (parent >= 0 && !mActivities.get(parent).get().getClass().getName().equals(upIntent.getComponent().getClassName())) {
            parent--;
        }
        // With [A, B, C, D], caller D and an up intent for B: from is 3 and parent is 1, so D and
        // C finish, then B finishes and a new B starts. Without B, parent is -1 and only D
        // finishes.
        for (int i = from; i > (parent >= 0 ? parent : from - 1); i--) {
            mActivities.get(i).get().finish();
        }
        if (parent < 0) {
            return false;
        }
        // Started from the caller. The next step launches the new instance and removes the
        // finished ones.
        caller.startActivity(upIntent);
        mActivities.get(parent).get().finish();
        return true;
    }

    /** Writes a small image, as a gallery or camera app would, and returns its file. */
    public static java.io.File image(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF8B4513);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The app's screen stopped then started again (the user left it and came back). */
    public Activity restart() {
        mActivities.get(mActivities.size() - 1).pause().stop().restart().resume();
        return settle();
    }

    /** Back, as the system's back key. */
    public Activity back() {
        // current() is null on an empty stack, so calling back then throws.
        current().onBackPressed();
        return settle();
    }

    /** The visible texts of the screen on top: action bar title, texts and buttons. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The title counts only when the activity has a support action bar.
        if (activity instanceof ActionBarActivity && ((ActionBarActivity) activity).getSupportActionBar() != null) {
            texts.add(String.valueOf(((ActionBarActivity) activity).getSupportActionBar().getTitle()));
        }
        collect(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    /** The visible texts below a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, since its children are never
        // visited.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the screen on top. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A fixed 480x800, so screenshots have the same size whatever the test's configuration.
        int width = 480;
        int height = 800;
        // Measured and laid out at that size first, so every view has bounds before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
