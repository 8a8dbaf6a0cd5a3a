/*
 * Each change delivers the whole list rather than a difference, so a listener replaces what it
 * shows.
 */
package com.lornerel.lib.screening.listener;

import com.lornerel.lib.screening.bean.DeviceInfo;

import java.util.List;

/** Receives the current list of media renderers whenever it changes; called on the main thread. */
public interface DLNARegistryListener {
    void onDeviceChanged(List<DeviceInfo> devices);
}
