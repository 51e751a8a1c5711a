/*
 * Runs the media scanners of a list of sources and calls one callback once all of them have
 * reported completion. scan fills the pending set with the sources that have a scanner, registers
 * this handler for ScanMessage and starts each scanner. receiveMessage takes each finished source
 * out of the set. When the set empties, it unregisters and fires the callback. The pending set is
 * also the lock shared by both methods.
 */
package com.gallavio.client.controller;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.source.scanner.MediaSourcePluginScanner;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.util.Log;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans the local items of several sources and tells when all the scans are done.
 */
public class MultipleSourcesMediaScanner implements BusMessageHandler {

    private static final String TAG_LOG = MultipleSourcesMediaScanner.class.getSimpleName();

    /** ScanMessage code of a completed scan. */
    private static final int SCAN_COMPLETED = 1;

    /**
     * Is told when the scans of all the sources are done.
     */
    public interface ScanCompletedCallback {
        void onScanCompleted();
    }

    private final List<SourcePlugin> sources;
    private final Set<SourcePlugin> pending = new HashSet<SourcePlugin>();
    private ScanCompletedCallback callback;

    public MultipleSourcesMediaScanner(List<SourcePlugin> sources) {
        this.sources = sources;
    }

    /**
     * Starts the scan of every source (a scan already running is waited for).
     */
    public void scan(MediaScannerOptions options, ScanCompletedCallback callback) {
        synchronized (pending) {
            this.callback = callback;
            for (SourcePlugin source : sources) {
                if (source.getMediaScanner() != null) {
                    pending.add(source);
                }
            }
            // If no source has a scanner, the callback runs at once and nothing is registered, so
            // no message can ever be waited for.
            if (pending.isEmpty()) {
                callback.onScanCompleted();
                return;
            }
            // Registration happens before any scanner starts, so a scan that finishes very quickly
            // cannot post its completion before this handler listens.
            BusService.registerMessageHandler(ScanMessage.class, this);
        }
        for (SourcePlugin source : sources) {
            MediaSourcePluginScanner scanner = source.getMediaScanner();
            // A false return, meaning a scan was already running, is only logged. The source stays
            // pending and completes when that running scan reports completion.
            if (scanner != null && !scanner.scan(options)) {
                Log.debug(TAG_LOG, "Scan already running for " + source.getTag());
            }
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (!(message instanceof ScanMessage) || ((ScanMessage) message).getCode() != SCAN_COMPLETED) {
            return;
        }
        ScanCompletedCallback done = null;
        synchronized (pending) {
            // remove returns false for sources that are not pending, so repeated or foreign
            // completions cannot fire the callback. For example, with sources A and C pending, A's
            // completion leaves {C}, and C's completion empties the set and fires the callback.
            if (pending.remove(((ScanMessage) message).getSourcePlugin()) && pending.isEmpty()) {
                BusService.unregisterMessageHandler(ScanMessage.class, this);
                done = callback;
            }
        }
        // The callback runs outside the lock, so its code never holds up other receiveMessage
        // calls.
        if (done != null) {
            done.onScanCompleted();
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        return true;
    }
}
