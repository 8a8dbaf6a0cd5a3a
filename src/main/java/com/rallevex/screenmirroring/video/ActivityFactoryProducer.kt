/*
 * Returns a deferred supplier of the host activity's default view-model factory.
 */
package com.rallevex.screenmirroring.video

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

fun activityFactoryProducer(fragment: Fragment): () -> ViewModelProvider.Factory {
    return { fragment.requireActivity().defaultViewModelProviderFactory }
}
