/*
 * Single-method contract for types that report a session to the monitor.
 */
package com.gallavio.client.monitor;

public interface Monitorable {

    void reportSessionToMonitor();
}
