/*
 * Loads bitmaps into views: download() shows a memory-cache hit at once; otherwise it shows the
 * default bitmap, ties the view to a task for the url and posts the task, after a short delay, to
 * a per-instance handler thread that submits it to a fixed-size pool. A pool thread reads the
 * caches or downloads, then posts the bitmap to each view of the task through a handler on the
 * thread that built the instance, which needs a Looper. Maps from url to task and from view to
 * task let a new request join, replace or cancel a pending one. finish() stops the threads and
 * pool.
 */
package fr.velnerel.androkit.imagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.velnerel.androkit.ConfigApp;
import fr.velnerel.androkit.cache.BitmapInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Instances come only from Builder.build(), since the constructor is private.
 */
public class ImageDownloader extends AbstractImageDownloader {

    private static final String TAG = ImageDownloader.class.getSimpleName();
    private static final boolean VERBOSE = true;
    private static final boolean DEBUG = true;
    private static final boolean ERROR = true;
    private static final int THREAD_KEEP_ALIVE = 10;
    private static final TimeUnit THREAD_KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * Message what value that MainExecutionHandler reads as a cancel request whose obj is a View;
     * every other value carries a TaskIdentifier.
     */
    private static final int HANDLER_CANCEL_TASK = 0;
    /**
     * Same value as the message id startNewTask uses for a task that has no view.
     */
    private static final int HANDLER_NO_IMAGEVIEW = 1;
    /**
     * Delays in milliseconds: 200 while few views wait, and 800, four times as much, once the
     * benchmark list reaches its threshold.
     */
    private static final int DELAY_DOWNLOAD_BITMAP_SHORT = 200;
    private static final int DELAY_DOWNLOAD_BITMAP_LONG = DELAY_DOWNLOAD_BITMAP_SHORT * 4;
    /**
     * Shared by all instances: how many have been built and not yet finished, so the last finish()
     * can stop the shared background thread.
     */
    private static Integer mInstanceCount = 0;
    /**
     * Shared low-priority thread and its handler, created by the first instance that uses
     * background work and cleared by the last instance to finish.
     */
    private static HandlerThread mBackgroundExecutionThread;
    private static Handler mBackgroundExecutionHandler;
    private boolean mFinished = false;
    /**
     * Hash codes of views waiting for a task to start; a view can appear more than once. The
     * list's own monitor guards it, and its size picks the download delay.
     */
    private ArrayList<Integer> mBenchmarkList = new ArrayList<Integer>();
    /**
     * Extra delay added per task, cycling through 0, 10, 20 and 30 ms, which spreads tasks posted
     * together over four moments.
     */
    private int mSendMessageDelayedTimer = 0;
    private ExecutorService mGetImageExecutors;
    private Handler mMainExecutionHandler;
    private HandlerThread mMainExecutionThread;
    private OnTaskAlreadyExistListener mOnTaskAlreadyExistListener = null;
    private OnTaskFinishedListener mOnTaskFinishedListener = null;
    private OnProgressListener mOnProgressListener = null;
    /**
     * Message id for the next background message, cycling from 0 to maxBackgroundMessage - 1.
     */
    private int mCurrentBackgroundMessage = 0;
    private int maxBackgroundMessage = 10;
    /**
     * This handler is used to send bitmap to the imageview and the meta listeners
     */
    private Handler mUiHandler = new Handler();
    private boolean mUseBackgroundThread;
    private boolean mAutoSampleSize;
    private int mDelayBeforeExecutingDownload;
    private boolean mNoBenchmark;
    private boolean mUniqueTask;
    /**
     * View to the task that will fill it; a view maps to at most one task, while one task can
     * serve several views.
     */
    private ConcurrentHashMap<View, TaskIdentifier> mTaskIdentifiers;
    /**
     * Url to the task currently loading it; an empty map means nothing is pending, which is the
     * condition for onAllTasksFinished.
     */
    private ConcurrentHashMap<String, TaskIdentifier> mCurrentUrlDownloadedList;
    /**
     * Both the pool size and the benchmark threshold: a task starting with this many waiting views
     * picks the long delay, and adding a view does so at twice as many.
     */
    private int mMaxNumberOfCurrentTask;

    /**
     * Constructor called by the builder
     *
     * @param builder
     */
    private ImageDownloader(Builder builder) {
        super(builder);

        mLogging = builder.mLogging;
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "ImageDownloader");
        }

        mMaxNumberOfCurrentTask = builder.mMaxNumberOfCurrentTask;
        mDelayBeforeExecutingDownload = builder.mDelayBeforeExecutingDownload;
        mNoBenchmark = builder.mNoBenchmark;

        mUseBackgroundThread = builder.mUseBackgroundThread;
        mAutoSampleSize = builder.mAutoSampleSize;
        mUniqueTask = builder.mUniqueTask;

        if (mTaskIdentifiers == null) {
            mTaskIdentifiers = new ConcurrentHashMap<View, TaskIdentifier>();
        }
        if (mCurrentUrlDownloadedList == null) {
            mCurrentUrlDownloadedList = new ConcurrentHashMap<String, TaskIdentifier>();
        }

        // Each instance gets its own thread, named with this instance's toString so threads of
        // different instances can be told apart.
        mMainExecutionThread = new HandlerThread("mainExecutionThread imagedownloader_" + this, Process.THREAD_PRIORITY_BACKGROUND);
        mMainExecutionThread.start();
        // Every task message is handled on this thread; it only submits work to the pool, so the
        // downloads themselves run on pool threads.
        mMainExecutionHandler = new MainExecutionHandler(mMainExecutionThread.getLooper());

        // Use background thread only if you use disk caching
        if (!mUseDiskCache) {
            // Overrides the builder setting, so setUseBackgroundThread(true) without disk caching
            // has no effect.
            mUseBackgroundThread = false;
        }

        if (mUseBackgroundThread) {
            // The thread is built only when none exists and started only if not yet running, so
            // later instances reuse the same one.
            if (mBackgroundExecutionThread == null) {
                mBackgroundExecutionThread = new HandlerThread("backgroundExecutionThread imagedownloader", Process.THREAD_PRIORITY_LOWEST);
            }
            if (!mBackgroundExecutionThread.isAlive()) {
                mBackgroundExecutionThread.start();
            }
            if (mBackgroundExecutionHandler == null) {
                mBackgroundExecutionHandler = new BackgroundExecutionHandler(mBackgroundExecutionThread.getLooper());
            }
        }
        // Most recently queued tasks are executed first
        mGetImageExecutors = new ThreadPoolExecutor(mMaxNumberOfCurrentTask, mMaxNumberOfCurrentTask, THREAD_KEEP_ALIVE, THREAD_KEEP_ALIVE_UNIT, new LifoBlockingDeque<Runnable>());

        // The count is what lets finish() tell whether it is the last instance. The class is the
        // lock: the boxed Integer changes with each update.
        synchronized (ImageDownloader.class) {
            mInstanceCount++;
        }
    }

    /**
     * If the collector finalizes an instance that was never finished, finish() runs then and
     * releases its threads and its share of the instance count.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "finalize");
        }
        if (!mFinished) {
            finish();
        }
    }

    /**
     * Call this method to finish and release this instance
     */
    public void finish() {
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "finish");
        }

        // The maps are nulled, not just cleared; code that can still run on other threads, such as
        // removeTaskWhenFinished and MainExecutionHandler, checks for null.
        if (mCurrentUrlDownloadedList != null) {
            mCurrentUrlDownloadedList.clear();
            mCurrentUrlDownloadedList = null;
        }

        if (mTaskIdentifiers != null) {
            mTaskIdentifiers.clear();
            mTaskIdentifiers = null;
        }

        // Stop the download thread pool
        if (mGetImageExecutors != null && !mGetImageExecutors.isShutdown()) {
            // shutdownNow drops queued tasks and interrupts running ones; the field is then nulled
            // so task messages still on the handler find no pool.
            mGetImageExecutors.shutdownNow();
        }
        mGetImageExecutors = null;

        if (mMainExecutionThread != null && mMainExecutionThread.isAlive()) {
            // Posted at the front so the thread quits before any pending delayed task message
            // runs; quit() also discards the rest of its queue.
            mMainExecutionHandler.postAtFrontOfQueue(new Runnable() {

                @Override
                public void run() {
                    boolean stopped = mMainExecutionThread.quit();
                    if (mLogging || ConfigApp.DEBUG) {
                        Log.d(TAG, "exit main thread stopped " + stopped);
                    }
                }
            });
        }

        // Only the instance finishing last stops the shared background thread, and only if that
        // instance uses the thread itself.
        synchronized (ImageDownloader.class) {
            // If it's the last instance to be removed
            if (mInstanceCount == 1) {
                if (mUseBackgroundThread && mBackgroundExecutionThread != null
                        && mBackgroundExecutionThread.isAlive()) {
                    // The thread is copied to a local because the static field is nulled below,
                    // before the posted runnable runs.
                    final HandlerThread backgroundThread = mBackgroundExecutionThread;
                    mBackgroundExecutionHandler.postAtFrontOfQueue(new Runnable() {

                        @Override
                        public void run() {
                            boolean stopped = backgroundThread.quit();
                            if (mLogging || ConfigApp.DEBUG) {
                                Log.d(TAG, "exit background thread stopped " + stopped);
                            }
                        }
                    });
                    // A later instance starts a new thread instead of the one quit here.
                    mBackgroundExecutionThread = null;
                    mBackgroundExecutionHandler = null;
                }

            }
            mInstanceCount--;
        }

        // Marks the instance so finalize() does not run finish() a second time.
        mFinished = true;
    }

    /**
     * The overloads fill in the instance's default priority and default bitmap.
     */
    public Bitmap download(String url, View view) {
        return download(url, view, mDefaultPriority, mDefaultBitmap);
    }

    public Bitmap download(String url, View view, Bitmap defaultBitmap) {
        return download(url, view, mDefaultPriority, defaultBitmap);
    }

    public Bitmap download(String url, View view, int priority) {
        return download(url, view, priority, mDefaultBitmap);
    }

    /**
     * Always returns null; the bitmap reaches the view later through the UI handler or, on a
     * memory-cache hit, directly inside this call.
     */
    public Bitmap download(String url, View view, int priority, Bitmap defaultBitmap) {
        if (mLogging || ConfigApp.DEBUG) {
            Log.d(TAG, "download url " + url + " priority " + priority + " on view " + view);
        }
        if (url == null) {
            // A null url only shows the default bitmap; no task is made and no listener is called.
            setDefaultBitmapOnView(view, defaultBitmap);
        } else {

            TaskIdentifier task = null;
            // Out-parameter that isTaskAlreadyRunning sets when the view joined a task still
            // queued; then no new task is started.
            MutableBoolean taskAlreadyAdded = new MutableBoolean(false);
            BitmapInfo bitmapInfo = null;

            // Runs first so a view that was waiting for another url is detached, and that task
            // cancelled if no view is left, before the view is tied to this url.
            cancelPotentialDownload(view, url);
            // Check if there is cache  use to know wich type of task we'd like to run
            if (mUseMemCache) {
                // The key is the url followed by getIdentifiers(), the same form backgroundRunTask
                // and getBitmapFromCache use for the disk cache.
                bitmapInfo = mCacheImages.getBitmapInfoFromCache(url + getIdentifiers());
            }

            // If bitmap not present in memory cache
            if (bitmapInfo == null) {
                if (mLogging || ConfigApp.VERBOSE) {
                    Log.v(TAG, "download bitmap not in cache : " + url);
                }

                // The default bitmap stays on the view until a task posts the real one.
                setDefaultBitmapOnView(view, defaultBitmap);
                // If you don't want to run task on the same url in the same time
                if (mUniqueTask) {
                    // With unique tasks, a request for a url already queued reuses its task
                    // instead of loading the url twice.
                    task = isTaskAlreadyRunning(url, view, taskAlreadyAdded);
                }
                // Create new task or use the one created in isTaskAlreadyRunning
                if (taskAlreadyAdded.value == false) {
                    // task is non-null here when isTaskAlreadyRunning replaced a task that no
                    // longer takes views, or, for a null view, returned the existing task
                    // unchanged.
                    if (task == null) {
                        task = new TaskIdentifier(view, url, null, priority);
                    }
                    if (view != null) {
                        // Counts the view as waiting; runTask or deleteReferenceToView removes it
                        // again.
                        addImageViewToBenchmark(view.hashCode());
                    }
                    startNewTask(task);
                }
            } else {
                // A memory-cache hit shows the bitmap on the calling thread, so download() should
                // then be on the UI thread, as showBitmap requires.
                bitmapAlreadyInMemoryCache(url, view, bitmapInfo);
            }

            // Invoke all tasks finished if there is no bitmap left to download
            if (mCurrentUrlDownloadedList.size() == 0 && mOnTaskFinishedListener != null) {
                // Checked on both paths, so a call served from memory with nothing else pending
                // reports all tasks finished at once.
                mOnTaskFinishedListener.onAllTasksFinished();
            }
        }
        return null;
    }

    /**
     * Does nothing without a view or a default bitmap; for a container view the image view is
     * found through the progress listener or by searching its children.
     */
    private void setDefaultBitmapOnView(View view, Bitmap defaultBitmap) {
        if (view != null && defaultBitmap != null) {
            ImageView im = getImageViewFromView(view, mOnProgressListener);
            if (im != null) {
                im.setImageBitmap(defaultBitmap);
            }
        }
    }

    /**
     * Returns the task to start, or the joined task with taskAlreadyAdded set. A task whose future
     * is pending and which has not launched gains the view; one that launched, was cancelled, has
     * no future yet because its message still waits on the handler thread, or has finished is
     * released and replaced.
     */
    private TaskIdentifier isTaskAlreadyRunning(String url, View view, MutableBoolean taskAlreadyAdded) {
        TaskIdentifier task = mCurrentUrlDownloadedList.get(url);
        if (mLogging || ConfigApp.DEBUG) {
            Log.d(TAG, "isTaskAlreadyRunning url : " + url + " task present : " + (task != null ? task : "no"));
        }
        // Indicating progress
        if (view != null) {
            if (task != null) {
                if (mOnTaskAlreadyExistListener != null) {
                    mOnTaskAlreadyExistListener.onTaskAlreadyExist(url, view);
                }
                if (task.isLaunched() || task.isCancelled() || task.getFuture() == null || task.getFuture().isDone()) {
                    if (mLogging || ConfigApp.VERBOSE) {
                        Log.v(TAG, "isTaskAlreadyRunning task not running anymore");
                    }
                    // The new task inherits the old one's cache priority, not the priority passed
                    // to download().
                    TaskIdentifier newTask = new TaskIdentifier(view, url, null, task.getCachePriority());
                    // Release the task that isn't running anymore
                    removeTaskWhenFinished(task);
                    task = newTask;
                } else {
                    if (mLogging || ConfigApp.VERBOSE) {
                        Log.v(TAG, "isTaskAlreadyRunning view added to current task");
                    }
                    task.addView(view);
                    taskAlreadyAdded.value = true;
                }
            }
            // Progress starts for the view whether or not a task for the url existed.
            startProgress(view);
        }
        return task;
    }

    /**
     * With a progress listener the listener handles everything; otherwise a container view gets
     * its progress bar shown and its image view hidden, and a bare ImageView is left as it is.
     */
    private void startProgress(View view) {
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "startProgress");
        }
        if (mOnProgressListener != null) {
            mOnProgressListener.onStartProgress(view);
        } else {
            if (!(view instanceof ImageView)) {
                ProgressBar pb = getProgressBarFromView(view, mOnProgressListener);
                if (pb != null) {
                    pb.setVisibility(View.VISIBLE);
                }
                ImageView imageView = getImageViewFromView(view, mOnProgressListener);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * @param task
     */
    private void startNewTask(TaskIdentifier task) {
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "startNewTask " + task);
        }

        // A task with no view uses id 1; with views it uses the first view's hash code, which lets
        // deleteReferenceToView remove the pending message through that view.
        int messageId = 1;
        if (task.getViewCount() > 0) {
            // Use the view hash code as message id
            View v = task.getViewList().iterator().next();
            messageId = v.hashCode();
            // The message is only a timer: MainExecutionHandler submits the task to the pool when
            // it comes due, unless the task was cancelled in the meantime.
            mMainExecutionHandler.sendMessageDelayed(mMainExecutionHandler.obtainMessage(messageId, task), mDelayBeforeExecutingDownload + mSendMessageDelayedTimer);
            for (View imageView : task.getViewList()) {
                // Every view of the task is mapped so a later request on that view can find and
                // cancel this task.
                mTaskIdentifiers.put(imageView, task);
            }
        } else if (mUseBackgroundThread) {
            // A task without views skips the delay and goes to the shared background thread when
            // one is in use.
            sendMessageToBackgroundHandler(task);
        } else {
            mMainExecutionHandler.sendMessageDelayed(mMainExecutionHandler.obtainMessage(messageId, task), mDelayBeforeExecutingDownload + mSendMessageDelayedTimer);
        }

        if (mDelayBeforeExecutingDownload > 0) {
            // Example: with a 200 ms base delay the first four tasks fire after 200, 210, 220 and
            // 230 ms, and the fifth after 200 again.
            mSendMessageDelayedTimer = (mSendMessageDelayedTimer + 10) % 40;
        }

        // Registered last, under its url, replacing any earlier task for the same url.
        mCurrentUrlDownloadedList.put(task.getUrl(), task);

    }

    /**
     * Posts onImageGetted to the UI handler but shows the bitmap immediately, so the view updates
     * before the listener is called.
     */
    private void bitmapAlreadyInMemoryCache(final String url, View view, BitmapInfo bitmapInfo) {
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "download bitmap was in cache : " + url);
        }
        final Bitmap bitmap = bitmapInfo.getBitmap();

        if (mOnBitmapGettedListener != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnBitmapGettedListener.onImageGetted(url, bitmap);
                }
            });
        }
        showBitmap(view, url, bitmap, mOnShowBitmapInImageViewListener, mOnProgressListener);
    }

    /**
     * Unlinks a finished or replaced task from both maps while leaving entries that already point
     * to a newer task.
     */
    private void removeTaskWhenFinished(TaskIdentifier taskIdentifier) {
        // finish() sets the maps to null, maybe while a task still ends on another thread
        ConcurrentHashMap<String, TaskIdentifier> currentUrlDownloadedList = mCurrentUrlDownloadedList;
        ConcurrentHashMap<View, TaskIdentifier> taskIdentifiers = mTaskIdentifiers;
        if (currentUrlDownloadedList == null || taskIdentifiers == null) {
            return;
        }
        if (taskIdentifier != null) {
            String url = taskIdentifier.getUrl();
            // Remove the link between this imageview and the task result of this image view, unless
            // a newer task has taken the url
            currentUrlDownloadedList.remove(url, taskIdentifier);

            if (mLogging || ConfigApp.DEBUG) {
                Log.d(TAG, "removeTaskWhenFinished task " + taskIdentifier + " removed");
            }

            // Views are collected first and removed after; a view is removed only if it still maps
            // to this task, since a later download() may have moved it to another one.
            ArrayList<View> viewsToBeRemoved = new ArrayList<View>();
            for (View view : taskIdentifier.getViewList()) {
                if (taskIdentifiers.get(view) == taskIdentifier) {
                    viewsToBeRemoved.add(view);
                }
            }

            for (View view : viewsToBeRemoved) {
                taskIdentifiers.remove(view);
            }
        } else {
            if (mLogging || ConfigApp.ERROR) {
                Log.e(TAG, "removeTaskWhenFinished taskIdentifier null");
            }
        }
    }

    /**
     * Method called when an imageview is cancelled because imageview has potential link to a bitmap
     *
     * @param view the imageview to be canceled
     */
    private void deleteReferenceToView(View view) {

        // Detaches the view and, once its task has no view left, cancels the task: its pending
        // handler message, its flag and its future.
        if (view != null) {
            if (mLogging || ConfigApp.VERBOSE) {
                Log.v(TAG, "deleteReferenceToView " + view);
            }
            // Every hash code entry of the view leaves the benchmark, so a view that was added
            // twice is counted out at once.
            removeImageViewFromBenchmark(view.hashCode());
            TaskIdentifier task = mTaskIdentifiers.get(view);
            if (task != null) {
                task.removeView(view);
                mTaskIdentifiers.remove(view);
                // We decided to cancel the task only if it is not shared anymore.
                if (task.getViewCount() == 0) {
                    if (mLogging || ConfigApp.DEBUG) {
                        Log.d(TAG, "deleteReferenceToImageView view " + view + " url " + task.getUrl() + " cancelled");
                    }
                    // This removes the message only if it was keyed by this view's hash code, that
                    // is when this view was the task's first view.
                    mMainExecutionHandler.removeMessages(view.hashCode());
                    // The flag makes MainExecutionHandler and runTask skip the task even if its
                    // message or future still fires.
                    task.cancel();
                    if (task.getFuture() != null && !task.getFuture().isDone()) {
                        if (mLogging || ConfigApp.DEBUG) {
                            Log.d(TAG, "deleteReferenceToImageView " + view + " task cancelled");
                        }
                        // cancel(false) does not interrupt a download already running; a future
                        // still queued never runs.
                        task.getFuture().cancel(false);
                        // When background work is on, the task is handed to that thread, which
                        // loads the url into the disk cache with no view left to show it on.
                        sendMessageToBackgroundHandler(task);
                    }

                    // Removed only if the url still maps to this task.
                    mCurrentUrlDownloadedList.remove(task.getUrl(), task);
                }
            }
        }
    }

    /**
     * Does nothing when background work is off. Messages go to the front, so the newest task runs
     * first, and ids wrap after maxBackgroundMessage: the eleventh message reuses id 0 and drops
     * the first if it is still pending.
     */
    private void sendMessageToBackgroundHandler(TaskIdentifier task) {
        if (mLogging || ConfigApp.DEBUG) {
            Log.d(TAG, "sendMessageToBackgroundHandler current " + mCurrentBackgroundMessage);
        }
        if (mUseBackgroundThread) {
            // Drop any pending message with the same id before queueing this one
            mBackgroundExecutionHandler.removeMessages(mCurrentBackgroundMessage);
            mBackgroundExecutionHandler.sendMessageAtFrontOfQueue(mBackgroundExecutionHandler.obtainMessage(mCurrentBackgroundMessage, task));
            mCurrentBackgroundMessage = (mCurrentBackgroundMessage + 1) % maxBackgroundMessage;
        }
    }

    /**
     * Only a different url detaches the view; the same url keeps the current task, so repeating
     * download() for a view does not restart its load.
     */
    private void cancelPotentialDownload(View view, String url) {
        if (view != null) {
            if (mLogging || ConfigApp.VERBOSE) {
                Log.v(TAG, "cancelPotentialDownload view " + view + " url " + url);
            }
            TaskIdentifier task = mTaskIdentifiers.get(view);
            if (task != null && !task.getUrl().equals(url)) {
                deleteReferenceToView(view);
            } else {
                if (ConfigApp.VERBOSE) {
                    Log.v(TAG, "cancelPotentialDownload did nothing to task " + task + " and url " + url);
                }
            }

        }

    }

    /**
     * Public way to detach a view and cancel its task when no other view shares it.
     */
    public void cancel(View view) {
        if (mLogging || ConfigApp.DEBUG) {
            Log.d(TAG, "cancel on view " + view);
        }
        deleteReferenceToView(view);
    }

    /**
     * Posts onImageNotGetted to the UI handler once per view of the task for this url; with no
     * task it falls back to the superclass, and with no listener nothing is reported.
     */
    @Override
    protected void downloadFailed(final String url, final DownloadError downloadError) {
        if (mOnBitmapGettedListener != null) {
            TaskIdentifier task = mCurrentUrlDownloadedList.get(url);
            // Notify error to the uithread for each view that need to be notified
            if (task != null) {
                for (final View view : task.getViewList()) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnBitmapGettedListener.onImageNotGetted(url, view, downloadError);
                        }
                    });
                }
            } else {
                super.downloadFailed(url, downloadError);
            }
        }
    }

    private void addImageViewToBenchmark(int hashcode) {
        if (!mNoBenchmark) {
            synchronized (mBenchmarkList) {
                mBenchmarkList.add(hashcode);
                if (mLogging || ConfigApp.VERBOSE) {
                    Log.v(TAG, "benchmark " + hashcode + " added " + mBenchmarkList.size() + " in " + mBenchmarkList);
                }
                // Example: with 8 pool threads, adding the 16th waiting view switches new tasks to
                // the 800 ms delay.
                if (mBenchmarkList.size() >= mMaxNumberOfCurrentTask * 2) {
                    mDelayBeforeExecutingDownload = DELAY_DOWNLOAD_BITMAP_LONG;
                }
            }
        }
    }

    private void removeImageViewFromBenchmark(int hashcode) {
        if (!mNoBenchmark) {
            // remove(Object) drops one occurrence per call, so the loop repeats until none is
            // left; the Integer cast selects remove(Object) rather than remove(int index).
            synchronized (mBenchmarkList) {

                while (mBenchmarkList.remove((Integer) hashcode)) ;
                if (mBenchmarkList.size() == 0) {
                    // The short delay returns only when no view is waiting at all.
                    mDelayBeforeExecutingDownload = DELAY_DOWNLOAD_BITMAP_SHORT;
                }
                if (mLogging || ConfigApp.VERBOSE) {
                    Log.v(TAG, "benchmark " + hashcode + " removed " + mBenchmarkList.size() + " in " + mBenchmarkList);
                }
            }
        }
    }

    /**
     * Post a runnable on the UI thread for each view of the task to show the bitmap
     */
    private void showBitmapFromTask(TaskIdentifier task, final Bitmap bitmap) {
        // Called from pool or background threads; the shows themselves run later on the UI
        // handler's thread.
        if (mLogging || ConfigApp.VERBOSE) {
            Log.v(TAG, "showBitmap " + task.getViewList().size() + " imageviews");
        }
        if (task.getViewCount() == 0 && (mLogging || ConfigApp.DEBUG)) {
            Log.d(TAG, "showBitmapFromTask error no image view");
        }
        for (View v : task.getViewList()) {
            // Posted at the front of the UI queue, ahead of other pending UI work; each runnable
            // checks at run time that the view still belongs to the task.
            mUiHandler.postAtFrontOfQueue(new ShowRunnable(v, task, bitmap, mOnShowBitmapInImageViewListener, mOnProgressListener));
        }
    }

    /**
     * This method should be called from the UI Thread
     *
     * @param v
     * @param url
     * @param bitmap
     */
    private static void showBitmap(View v, String url, Bitmap bitmap, OnShowBitmapInImageViewListener onShowBitmapInImageViewListener, OnProgressListener onProgressListener) {
        // Views that are neither an ImageView nor a ViewGroup are ignored.
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "showBitmap");
        }
        if (v instanceof ImageView) {
            showBitmapInImageView((ImageView) v, url, bitmap, onShowBitmapInImageViewListener);
        } else if (v instanceof ViewGroup) {
            showBitmapInView(v, url, bitmap, onProgressListener);
        }
    }

    /**
     * The bitmap is set on the found image view in both branches; only the visibility changes
     * depend on whether a listener is set.
     */
    private static void showBitmapInView(View v, String url, Bitmap bitmap, OnProgressListener onProgressListener) {
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "showBitmapInView view " + v + " url " + url + " bitmap " + bitmap);
        }
        ImageView im = getImageViewFromView(v, onProgressListener);
        // If custom callback
        if (onProgressListener != null) {
            onProgressListener.onShowBitmapInView(v, url, bitmap);
        } else {
            ProgressBar pb = getProgressBarFromView(v, onProgressListener);
            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            if (im != null) {
                im.setVisibility(View.VISIBLE);
            }

        }
        if (im != null) {
            im.setImageBitmap(bitmap);
        }

    }

    /**
     * The prepare callback runs before setImageBitmap and the put callback after it, both on the
     * calling thread; a null view does nothing.
     */
    private static void showBitmapInImageView(ImageView iv, String url, Bitmap bitmap, OnShowBitmapInImageViewListener onShowBitmapInImageViewListener) {
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "showBitmapInImageView iv " + iv + " url " + url + " bitmap " + bitmap);
        }
        if (iv != null) {
            if (onShowBitmapInImageViewListener != null) {
                onShowBitmapInImageViewListener.onPrepareBitmapToBePutInImageView(url, iv);
            }

            iv.setImageBitmap(bitmap);

            if (onShowBitmapInImageViewListener != null) {
                onShowBitmapInImageViewListener.onBitmapPuttedInImageView(url, iv);
            }
            if (ConfigApp.VERBOSE) {
                Log.v(TAG, "showBitmapInView url " + url + " shown width " + bitmap.getWidth() + " height " + bitmap.getHeight());
            }
        }
    }

    /**
     * Picks the view with the largest width times height, keeping the earlier one on ties.
     * Example: 100x50 and 80x80 give 5000 and 6400, so the second wins. Several views all of zero
     * size give null, while a single view is returned whatever its size.
     */
    private View getBiggestView(LinkedHashSet<View> linkedHashSet) {
        View biggestView = null;
        if (linkedHashSet != null) {
            if (linkedHashSet.size() > 1) {
                int maxWidth = 0;

                for (View imageview : linkedHashSet) {
                    if (imageview != null) {
                        int width = imageview.getWidth() * imageview.getHeight();
                        if (width > maxWidth) {
                            maxWidth = width;
                            biggestView = imageview;
                        }
                    }
                }
            } else if (linkedHashSet.size() == 1) {
                biggestView = linkedHashSet.iterator().next();
            }
        }
        return biggestView;
    }

    /**
     * Runs on the shared background thread without checking cancellation: a cache miss is
     * downloaded, processed and stored in the disk cache, then shown on any views the task still
     * has.
     */
    private void backgroundRunTask(TaskIdentifier task) {
        Bitmap bitmapInfo = getBitmapFromCache(task.getUrl());
        if (bitmapInfo == null) {
            bitmapInfo = downloadBitmap(task.getUrl());
            Bitmap endBitmap = mImageProcessor.processAndDestroyInterBitmap(bitmapInfo);
            if (mUseDiskCache) {
                mCachesImagesDisk.addBitmapToCache(task.getUrl() + getIdentifiers(), endBitmap, task.getCachePriority());
            }
            bitmapInfo = endBitmap;
        }
        if (bitmapInfo != null) {
            showBitmapFromTask(task, bitmapInfo);
        } else {
            if (mLogging || ConfigApp.ERROR) {
                Log.e(TAG, "run bitmapInfo null " + bitmapInfo);
            }
        }
        // Unlinks the task even when nothing was loaded.
        removeTaskWhenFinished(task);
    }

    /**
     * Pool work item; MainExecutionHandler stores the future returned for it on the task.
     */
    private class GetRunnable implements Runnable {

        private TaskIdentifier mTask;

        public GetRunnable(TaskIdentifier task) {
            super();
            mTask = task;
        }

        @Override
        public void run() {
            runTask(mTask);
        }

    }

    /**
     * Runs on a pool thread. A task cancelled before it starts does nothing here, since
     * deleteReferenceToView has already unlinked it.
     */
    private void runTask(final TaskIdentifier task) {
        Bitmap bitmap = null;
        if (mLogging || ConfigApp.DEBUG) {
            Log.d(TAG, "runTask " + task.getUrl());
        }

        // The views of this task are no longer waiting
        for (View v : task.getViewList()) {
            removeImageViewFromBenchmark(v.hashCode());
        }

        if (!task.isCancelled()) {
            // Marks the task launched so isTaskAlreadyRunning replaces it instead of adding views
            // to it.
            task.launch();

            // Runs even with the benchmark disabled; the list then stays empty and the delay
            // becomes 200 ms. Example: with 8 pool threads, 8 or more waiting views give 800 ms.
            if (mBenchmarkList.size() >= mMaxNumberOfCurrentTask) {
                mDelayBeforeExecutingDownload = DELAY_DOWNLOAD_BITMAP_LONG;
            } else {
                mDelayBeforeExecutingDownload = DELAY_DOWNLOAD_BITMAP_SHORT;
            }

            // Without views there is nothing to size against, so the full-size path is taken.
            if (mAutoSampleSize && task.getViewCount() > 0) {
                // The largest view sets the requested size so one bitmap serves every view of the
                // task; if no view is chosen, nothing is loaded and the task ends without a
                // bitmap.
                View biggestView = getBiggestView(task.getViewList());

                if (biggestView != null) {
                    // Looks in the memory cache, then in the disk cache (if enabled)
                    bitmap = getBitmapFromCache(task.getUrl(), biggestView.getWidth(), biggestView.getHeight());

                    if (bitmap == null) {
                        if (mLogging || ConfigApp.DEBUG) {
                            Log.d(TAG, "runTask " + task.getUrl() + " not found in cache");
                        }

                        // The subsampling size is based on the biggest view size.
                        // Download image if activated
                        bitmap = getBitmap(task.getUrl(), task.getCachePriority(), biggestView.getWidth(), biggestView.getHeight());
                    }
                }
            } else {
                bitmap = getBitmapFromCache(task.getUrl());
                if (bitmap == null) {
                    if (mLogging || ConfigApp.DEBUG) {
                        Log.d(TAG, "runTask " + task.getUrl() + " not found in cache");
                    }
                    // Download image if activated
                    bitmap = getBitmap(task.getUrl(), task.getCachePriority());
                }
            }

            // Check if current task hasn't been cancelled
            if (!task.isCancelled()) {
                if (bitmap != null) {
                    if (mOnBitmapGettedListener != null) {
                        final Bitmap gettedBitmap = bitmap;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnBitmapGettedListener.onImageGetted(task.getUrl(), gettedBitmap);
                            }
                        });
                    }

                    showBitmapFromTask(task, bitmap);
                } else {
                    if (mLogging || ConfigApp.ERROR) {
                        Log.e(TAG, "runTask " + task.getUrl() + " couldn't be download nor get from cache");
                    }
                }
            } else {
                if (mLogging || ConfigApp.DEBUG) {
                    Log.d(TAG, "runTask " + task.getUrl() + " cancelled");
                }
            }
            // Unlinking comes before the finish callbacks so the url map can already be empty when
            // onAllTasksFinished is checked.
            removeTaskWhenFinished(task);
            if (mOnTaskFinishedListener != null) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnTaskFinishedListener.onTaskFinished(task.getUrl());
                    }
                });
                // All tasks count as finished only when no url is pending and no view waits in the
                // benchmark.
                if (mCurrentUrlDownloadedList.size() == 0 && (mBenchmarkList == null || mBenchmarkList.size() == 0)) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mOnTaskFinishedListener.onAllTasksFinished();
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks in memory, then on disk at the required size, then calls the one-argument superclass
     * lookup; the memory lookup ignores the requested size.
     */
    protected Bitmap getBitmapFromCache(String url, int requiredWidth, int requiredHeight) {
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "getBitmapFromCache url=" + url);
        }
        BitmapInfo bitmapInfo = null;
        Bitmap bitmap = null;
        if (mUseMemCache) {
            bitmapInfo = mCacheImages.getBitmapInfoFromCache(url + getIdentifiers());
        }

        if (bitmapInfo == null && mUseDiskCache) {
            bitmapInfo = mCachesImagesDisk.getBitmapInfoFromCache(url + getIdentifiers(), requiredWidth, requiredHeight);
        }
        if (bitmapInfo == null) {
            bitmap = super.getBitmapFromCache(url);
        }
        if (bitmapInfo != null) {
            bitmap = bitmapInfo.getBitmap();
        }

        return bitmap;
    }


    public void setOnTaskFinishedListener(OnTaskFinishedListener onTaskFinishedListener) {
        mOnTaskFinishedListener = onTaskFinishedListener;
    }

    public void setOnTaskAlreadyExistListener(OnTaskAlreadyExistListener onTaskAlreadyExistListener) {
        mOnTaskAlreadyExistListener = onTaskAlreadyExistListener;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        mOnProgressListener = onProgressListener;
    }

    /**
     * A bare ImageView is returned as it is; for any other view the progress listener decides if
     * set, otherwise the children are searched.
     */
    private static ImageView getImageViewFromView(View v, OnProgressListener onProgressListener) {
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "getImageViewFromView");
        }
        ImageView imageView = null;
        if (v instanceof ImageView) {
            imageView = (ImageView) v;
        } else {
            if (onProgressListener != null) {
                imageView = onProgressListener.getImageView(v);
            } else {
                imageView = tryToFindImageView(v);
            }
        }
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "getImageViewFromView imageView=" + imageView);
        }
        return imageView;
    }

    private static ImageView tryToFindImageView(View v) {
        return tryToFindClass(v, ImageView.class);
    }

    private static ProgressBar tryToFindProgressBar(View v) {
        return tryToFindClass(v, ProgressBar.class);
    }

    /**
     * Depth-first search for the first child of the class, subclasses included.
     */
    private static <T> T tryToFindClass(View v, Class<T> clazz) {
        T result = null;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Browse all children
            for (int i = 0; i < vg.getChildCount(); ++i) {
                View child = vg.getChildAt(i);
                if (child instanceof ViewGroup) {
                    // A match inside a child group is returned before later siblings are looked
                    // at. Example: for children [FrameLayout holding ImageView A, ImageView B] the
                    // search returns A.
                    result = tryToFindClass(child, clazz);
                }
                // A child that itself matches the class replaces whatever was found beneath it.
                if (clazz.isInstance(child)) {
                    result = (T) child;
                }

                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Unlike getImageViewFromView, a set listener is asked even when the view is itself an
     * ImageView.
     */
    private static ProgressBar getProgressBarFromView(View view, OnProgressListener onProgressListener) {
        if (ConfigApp.VERBOSE) {
            Log.v(TAG, "getProgressBarFromView");
        }
        ProgressBar progressBar = null;
        if (onProgressListener != null) {
            progressBar = onProgressListener.getProgressBar(view);
        } else {
            progressBar = tryToFindProgressBar(view);
        }
        if (ConfigApp.DEBUG) {
            Log.d(TAG, "getProgressBarFromView progressBar=" + progressBar);
        }
        return progressBar;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Lets isTaskAlreadyRunning report a second result besides the returned task.
     */
    private class MutableBoolean {

        public boolean value;

        public MutableBoolean(boolean value) {
            this.value = value;
        }

    }

    /**
     * Collects settings for the private constructor; each setter returns the builder for chaining,
     * and each build() call gives a separate instance.
     */
    public static class Builder extends AbstractBuilder {

        private boolean mAutoSampleSize = true;
        private boolean mUseBackgroundThread = false;
        private boolean mNoBenchmark = false;
        private boolean mUniqueTask = true;
        private int mDelayBeforeExecutingDownload = DELAY_DOWNLOAD_BITMAP_SHORT;
        private int mMaxNumberOfCurrentTask;

        public Builder(Context context, int defaultImageId) {
            super(context, defaultImageId);
            // Example: on a 4-core device the default is 8 pool threads.
            mMaxNumberOfCurrentTask = Runtime.getRuntime().availableProcessors() * 2;

        }

        @Override
        public Builder setDefaultPriority(int defaultPriority) {
            super.setDefaultPriority(defaultPriority);
            return this;
        }

        @Override
        public Builder setSubSampleImage(int subSampling) {
            super.setSubSampleImage(subSampling);
            return this;
        }

        @Override
        public Builder setUseDiskCache(boolean useDiskCache) {
            super.setUseDiskCache(useDiskCache);
            return this;
        }

        @Override
        public Builder setUseRamCache(boolean useRamCache) {
            super.setUseRamCache(useRamCache);
            return this;
        }

        /**
         * Tell the imagedownloader to not send already in download tasks
         * otherwise you'll invoke two times the downloadbitmap methods
         *
         * @param uniqueTask
         * @return
         */
        public Builder setUseUniqueTask(boolean uniqueTask) {
            mUniqueTask = uniqueTask;
            return this;
        }

        /**
         * @param autoSampleSize if the imagedownloader should automatically calculate the size of the sample to be use with the downloaded image
         * @return
         */
        public Builder setUseAutoCalculateSampleSize(boolean autoSampleSize) {
            mAutoSampleSize = autoSampleSize;
            return this;
        }

        /**
         * WARNING : if you want to use a background thread make sure you setUseDiskCache(true)
         *
         * @param useBackgroundThread enable/disable a background thread to compute bitmap processing and background bitmaps that haven't any view attached
         * @return
         */
        public Builder setUseBackgroundThread(boolean useBackgroundThread) {
            mUseBackgroundThread = useBackgroundThread;
            return this;
        }

        /**
         * @param maxRunningTask the maximum running task executing at the same time (the default value is {@link Runtime#availableProcessors()}*2
         * @return
         */
        public Builder setMaxNumberOfRunningTask(int maxRunningTask) {
            // The value becomes the pool size, so a value below 1 makes build() throw.
            mMaxNumberOfCurrentTask = maxRunningTask;
            return this;
        }

        /**
         * Set delay before executing a download in millis
         *
         * @param timeMs
         * @return
         */
        public Builder setDelayBeforeExecutingTask(int timeMs) {
            // Holds until the benchmark or the first task run replaces it with 200 or 800 ms.
            mDelayBeforeExecutingDownload = timeMs;
            return this;
        }

        /**
         * Disables the benchmark and removes the delay before executing a download
         *
         * @return
         */
        public Builder setNoBenchmark() {
            // Also sets the delay to 0; a later setDelayBeforeExecutingTask call overrides that.
            mNoBenchmark = true;
            mDelayBeforeExecutingDownload = 0;
            return this;
        }

        @Override
        public Builder setLogging(boolean logging) {
            super.setLogging(logging);
            return this;
        }

        public ImageDownloader build() {
            return new ImageDownloader(this);
        }
    }

    /**
     * Runs on the instance's own handler thread and turns due task messages into pool submissions.
     */
    private final class MainExecutionHandler extends Handler {

        public MainExecutionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != HANDLER_CANCEL_TASK) {
                final TaskIdentifier task = (TaskIdentifier) msg.obj;
                if (task != null && !task.isCancelled()) {
                    synchronized (this) {
                        // After finish() the pool is shut down, then set to null, so queued
                        // messages are dropped rather than submitted.
                        ExecutorService executors = mGetImageExecutors;
                        if (executors != null && !executors.isShutdown()) {
                            Future<?> future = executors.submit(new GetRunnable(task));
                            // Storing the future lets isTaskAlreadyRunning and
                            // deleteReferenceToView tell a queued task from a finished one.
                            task.setFuture(future);
                            if (mLogging || ConfigApp.VERBOSE) {
                                Log.v(TAG, "handleMessage task " + task + " submitted");
                            }
                        }
                    }
                } else {
                    if (mLogging || ConfigApp.DEBUG) {
                        Log.d(TAG, "handleMessage task cancelled");
                    }
                }
            } else if (mTaskIdentifiers != null) {
                // A cancel message carries a View; it is ignored once finish() has nulled the
                // maps.
                View view = (View) msg.obj;
                deleteReferenceToView(view);
                if (mLogging && ConfigApp.VERBOSE) {
                    Log.v(TAG, "handleMessage task cancelled on " + view);
                }
            }
        }
    }

    /**
     * Handles tasks on the shared background thread one at a time, in queue order.
     */
    private final class BackgroundExecutionHandler extends Handler {

        public BackgroundExecutionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskIdentifier task = (TaskIdentifier) msg.obj;

            backgroundRunTask(task);
        }
    }

    /**
     * Static, so it holds no reference to the downloader; its fields are dropped after the run so
     * the runnable no longer keeps the view or bitmap.
     */
    private static final class ShowRunnable implements Runnable {

        private View v;
        private TaskIdentifier task;
        private Bitmap bitmap;
        private OnShowBitmapInImageViewListener onShowBitmapInImageViewListener;
        private OnProgressListener onProgressListener;

        public ShowRunnable(View v, TaskIdentifier task, Bitmap bitmap, OnShowBitmapInImageViewListener onShowBitmapInImageViewListener, OnProgressListener onProgressListener) {
            super();
            this.v = v;
            this.task = task;
            this.bitmap = bitmap;
            this.onShowBitmapInImageViewListener = onShowBitmapInImageViewListener;
            this.onProgressListener = onProgressListener;
        }

        @Override
        public void run() {
            // The view may have been detached or given to another task since posting; then the
            // bitmap is not shown.
            if (task.isInList(v)) {
                showBitmap(v, task.getUrl(), bitmap, onShowBitmapInImageViewListener, onProgressListener);
            } else {
                if (ConfigApp.ERROR) {
                    Log.e(TAG, "run imageview not in list");
                }
            }
            v = null;
            task = null;
            bitmap = null;
            onShowBitmapInImageViewListener = null;
            onProgressListener = null;
        }

    }
}
