/*
 * Holds one media item, filled through setters and passed between components as a Parcelable. A
 * Parcel carries no field names, so writeToParcel and the Parcel constructor must handle the same
 * fields in the same order with the same types. A field added to one must go at the same position
 * in the other. Several fields have setters but no getter and travel only inside the parcel.
 */
package com.rallevex.screenmirroring.utils.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image, video or audio row of MediaStore, as MediaUtils reads it; checked marks the row the
 * user chose.
 */
public class MediaBean implements Parcelable {
    /**
     * All fields take Java defaults until set: 0, 0.0, false, or null for the strings.
     */
    private long id;
    private String title;
    private String originalPath;
    private String bucketId;
    private String bucketDisplayName;
    private String mimeType;
    private long createDate;
    private long modifiedDate;
    private int width;
    private int height;
    private double latitude;
    private double longitude;
    private int orientation;
    private long length;
    private long duration;
    private String thumbnailBigPath;
    private String thumbnailSmallPath;
    private String artist;
    private String album;
    private boolean checked;

    /**
     * Used by code that builds a bean field by field through the setters.
     */
    public MediaBean() {
    }

    /**
     * Reads back in exactly the order writeToParcel wrote, field for field. readString returns the
     * null that writeString stored for an unset string.
     */
    protected MediaBean(Parcel in) {
        id = in.readLong();
        title = in.readString();
        originalPath = in.readString();
        bucketId = in.readString();
        bucketDisplayName = in.readString();
        mimeType = in.readString();
        createDate = in.readLong();
        modifiedDate = in.readLong();
        width = in.readInt();
        height = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        orientation = in.readInt();
        length = in.readLong();
        duration = in.readLong();
        thumbnailBigPath = in.readString();
        thumbnailSmallPath = in.readString();
        artist = in.readString();
        album = in.readString();
        // Parcel has no boolean read here, so the byte is mapped back and any non-zero byte means
        // checked.
        checked = in.readByte() != 0;
    }

    /**
     * Android finds this by the name CREATOR when it rebuilds a MediaBean from a Parcel.
     */
    public static final Creator<MediaBean> CREATOR = new Creator<MediaBean>() {
        @Override
        public MediaBean createFromParcel(Parcel in) {
            return new MediaBean(in);
        }

        @Override
        public MediaBean[] newArray(int size) {
            // The array comes back filled with nulls for the caller to populate.
            return new MediaBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads; changing either order alone shifts
        // every later field.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(originalPath);
        dest.writeString(bucketId);
        dest.writeString(bucketDisplayName);
        dest.writeString(mimeType);
        dest.writeLong(createDate);
        dest.writeLong(modifiedDate);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(orientation);
        dest.writeLong(length);
        dest.writeLong(duration);
        dest.writeString(thumbnailBigPath);
        dest.writeString(thumbnailSmallPath);
        dest.writeString(artist);
        dest.writeString(album);
        // checked goes out as 1 or 0, the form the Parcel constructor reads back.
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setThumbnailBigPath(String thumbnailBigPath) {
        this.thumbnailBigPath = thumbnailBigPath;
    }

    public void setThumbnailSmallPath(String thumbnailSmallPath) {
        this.thumbnailSmallPath = thumbnailSmallPath;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only sets the flag; nothing here tells a list or adapter to redraw.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
