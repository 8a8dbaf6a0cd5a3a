/*
 * Converts a Uri to a file-system path string where it can. Document Uris from the media and
 * downloads providers are resolved by their document id and read from the _data column through
 * getDataColumn. Other content Uris are queried for that column directly, file Uris give their
 * path, and any other scheme is returned as the Uri's string form. The result is null when a query
 * finds nothing or fails, or when a document Uri comes from any other provider.
 */
package com.rallevex.screenmirroring.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class Util {
    /**
     * 4.4及以上获取图片的方法
     */
    public static String getRealPathFromUriAboveApi19(Context context, Uri uri) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 如果是document类型的uri,则通过document id来处理
            String docId = DocumentsContract.getDocumentId(uri);
            // A media document id such as "image:42" gives "42", which is looked up as _ID in the
            // external images table. An id with no ':' throws ArrayIndexOutOfBoundsException.
            if (isMediaDocument(uri)) { // MediaProvider
                // 使用':'分割
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
            } else if (isDownloadsDocument(uri)) { // DownloadsProvider
                // Recent versions give "raw:" and the path, or "msf:" and the MediaStore id, in place
                // of the numeric download id.
                if (docId.startsWith("raw:")) {
                    // Drops the four-character "raw:" prefix, leaving the path exactly as the
                    // provider gave it.
                    filePath = docId.substring(4);
                } else if (docId.startsWith("msf:")) {
                    // For example, "msf:15" gives "15", which is matched against _ID in the
                    // external Files table.
                    String[] selectionArgs = {docId.substring(4)};
                    filePath = getDataColumn(context, MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns._ID + "=?", selectionArgs);
                } else {
                    // A plain numeric id such as "7" is appended to the public_downloads content
                    // Uri. Any other text makes Long.valueOf throw NumberFormatException, which is
                    // not caught here.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = getDataColumn(context, contentUri, null, null);
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是 content 类型的 Uri
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        } else {
            filePath = uri.toString();
            // 不做处理，返回uri本身
        }
        return filePath;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * 获取数据库表中的 _data 列，返回Uri 对应的文件路径
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Reads only the _data column of the first row. It returns null when the cursor is null or
        // empty, or when the query or the column lookup throws, and the cursor is closed in every
        // case.
        String path = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                path = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            // 查询失败时返回 null
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

}
