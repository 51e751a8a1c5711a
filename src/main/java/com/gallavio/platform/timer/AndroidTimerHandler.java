package com.gallavio.platform.timer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.gallavio.platform.TimerHandler;
import com.gallavio.util.Log;

import java.util.Hashtable;

/**
 * Runs the timed tasks one after the other on a thread of its own. With the wake lock enabled,
 * the device is kept awake while a task runs.
 */
public class AndroidTimerHandler implements TimerHandler {

    private static final String TAG_LOG = AndroidTimerHandler.class.getSimpleName();

    private static AndroidTimerHandler instance;

    private final Handler handler;
    private final PowerManager.WakeLock wakeLock;
    private final Hashtable<Runnable, Runnable> scheduled = new Hashtable<Runnable, Runnable>();

    private AndroidTimerHandler(Context context, boolean useWakeLock) {
        HandlerThread thread = new HandlerThread("TimerHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
        if (useWakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gallavio:TimerHandler");
            wakeLock.setReferenceCounted(true);
        } else {
            wakeLock = null;
        }
    }

    /**
     * Creates the instance; called once when the app starts.
     */
    public static synchronized void initialize(Context context, boolean useWakeLock) {
        if (instance == null) {
            instance = new AndroidTimerHandler(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, useWakeLock);
        }
    }

    /**
     * @return the instance made by {@link #initialize(Context, boolean)}
     */
    public static synchronized AndroidTimerHandler getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AndroidTimerHandler not initialized");
        }
        return instance;
    }

    /**
     * Runs the task at the given time; a null task (a timer its caller has just dropped) is
     * nothing to run.
     */
    public synchronized void setTimer(long time, final Runnable task) {
        cancelTimer(task);
        if (task == null) {
            return;
        }
        Runnable wrapper = new Runnable() {
            public void run() {
                synchronized (AndroidTimerHandler.this) {
                    scheduled.remove(task);
                }
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.error(TAG_LOG, "Timer task failed", t);
                } finally {
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                }
            }
        };
        scheduled.put(task, wrapper);
        handler.postDelayed(wrapper, Math.max(0, time - System.currentTimeMillis()));
    }

    /**
     * Cancels the task if it has not run yet; a null task is nothing to cancel.
     */
    public synchronized void cancelTimer(Runnable task) {
        Runnable wrapper = task != null ? scheduled.remove(task) : null;
        if (wrapper != null) {
            handler.removeCallbacks(wrapper);
        }
    }
}
