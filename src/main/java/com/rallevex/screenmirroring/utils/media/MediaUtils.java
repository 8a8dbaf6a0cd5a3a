/*
 * Loads image, video and audio rows from MediaStore's external tables into MediaBean objects. They
 * come either as lists, optionally limited to one bucket, or as a single image or video found by
 * its exact file path. Each query method builds a projection, runs it through the ContentResolver,
 * hands each cursor row to the matching parse method and closes the cursor; the
 * getString/getLong/getInt/getDouble helpers supply "" or 0 for columns missing from the cursor.
 * The bucket id String.valueOf(Integer.MIN_VALUE) means no bucket filter. Only the image list
 * applies pageIndex and pageSize and drops unusable rows; the video and audio lists return every
 * matching row.
 */
package com.rallevex.screenmirroring.utils.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaUtils {

    /**
     * get image list of all buckets
     */
    public static List<MediaBean> getMediaWithImageList(Context context, int pageIndex, int pageSize) {
        // String.valueOf(Integer.MIN_VALUE) is the sentinel the four-argument overload compares
        // against to skip the bucket filter.
        return getMediaWithImageList(context, String.valueOf(Integer.MIN_VALUE), pageIndex, pageSize);
    }

    /**
     * Returns one page of pageSize rows of images newest first by DATE_ADDED; the first page is
     * 1. Rows that fail the checks in the parse step are left out.
     */
    public static List<MediaBean> getMediaWithImageList(Context context, String bucketId, int pageIndex, int pageSize) {
        List<MediaBean> list = new ArrayList<>();
        ContentResolver mContentResolver = context.getContentResolver();
        List<String> items = new ArrayList<>();
        items.add(MediaStore.Images.Media._ID);
        items.add(MediaStore.Images.Media.TITLE);
        items.add(MediaStore.Images.Media.DATA);
        items.add(MediaStore.Images.Media.BUCKET_ID);
        items.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        items.add(MediaStore.Images.Media.MIME_TYPE);
        items.add(MediaStore.Images.Media.DATE_ADDED);
        items.add(MediaStore.Images.Media.DATE_MODIFIED);
        items.add(MediaStore.Images.Media.LATITUDE);
        items.add(MediaStore.Images.Media.LONGITUDE);
        items.add(MediaStore.Images.Media.ORIENTATION);
        items.add(MediaStore.Images.Media.SIZE);
        // Width and height are projected only on API 16 and above; below that, the parse step
        // reads them from EXIF instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            items.add(MediaStore.Images.Media.WIDTH);
            items.add(MediaStore.Images.Media.HEIGHT);
        }

        String where = null;
        String wheres[] = null;
        // Any bucket id other than the sentinel restricts rows to that BUCKET_ID.
        if (!TextUtils.equals(bucketId, String.valueOf(Integer.MIN_VALUE))) {
            where = MediaStore.Images.Media.BUCKET_ID + "=?";
            wheres = new String[]{bucketId};
        }
        // Sorted by DATE_ADDED descending so that page 1 holds the newest images. A null cursor,
        // which the resolver can return, yields an empty list.
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                items.toArray(new String[]{}), where,
                wheres, MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (mCursor == null) {
            return list;
        }
        // The do-while reads a row before moving, so a page past the last row must be skipped here
        // or it would read a row that does not exist.
        if (mCursor.moveToPosition((pageIndex - 1) * pageSize)) {
            // Example: pageIndex 2 and pageSize 20 start at row 20 and keep going while the
            // position is below 39, reading rows 20 to 39, or fewer if the cursor ends first. Rows
            // the parse step rejects are not replaced, so a page can hold fewer than pageSize
            // beans. A pageIndex of 0 or less asks for a negative position, which moveToPosition
            // refuses, giving an empty list.
            do {
                MediaBean mediaBean = parseImageCursorAndCreateThumImage(context, mCursor);
                if (mediaBean != null) {
                    list.add(mediaBean);
                }
            } while (mCursor.getPosition() < pageIndex * pageSize - 1 && mCursor.moveToNext());
        }
        if (!mCursor.isClosed()) {
            mCursor.close();
        }
        return list;
    }

    public static List<MediaBean> getMediaWithVideoList(Context context, int pageIndex, int pageSize) {
        // Delegates with the no-filter sentinel. pageIndex and pageSize are passed on, but the
        // four-argument overload does not use them.
        return getMediaWithVideoList(context, String.valueOf(Integer.MIN_VALUE), pageIndex, pageSize);
    }

    /**
     * Same query shape as the image list, with DURATION in place of ORIENTATION, but pageIndex and
     * pageSize are not used: every matching row is returned. Each row is parsed with its own
     * thumbnail lookup, so the number of queries grows with the number of videos.
     */
    public static List<MediaBean> getMediaWithVideoList(Context context, String bucketId, int pageIndex, int pageSize) {
        List<MediaBean> list = new ArrayList<>();
        ContentResolver mContentResolver = context.getContentResolver();
        List<String> items = new ArrayList<>();
        items.add(MediaStore.Video.Media._ID);
        items.add(MediaStore.Video.Media.TITLE);
        items.add(MediaStore.Video.Media.DATA);
        items.add(MediaStore.Video.Media.BUCKET_ID);
        items.add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        items.add(MediaStore.Video.Media.MIME_TYPE);
        items.add(MediaStore.Video.Media.DATE_ADDED);
        items.add(MediaStore.Video.Media.DATE_MODIFIED);
        items.add(MediaStore.Video.Media.LATITUDE);
        items.add(MediaStore.Video.Media.LONGITUDE);
        items.add(MediaStore.Video.Media.DURATION);
        items.add(MediaStore.Video.Media.SIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            items.add(MediaStore.Video.Media.WIDTH);
            items.add(MediaStore.Video.Media.HEIGHT);
        }

        String where = null;
        String wheres[] = null;
        if (!TextUtils.equals(bucketId, String.valueOf(Integer.MIN_VALUE))) {
            where = MediaStore.Video.Media.BUCKET_ID + "=?";
            wheres = new String[]{bucketId};
        }
        Cursor mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                items.toArray(new String[]{}), where,
                wheres, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (mCursor == null) {
            return list;
        }
        // getCount guards the do-while, which reads the current row before moving; on an empty
        // cursor there would be no valid row to read.
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                MediaBean media = parseVideoCursorAndCreateThumImage(context, mCursor);
                // The video parse never returns null, so every row ends up in the list, including
                // rows whose file no longer exists.
                list.add(media);
            } while (mCursor.moveToNext());
        }
        if (!mCursor.isClosed()) {
            mCursor.close();
        }
        return list;
    }

    public static List<MediaBean> getMediaWithAudioList(Context context, int pageIndex, int pageSize) {
        // Delegates with the no-filter sentinel; the paging arguments are passed on but not used.
        return getMediaWithAudioList(context, String.valueOf(Integer.MIN_VALUE), pageIndex, pageSize);
    }

    /**
     * Bucket columns exist in the audio table only from Android Q. Below Q they are neither
     * projected nor filtered on, so a bucket id is ignored and all audio is returned. Rows come
     * back oldest first, since the sort has no DESC, and paging is not applied.
     */
    public static List<MediaBean> getMediaWithAudioList(Context context, String bucketId, int pageIndex, int pageSize) {
        List<MediaBean> list = new ArrayList<>();
        ContentResolver mContentResolver = context.getContentResolver();
        List<String> items = new ArrayList<>();
        items.add(MediaStore.Audio.Media._ID);
        items.add(MediaStore.Audio.Media.TITLE);
        items.add(MediaStore.Audio.Media.ARTIST);
        items.add(MediaStore.Audio.Media.ALBUM);
        items.add(MediaStore.Audio.Media.DATA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            items.add(MediaStore.Audio.Media.BUCKET_ID);
            items.add(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
        }
        items.add(MediaStore.Audio.Media.MIME_TYPE);
        items.add(MediaStore.Audio.Media.DATE_ADDED);
        items.add(MediaStore.Audio.Media.DATE_MODIFIED);
        items.add(MediaStore.Audio.Media.DURATION);
        items.add(MediaStore.Audio.Media.SIZE);
        String where = null;
        String wheres[] = null;
        if (!TextUtils.equals(bucketId, String.valueOf(Integer.MIN_VALUE))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                where = MediaStore.Audio.Media.BUCKET_ID + "=?";
                wheres = new String[]{bucketId};
            }
        }
        Cursor mCursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                items.toArray(new String[]{}), where,
                wheres, MediaStore.Audio.Media.DATE_ADDED);
        if (mCursor == null) {
            return list;
        }
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                MediaBean media = parseAudioCursorAndCreateThumbImage(mCursor);
                list.add(media);
            } while (mCursor.moveToNext());
        }
        if (!mCursor.isClosed()) {
            mCursor.close();
        }
        return list;
    }

    /**
     * Looks an image up by its exact _data path. It returns the first matching row's bean, or null
     * when the cursor is null, no row matches, or that row fails the checks in the image parse
     * step.
     */
    public static MediaBean getMediaBeanWithImage(Context context, String originalPath) {
        MediaBean mediaBean = null;
        ContentResolver mContentResolver = context.getContentResolver();
        List<String> items = new ArrayList<>();
        items.add(MediaStore.Images.Media._ID);
        items.add(MediaStore.Images.Media.TITLE);
        items.add(MediaStore.Images.Media.DATA);
        items.add(MediaStore.Images.Media.BUCKET_ID);
        items.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        items.add(MediaStore.Images.Media.MIME_TYPE);
        items.add(MediaStore.Images.Media.DATE_ADDED);
        items.add(MediaStore.Images.Media.DATE_MODIFIED);
        items.add(MediaStore.Images.Media.LATITUDE);
        items.add(MediaStore.Images.Media.LONGITUDE);
        items.add(MediaStore.Images.Media.ORIENTATION);
        items.add(MediaStore.Images.Media.SIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            items.add(MediaStore.Images.Media.WIDTH);
            items.add(MediaStore.Images.Media.HEIGHT);
        }

        // An equality match on _data, so a path written in any form other than the stored one
        // finds nothing.
        String where = MediaStore.Images.Media.DATA + "=?";
        String wheres[] = new String[]{originalPath};
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                items.toArray(new String[]{}), where,
                wheres, null);


        if (mCursor == null) {
            return mediaBean;
        }
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            mediaBean = parseImageCursorAndCreateThumImage(context, mCursor);
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return mediaBean;
    }

    /**
     * Video counterpart of the image lookup. It returns null only when the cursor is null or no
     * row matches, since the video parse does not reject rows; a found row also triggers a
     * thumbnail lookup.
     */
    public static MediaBean getMediaBeanWithVideo(Context context, String originalPath) {
        MediaBean mediaBean = null;
        ContentResolver mContentResolver = context.getContentResolver();
        List<String> items = new ArrayList<>();
        items.add(MediaStore.Video.Media._ID);
        items.add(MediaStore.Video.Media.TITLE);
        items.add(MediaStore.Video.Media.DATA);
        items.add(MediaStore.Video.Media.BUCKET_ID);
        items.add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        items.add(MediaStore.Video.Media.MIME_TYPE);
        items.add(MediaStore.Video.Media.DATE_ADDED);
        items.add(MediaStore.Video.Media.DATE_MODIFIED);
        items.add(MediaStore.Video.Media.LATITUDE);
        items.add(MediaStore.Video.Media.LONGITUDE);
        items.add(MediaStore.Video.Media.DURATION);
        items.add(MediaStore.Video.Media.SIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            items.add(MediaStore.Video.Media.WIDTH);
            items.add(MediaStore.Video.Media.HEIGHT);
        }

        String where = MediaStore.Video.Media.DATA + "=?";
        String wheres[] = new String[]{originalPath};
        Cursor mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                items.toArray(new String[]{}), where,
                wheres, null);
        if (mCursor == null) {
            return mediaBean;
        }
        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            mediaBean = parseVideoCursorAndCreateThumImage(context, mCursor);
        }
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        return mediaBean;
    }


    /**
     * Builds an image bean from the cursor's current row, which the caller has already positioned.
     * Unlike the video parse, it looks up no thumbnail.
     */
    private static MediaBean parseImageCursorAndCreateThumImage(Context context, Cursor mCursor) {
        long length = getInt(mCursor, MediaStore.Images.Media.SIZE);
        String originalPath = getString(mCursor, MediaStore.Images.Media.DATA);
        // Rows with an empty or null path, a negative size, or no file at that path on disk are
        // rejected with null, and callers skip them. This check runs a file-system probe for every
        // row read.
        if (TextUtils.isEmpty(originalPath) || length < 0 || !new File(originalPath).exists()) {//异常图片未做特殊处理
            return null;
        }
        // The remaining columns are read only after the row has passed the check above.
        long id = getLong(mCursor, MediaStore.Images.Media._ID);
        String title = getString(mCursor, MediaStore.Images.Media.TITLE);
        String bucketId = getString(mCursor, MediaStore.Images.Media.BUCKET_ID);
        String bucketDisplayName = getString(mCursor, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        String mimeType = getString(mCursor, MediaStore.Images.Media.MIME_TYPE);
        long createDate = getLong(mCursor, MediaStore.Images.Media.DATE_ADDED);
        long modifiedDate = getLong(mCursor, MediaStore.Images.Media.DATE_MODIFIED);
        int orientation = getInt(mCursor, MediaStore.Images.Media.ORIENTATION);
        int width = 0;
        int height = 0;
        // Below API 16, width and height come from the file's EXIF tags. An unreadable file leaves
        // both at 0 after the stack trace is printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            width = getInt(mCursor, MediaStore.Images.Media.WIDTH);
            height = getInt(mCursor, MediaStore.Images.Media.HEIGHT);
        } else {
            try {
                ExifInterface exifInterface = new ExifInterface(originalPath);
                width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        double latitude = getDouble(mCursor, MediaStore.Images.Media.LATITUDE);
        double longitude = getDouble(mCursor, MediaStore.Images.Media.LONGITUDE);

        MediaBean mediaBean = new MediaBean();
        mediaBean.setId(id);
        mediaBean.setTitle(title);
        mediaBean.setOriginalPath(originalPath);
        mediaBean.setBucketId(bucketId);
        mediaBean.setBucketDisplayName(bucketDisplayName);
        mediaBean.setMimeType(mimeType);
        mediaBean.setCreateDate(createDate);
        mediaBean.setModifiedDate(modifiedDate);
        mediaBean.setWidth(width);
        mediaBean.setHeight(height);
        mediaBean.setLatitude(latitude);
        mediaBean.setLongitude(longitude);
        mediaBean.setOrientation(orientation);
        mediaBean.setLength(length);
        return mediaBean;
    }

    /**
     * Builds a video bean from the current row without any validity check, so missing files still
     * produce a bean. It also fetches a micro thumbnail through getThumbnail and stores that one
     * path as both the big and the small thumbnail.
     */
    private static MediaBean parseVideoCursorAndCreateThumImage(Context context, Cursor mCursor) {
        long id = getLong(mCursor, MediaStore.Video.Media._ID);
        String title = getString(mCursor, MediaStore.Video.Media.TITLE);
        String originalPath = getString(mCursor, MediaStore.Video.Media.DATA);
        String bucketId = getString(mCursor, MediaStore.Video.Media.BUCKET_ID);
        String bucketDisplayName = getString(mCursor, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        String mimeType = getString(mCursor, MediaStore.Video.Media.MIME_TYPE);
        long createDate = getLong(mCursor, MediaStore.Video.Media.DATE_ADDED);
        long modifiedDate = getLong(mCursor, MediaStore.Video.Media.DATE_MODIFIED);
        double latitude = getDouble(mCursor, MediaStore.Video.Media.LATITUDE);
        double longitude = getDouble(mCursor, MediaStore.Video.Media.LONGITUDE);
        long length = getLong(mCursor, MediaStore.Video.Media.SIZE);
        long duration = getLong(mCursor, MediaStore.Video.Media.DURATION);
        // Passing isImage false sends getThumbnail to the video thumbnail table, keyed by this
        // video's _ID. It returns "" when no thumbnail row exists.
        String thumbnailBigPath = getThumbnail(context, id, MediaStore.Images.Thumbnails.MICRO_KIND, false);
        String thumbnailSmallPath = thumbnailBigPath;
        int width = 0;
        int height = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            width = getInt(mCursor, MediaStore.Video.Media.WIDTH);
            height = getInt(mCursor, MediaStore.Video.Media.HEIGHT);
        } else {
            // Below API 16, dimensions are read from the file with ExifInterface; an IOException
            // leaves both at 0.
            try {
                ExifInterface exifInterface = new ExifInterface(originalPath);
                width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MediaBean mediaBean = new MediaBean();
        mediaBean.setId(id);
        mediaBean.setTitle(title);
        mediaBean.setOriginalPath(originalPath);
        mediaBean.setBucketId(bucketId);
        mediaBean.setBucketDisplayName(bucketDisplayName);
        mediaBean.setMimeType(mimeType);
        mediaBean.setCreateDate(createDate);
        mediaBean.setModifiedDate(modifiedDate);
        mediaBean.setWidth(width);
        mediaBean.setHeight(height);
        mediaBean.setDuration(duration);
        mediaBean.setLatitude(latitude);
        mediaBean.setLongitude(longitude);
        mediaBean.setThumbnailBigPath(thumbnailBigPath);
        mediaBean.setThumbnailSmallPath(thumbnailSmallPath);
        mediaBean.setLength(length);

        return mediaBean;
    }

    /**
     * Returns "" when the column is not in the cursor, such as a column left out of the projection
     * on older API levels; otherwise it returns whatever the cursor holds.
     */
    private static String getString(Cursor cursor, String label) {
        int colum = cursor.getColumnIndex(label);
        if (colum > -1) {
            return cursor.getString(colum);
        }
        return "";
    }

    /**
     * Follows the same lookup rule as getString, with 0 for an absent column; getInt and getDouble
     * work the same way.
     */
    private static long getLong(Cursor cursor, String label) {
        int colum = cursor.getColumnIndex(label);
        if (colum > -1) {
            return cursor.getLong(colum);
        }
        return 0L;
    }

    private static int getInt(Cursor cursor, String label) {
        int colum = cursor.getColumnIndex(label);
        if (colum > -1) {
            return cursor.getInt(colum);
        }
        return 0;
    }

    private static double getDouble(Cursor cursor, String label) {
        int colum = cursor.getColumnIndex(label);
        if (colum > -1) {
            return cursor.getDouble(colum);
        }
        return 0;
    }

    /**
     * Builds an audio bean from the current row with no validity check. Artist and album are set
     * here, while width, height, location and thumbnails are left unset.
     */
    private static MediaBean parseAudioCursorAndCreateThumbImage(Cursor mCursor) {
        long id = getLong(mCursor, MediaStore.Audio.Media._ID);
        String title = getString(mCursor, MediaStore.Audio.Media.TITLE);
        String artist = getString(mCursor, MediaStore.Audio.Media.ARTIST);
        String album = getString(mCursor, MediaStore.Audio.Media.ALBUM);
        String originalPath = getString(mCursor, MediaStore.Audio.Media.DATA);
        String mimeType = getString(mCursor, MediaStore.Audio.Media.MIME_TYPE);
        long createDate = getLong(mCursor, MediaStore.Audio.Media.DATE_ADDED);
        long modifiedDate = getLong(mCursor, MediaStore.Audio.Media.DATE_MODIFIED);
        long length = getLong(mCursor, MediaStore.Audio.Media.SIZE);
        long duration = getLong(mCursor, MediaStore.Audio.Media.DURATION);

        MediaBean mediaBean = new MediaBean();
        mediaBean.setId(id);
        mediaBean.setTitle(title);
        mediaBean.setOriginalPath(originalPath);
        // bucket columns are only queried on Q and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaBean.setBucketId(getString(mCursor, MediaStore.Audio.Media.BUCKET_ID));
            mediaBean.setBucketDisplayName(getString(mCursor, MediaStore.Audio.Media.BUCKET_DISPLAY_NAME));
        }
        mediaBean.setMimeType(mimeType);
        mediaBean.setCreateDate(createDate);
        mediaBean.setModifiedDate(modifiedDate);
        mediaBean.setArtist(artist);
        mediaBean.setAlbum(album);
        mediaBean.setDuration(duration);
        mediaBean.setLength(length);

        return mediaBean;
    }

    /**
     * MICRO_KIND 96*96
     * MINI_KIND  512*384
     *
     * @param context context used to query the thumbnails
     * @param id      media id
     * @param kind    thumbnail kind
     * @param isImage true for an image thumbnail, false for a video thumbnail
     * @return thumbnail file path, or an empty string
     */
    public static String getThumbnail(Context context, long id, int kind, boolean isImage) {
        // Returns the path of a stored thumbnail for an image or video id, or "" when none is
        // found. The kind argument goes only to the generation call, not to the query.
        String path = "";
        if (isImage) {
            // Called only to have MediaStore create the thumbnail, blocking until it exists if
            // needed. The Bitmap it returns is discarded, and the path is then read from the table
            // below.
            MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, null);
            //获取数据库
            final String[] projection = new String[]{
                    MediaStore.Images.Thumbnails._ID,
                    MediaStore.Images.Thumbnails.DATA//文件路径
            };
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null);
            if (cursor != null) {
                // The query does not filter on kind, so when several thumbnail rows share the id,
                // the loop keeps the last one read; with no rows, path stays "".
                while (cursor.moveToNext()) {
                    path = getString(cursor, MediaStore.Images.Thumbnails.DATA);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            // The same generate-then-query sequence for videos, keyed by VIDEO_ID.
            MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, null);
            final String[] projection = new String[]{
                    MediaStore.Video.Thumbnails._ID,
                    MediaStore.Video.Thumbnails.DATA};
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    path = getString(cursor, MediaStore.Video.Thumbnails.DATA);//文件路径
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return path;
    }
}
