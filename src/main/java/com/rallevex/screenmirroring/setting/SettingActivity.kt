/*
 * Shows the settings screen as a RecyclerView list driven by a MultiTypeAdapter that mixes
 * tappable rows, each launching a prepared Intent, with a toggle row whose state is stored through
 * SharedPreferencesUtil. Row clicks come back into this activity through the binders' callbacks,
 * which pick out special rows by their localized label and log each tap to MobClickConfig. A
 * banner requested under the "pageSetting" key is placed at the bottom of the content layout when
 * the callback delivers it, and is released in onDestroy. The companion rate() builds the
 * store-rating intent from the build flavor and needs no activity instance.
 */
package com.rallevex.screenmirroring.setting

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.net.toUri
import com.blankj.utilcode.util.ToastUtils
import com.drakeet.multitype.MultiTypeAdapter
import com.rallevex.ads.AdsInstance
import com.rallevex.screenmirroring.BrowseActivity
import com.rallevex.screenmirroring.BuildConfig
import com.rallevex.screenmirroring.IAct
import com.rallevex.screenmirroring.MobClickConfig
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.ad.AdParameterContext
import com.rallevex.screenmirroring.ad.CommentDialogController
import com.rallevex.screenmirroring.common.RecommendDialog
import com.rallevex.screenmirroring.databinding.ActivitySettingBinding
import com.rallevex.screenmirroring.utils.AppStoreUtils
import com.rallevex.screenmirroring.utils.SharedPreferencesUtil
import com.rallevex.screenmirroring.utils.dp2px
import com.rallevex.screenmirroring.utils.getAppCompatColor
import com.rallevex.screenmirroring.utils.privacy_policy_url
import com.rallevex.screenmirroring.utils.user_agreement_url
import com.rallevex.screenmirroring.utils.viewBinding
import silladus.basic.adapter.GridItemDecoration
import silladus.basic.util.AppContext

class SettingActivity : AppCompatActivity(), IAct {

    private val binding: ActivitySettingBinding by viewBinding()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // title bar
        binding.titleBar.run {
            // Clears the title bar background and recolors the title and the back-arrow tint to
            // suit this screen.
            root.setBackgroundColor(Color.TRANSPARENT)
            tvTitle.text = getString(R.string.settings)
            tvTitle.setTextColor(getAppCompatColor(R.color.menu_label))
            icBack.imageTintList = ColorStateList.valueOf(getAppCompatColor(R.color.label))
            // The back tap runs the normal back handling first, then logs the tap under the
            // SettingsPageTap event.
            icBack.setOnClickListener {
                onBackPressed()
                MobClickConfig.onEvent("SettingsPageTap", "返回")
            }
        }

        val adapter = MultiTypeAdapter()
        adapter.register(
            IntentMenuViewBinder { intentMenu ->
                try {
                    startActivity(intentMenu.intent)
                } catch (e: Exception) {
                    ToastUtils.showShort(e.message.toString())
                }
                MobClickConfig.onEvent("SettingsPageTap", intentMenu.label)
                // The share row is found by comparing labels, so it must keep the exact
                // share_to_friend text; after the chooser starts, CommentDialogController gets the
                // dialog's ad parameters and decides whether to run the callback that shows
                // RecommendDialog.
                if (intentMenu.label == getString(R.string.share_to_friend)) {

                    CommentDialogController.tryShow(
                        "shareRecommendDialog",
                        AdParameterContext.parameters.shareRecommendDialog,
                        AdParameterContext.parameters.ignoreRecommendDialog
                    ) {
                        RecommendDialog().show()
                    }

                }

            }
        )


        adapter.register(
            SwitchMenuViewBinder { switchMenu, isChecked ->
                if (switchMenu.label == getString(R.string.personalized_recommendations)) {
                    SharedPreferencesUtil.System.saveRecommendState(isChecked)
                }
            }
        )

        binding.recyclerView.addItemDecoration(
            GridItemDecoration(
                Color.parseColor("#f7f7f7"),
                dp2px(1f),
                0,
                0,
                1
            )
        )

        // List order is display order; the switch starts from the stored recommendation flag, and
        // every intent is built once here rather than on each tap.
        adapter.items = listOf(
            IntentMenu(getString(R.string.share_to_friend), share()),
            IntentMenu(getString(R.string.praise), rate()),
            IntentMenu(getString(R.string.feedback), Intent(this, FeedbackActivity::class.java)),
            SwitchMenu(
                label = getString(R.string.personalized_recommendations),
                isChecked = SharedPreferencesUtil.System.isRecommend()
            ),
            IntentMenu(
                label = getString(R.string.privacy_policy),
                intent = htmlIntent(
                    getString(R.string.privacy_policy),
                    privacy_policy_url
                )
            ),
            IntentMenu(
                label = getString(R.string.user_agreement),
                intent = htmlIntent(
                    getString(R.string.user_agreement),
                    user_agreement_url
                )
            )
        )
        binding.recyclerView.adapter = adapter


        // When a banner for the pageSetting slot is available, the callback hands its view to
        // insertBanner.
        AdsInstance.tryLoadBannerAd(this, "pageSetting", AdParameterContext.parameters.pageSetting) {
            insertBanner(it)
        }

    }

    override fun onDestroy() {
        // Releases the pageSetting banner requested in onCreate before the activity itself is
        // destroyed.
        AdsInstance.tryRemoveBanner("pageSetting", true)
        super.onDestroy()
    }

    /**
     * Builds a plain-text send intent with the app name as subject and share_content filled with
     * share_url, wrapped in a chooser so the user picks the target app each time.
     */
    private fun share(): Intent {
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))

            val shareMessage = getString(R.string.share_content, getString(R.string.share_url))
            putExtra(Intent.EXTRA_TEXT, shareMessage)

        }.run {
            Intent.createChooser(this, "Share")
        }
    }

    /**
     * Opens the given page inside BrowseActivity, passing it under the extras "title" and "url".
     */
    private fun htmlIntent(title: String, url: String): Intent =
        Intent(this, BrowseActivity::class.java)
            .putExtra("title", title)
            .putExtra("url", url)

    private fun insertBanner(banner: View) {
        // A view can have only one parent, so a banner still attached elsewhere is detached first;
        // addView would otherwise throw.
        if (banner.parent != null) {
            (banner.parent as ViewGroup).removeView(banner)
        }
        binding.content.addView(banner)

        // Cloning after addView brings the banner into the set, which then pins it horizontally to
        // the parent and 25dp above the parent's bottom; applyTo writes these constraints back to
        // the layout.
        ConstraintSet().apply {
            clone(binding.content)
            connect(banner.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(banner.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(banner.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, dp2px(25f))
        }.also {
            it.applyTo(binding.content)
        }
    }

    private fun removeBanner(banner: View) {
        ConstraintSet().apply {
            clone(binding.content)
            // Clears every constraint on the banner's id and applies the result to the content
            // layout; the view itself stays attached.
            clear(banner.id)
        }.also {
            it.applyTo(binding.content)
        }
    }

    companion object {

        // 跳转应用商店评分
        fun rate(): Intent {

            val packageName = AppContext.get().packageName
            val manager =  AppContext.get().packageManager

            // 三星渠道优先使用三星商店
            if (BuildConfig.FLAVOR == "samsung") {
                // For that flavor the store-specific intent wins when the helper returns one; a
                // null result falls through to the generic market URI below.
                AppStoreUtils.getSamsungAppStoreIntent(packageName)?.let {
                    return it
                }
            }


            // The market URI opens this app's details page in whichever store handles it; the
            // flavor only chooses which store package to prefer, with a default package for any
            // other flavor.
            val uri = "market://details?id=$packageName".toUri()
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            val marketPkgName = when (BuildConfig.FLAVOR) {
                "huawei" -> "com.huawei.appmarket"  // 华为应用应用商店
                "xiaomi" -> "com.xiaomi.market" // 小米应用商店
                "vivo" -> "com.bbk.appstore"    // vivo应用商店
                "oppo" -> "com.oppo.market" // oppo 应用商店
                "yingyongbao" -> "com.tencent.android.qqdownloader" // 应用宝
                "360" -> "com.qihoo.appstore"   // 360 应用商店
                "baidu" -> "com.baidu.appsearch"    // 百度应用商店
                "ali" -> "com.wandoujia.phoenix2"   // 豌豆荚
                "samsung" -> "com.sec.android.app.samsungapps"  // 三星应用商店
                else -> "com.android.vending"
            }

            // getPackageInfo throws when the chosen store is not installed, so setPackage is
            // skipped and the intent stays open to any app that handles market URIs.
            runCatching {
                manager.getPackageInfo(marketPkgName, 0)
                goToMarket.setPackage(marketPkgName)
            }
            // NEW_TASK lets the intent be started from a non-activity context as well as from this
            // screen.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return goToMarket

        }
    }

}
