/*
 * The two calls mark the manager's readiness turning on and turning off.
 */
package com.lornerel.lib.screening.listener;

/** Reports whether the DLNA manager is ready; called on the main thread. */
public interface DLNAStateCallback {
    void onConnected();

    void onDisconnected();
}
