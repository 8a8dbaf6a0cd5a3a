/*
 * Connection outcomes for a renderer. Both calls carry the DeviceInfo concerned, so one listener
 * can follow several devices.
 */
package com.lornerel.lib.screening.listener;

import com.lornerel.lib.screening.bean.DeviceInfo;

/** Result of DLNAPlayer.connect / disconnect; called on the main thread. */
public interface DLNADeviceConnectListener {
    void onConnect(DeviceInfo deviceInfo, int errCode);

    void onDisconnect(DeviceInfo deviceInfo, int netChanged, int code);
}
