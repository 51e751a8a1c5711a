/*
 * Installs a process-wide default uncaught-exception handler that chains to whatever handler was
 * the default before it. On a crash it logs the throwable and heap and native memory figures. It
 * then writes a timestamped stack trace into the configuration as the last crash report and passes
 * the crash to the previous handler. The report is only saved if setConfiguration was called
 * before the crash; until then the handler only logs.
 */
package com.gallavio.android;

import android.os.Debug;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Default uncaught exception handler that logs memory info and stores the
 * last crash report before delegating to the previous handler.
 */
public class AppDefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG_LOG = AppDefaultUncaughtExceptionHandler.class.getSimpleName();

    private Configuration configuration;

    private Thread.UncaughtExceptionHandler oldHandler;

    public AppDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler oldHandler) {
        this.oldHandler = oldHandler;
    }

    /**
     * Installs this handler as the default one, unless it is already installed
     */
    public static AppDefaultUncaughtExceptionHandler installHandler() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // If the current default is already this type it is reused, so repeated calls never wrap
        // the handler around itself.
        if (!(oldHandler instanceof AppDefaultUncaughtExceptionHandler)) {
            oldHandler = new AppDefaultUncaughtExceptionHandler(oldHandler);
            Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        } else {
            oldHandler = (AppDefaultUncaughtExceptionHandler) oldHandler;
        }
        return (AppDefaultUncaughtExceptionHandler)oldHandler;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable ex) {
        // The outer catch swallows any Throwable, so a failure while logging or delegating never
        // escapes from the handler itself.
        try {
            Log.error(TAG_LOG, ()-> "Caught unhandled exception in thread " + t, ex);
            // Print some interesting info about the environment
            Log.error(TAG_LOG, ()-> "****** MEMORY INFO ******");
            Log.error(TAG_LOG, ()-> "Heap max memory:" + Runtime.getRuntime().maxMemory());
            Log.error(TAG_LOG, ()-> "Heap total memory:" + Runtime.getRuntime().totalMemory());
            Log.error(TAG_LOG, ()-> "Heap free memory:" + Runtime.getRuntime().freeMemory());
            Log.error(TAG_LOG, ()-> "Native heap size:" + Debug.getNativeHeapSize());
            Log.error(TAG_LOG, ()-> "Native heap allocated size:" + Debug.getNativeHeapAllocatedSize());
            Log.error(TAG_LOG, ()-> "Native heap free size:" + Debug.getNativeHeapFreeSize());
            // This inner catch keeps a failure while building or saving the report from skipping
            // the call to the previous handler.
            try {
                StringWriter sw = new StringWriter();
                sw.append("local date: ").append(new Date().toString()).append("\n");
                ex.printStackTrace(new PrintWriter(sw));
                // Stays null until setConfiguration is called; in that case the trace is built but
                // not stored.
                if (configuration != null) {
                    configuration.setLastCrashReport(sw.toString());
                    configuration.save();
                }
            } catch (Throwable e) {}
            // now call the default handler
            oldHandler.uncaughtException(t, ex);
        } catch (Throwable e) {}
    }

    /**
     * Set the configuration for saving the last crash 
     */
    public void setConfiguration(Configuration config) {
        configuration = config;
    }
}
