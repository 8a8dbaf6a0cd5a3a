/*
 * Base for activity-result contracts that return picked content Uris. Subclasses build the request
 * intent and choose isAllowMultiple. parseResult merges the clip data's Uris with the intent's
 * single data Uri, in that order and without duplicates. The result is never null.
 */
package com.rallevex.screenmirroring.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks content of the given MIME types (subclasses make the request); the result lists the
 * chosen Uris, empty when nothing was chosen.
 */
public abstract class GetMultipleTypesContents extends ActivityResultContract<String[], List<Uri>> {
    protected final boolean isAllowMultiple;

    public GetMultipleTypesContents(boolean isAllowMultiple) {
        this.isAllowMultiple = isAllowMultiple;
    }

    @Override
    public List<Uri> parseResult(int resultCode, Intent intent) {
        // A cancelled pick or a missing intent gives an empty list.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return Collections.emptyList();
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = intent.getClipData();
        // Multiple picks arrive as ClipData and a single pick as data, so both are read.
        // contains() stops a Uri present in both from being listed twice.
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            }
        }
        // The data Uri is appended after the clip items.
        if (intent.getData() != null && !uris.contains(intent.getData())) {
            uris.add(intent.getData());
        }
        return uris;
    }
}
