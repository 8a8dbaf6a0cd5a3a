/*
 * Supplies view-model creation extras lazily, defaulting to the host activity's own.
 */
package com.rallevex.screenmirroring.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

fun activityExtrasProducer(extrasProducer: (() -> CreationExtras)?, fragment: Fragment): () -> CreationExtras {
    return {
        // A null producer falls back; requireActivity throws if the fragment is detached.
        extrasProducer?.invoke()
            ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
