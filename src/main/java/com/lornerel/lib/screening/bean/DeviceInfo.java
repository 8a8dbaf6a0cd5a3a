/*
 * Immutable record of one renderer as Upnp.parseDescription builds it. controlUrl is already
 * absolute, ready for SOAP posts.
 */
package com.lornerel.lib.screening.bean;

/** A media renderer found on the network: its name, description URL and AVTransport control URL. */
public class DeviceInfo {
    /**
     * Falls back to the location when the description has no friendlyName.
     */
    private final String name;
    private final String location;
    private final String controlUrl;

    public DeviceInfo(String name, String location, String controlUrl) {
        this.name = name;
        this.location = location;
        this.controlUrl = controlUrl;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getControlUrl() {
        return controlUrl;
    }
}
