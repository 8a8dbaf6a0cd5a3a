/*
 * Builds an ACTION_PICK intent for one or more MIME types, carrying the multi-select flag held by
 * the parent class.
 */
package com.rallevex.screenmirroring.utils;

import android.content.Context;
import android.content.Intent;

public class PickMultipleTypesContents extends GetMultipleTypesContents {
    public PickMultipleTypesContents() {
        this(true);
    }

    public PickMultipleTypesContents(boolean isAllowMultiple) {
        super(isAllowMultiple);
    }

    @Override
    public Intent createIntent(Context context, String[] input) {
        // With exactly one type it is set directly. An empty or longer array sets the wildcard,
        // leaving EXTRA_MIME_TYPES to narrow the choice.
        String type = input.length == 1 ? input[0] : "*/*";
        return new Intent(Intent.ACTION_PICK)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isAllowMultiple)
                .setType(type);
    }
}
