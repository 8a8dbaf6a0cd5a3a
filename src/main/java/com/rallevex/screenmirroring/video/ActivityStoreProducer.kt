/*
 * Lazily supplies the host activity's view-model store; requireActivity throws when detached.
 */
package com.rallevex.screenmirroring.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

fun activityStoreProducer(fragment: Fragment): () -> ViewModelStore {
    return { fragment.requireActivity().viewModelStore }
}
