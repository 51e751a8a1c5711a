package com.gallavio.client.source.scanner;

import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.bus.BusMessage;

/**
 * Bus message about the scan of a source for local items. Code 0: scan started, 1: scan
 * completed, 2: the import allowed on the first scan is completed.
 */
public class ScanMessage extends BusMessage {

    private final int code;
    private final SourcePlugin sourcePlugin;

    public ScanMessage(int code, SourcePlugin sourcePlugin) {
        this.code = code;
        this.sourcePlugin = sourcePlugin;
    }

    public int getCode() {
        return code;
    }

    /** The source being scanned. */
    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }
}
