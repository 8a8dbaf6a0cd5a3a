/*
 * A ViewModelStore that lives as long as the app. appViewModel is created on first access and then
 * cached, so every screen shares one AppViewModel.
 */
package com.rallevex.screenmirroring

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Holds the view models that live as long as the app.
 */
object AppViewModelStoreOwner : ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()

    val appViewModel: AppViewModel by lazy { ViewModelProvider(this)[AppViewModel::class.java] }
}
