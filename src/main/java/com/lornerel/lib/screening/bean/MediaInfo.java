/*
 * Mutable carrier of what to cast, filled through setters with no checks. A new instance has a
 * null id and uri and type 0, which matches none of the listed types.
 */
package com.lornerel.lib.screening.bean;

/**
 * What to cast: the media id (Base64 of a local path, which names the file on the lib's media
 * server), its path or http(s) URI, and its type (1 image, 2 video, 3 audio, 4 screen mirroring).
 */
public class MediaInfo {
    private String mediaId;
    private String uri;
    private int mediaType;

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
}
