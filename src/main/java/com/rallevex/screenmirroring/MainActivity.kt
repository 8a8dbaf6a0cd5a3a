/*
 * Hosts the home screen and ends mirroring when a stop request comes from elsewhere. It owns the
 * HomeViewModel and destroys it only when the activity really finishes.
 */
package com.rallevex.screenmirroring

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.rallevex.screenmirroring.home.HomeFragment
import com.rallevex.screenmirroring.home.HomeViewModel
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), IAct {

    private val viewModel: HomeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the fragment manager restores the existing HomeFragment, so adding
        // another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, HomeFragment().apply { arguments = bundleOf(HomeFragment.LAUNCH to true) })
                .commit()
        }
        // A stop from outside the screens (the float window) ends the mirroring here.
        lifecycleScope.launch {
            AppViewModelStoreOwner.appViewModel.stopRequests.collect {
                viewModel.stopScreenMirroring()
                viewModel.setCurrentItemType(0)
            }
        }
    }

    override fun onDestroy() {
        // isFinishing is false on configuration changes, so a rotation keeps the view model's work
        // running.
        if (isFinishing) viewModel.destroy()
        super.onDestroy()
    }
}
