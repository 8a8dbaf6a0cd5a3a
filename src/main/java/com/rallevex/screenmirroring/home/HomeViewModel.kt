/*
 * Drives DLNA casting from the home screen: it finds renderers on Wi-Fi, keeps the device picker
 * list and the connected device in StateFlows, and sends media or a mirroring session to that
 * device. startBrowser initializes DLNAManager, and only its onConnected callback creates the
 * DLNAPlayer and registers the registry listener. Callers pick a media type with
 * setCurrentItemType, then call play or screenMirroring, which store the path and reconnect to the
 * current device. Playback itself starts from the player's onConnect. Losing Wi-Fi resets
 * everything to phone-only playback; the class also loads an audio list and exposes system bar
 * styles.
 */
package com.rallevex.screenmirroring.home

import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.rallevex.screenmirroring.AppViewModelStoreOwner
import com.rallevex.screenmirroring.R
import com.rallevex.screenmirroring.StatusBarStyleAutoSwitch
import com.rallevex.screenmirroring.SystemBarConfigData
import com.rallevex.screenmirroring.utils.DateUtil
import com.rallevex.screenmirroring.utils.Util
import com.rallevex.screenmirroring.utils.getAppCompatColor
import com.rallevex.screenmirroring.utils.getString
import com.rallevex.screenmirroring.utils.media.MediaBean
import com.rallevex.screenmirroring.utils.media.MediaUtils
import com.lornerel.lib.screening.DLNAManager
import com.lornerel.lib.screening.DLNAPlayer
import com.lornerel.lib.screening.bean.DeviceInfo
import com.lornerel.lib.screening.bean.MediaInfo
import com.lornerel.lib.screening.listener.DLNAControlCallback
import com.lornerel.lib.screening.listener.DLNADeviceConnectListener
import com.lornerel.lib.screening.listener.DLNARegistryListener
import com.lornerel.lib.screening.listener.DLNAStateCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.fourthline.cling.model.action.ActionInvocation
import org.fourthline.cling.model.meta.Service
import silladus.basic.util.AppContext

class HomeViewModel : ViewModel() {

    /**
     * Fixed home menu entries, each pairing a label with its icon resource; nothing in this class
     * changes them.
     */
    private val _menus =
        MutableStateFlow(
            listOf(
                getString(R.string.photo) to R.drawable.ic_home_menu_photo,
                getString(R.string.video) to R.drawable.ic_home_menu_video,
                getString(R.string.music) to R.drawable.ic_home_menu_music,
                getString(R.string.net_video) to R.drawable.ic_home_menu_net,
            )
        )
    val menusFlow: StateFlow<List<Pair<String, Int>>> = _menus

    /**
     * The "play on mobile" entry is always first in the picker list. While it is checked, a device
     * list rebuild discards earlier TV selections.
     */
    private val baseDevice = SelectDevice(
        R.drawable.ic_device_mobile,
        getString(R.string.play_on_mobile),
        true
    )
    private val _devicesFlow = MutableStateFlow(listOf(baseDevice))
    val devicesFlow: StateFlow<List<SelectDevice>> = _devicesFlow

    /**
     * Created once in initDlna after DLNAManager reports connected, and set back to null by
     * destroy. While it is null, every playback call is a silent no-op through ?.
     */
    private var mDLNAPlayer: DLNAPlayer? = null
    /**
     * Holds the connected renderer; a non-null value is what isDLANConnect reports as connected.
     */
    private val _deviceFlow = MutableStateFlow<DeviceInfo?>(null)
    val deviceFlow: StateFlow<DeviceInfo?> = _deviceFlow

    /**
     * Media type passed to MediaInfo. 0 makes play calls return early, 4 is mirroring with no
     * path, and 1 limits success toasts to once per selection.
     */
    private var curItemType = 0
    private var mMediaPath: String? = null

    private val mDLNARegistryListener = object : DLNARegistryListener {
        override fun onDeviceChanged(devices: List<DeviceInfo>) {
            // Clears the connected device when it no longer appears in the discovery results,
            // matched by name only.
            _deviceFlow.value?.let { deviceInfo ->
                devices.find {
                    it.name == deviceInfo.name
                } ?: run {
                    _deviceFlow.value = null
                }
            }
            _devicesFlow.value =
                mutableListOf(baseDevice).apply {
                    addAll(if (baseDevice.isChecked) {
                        devices.map { device ->
                            SelectDevice(R.drawable.ic_device_tv, device.name, data = device)
                        }
                    } else {
                        // Keeps earlier TV check states by matching labels to device names. For
                        // example, [phone, TV-A checked] plus discovered [TV-A, TV-B] gives TV-A
                        // checked and TV-B unchecked; with duplicate names the first match wins.
                        val selectDevices = ArrayList(_devicesFlow.value)
                        selectDevices.remove(baseDevice)
                        devices.map { device ->
                            selectDevices.find {
                                device.name == it.label
                            }.let {
                                SelectDevice(
                                    R.drawable.ic_device_tv,
                                    device.name,
                                    it?.isChecked ?: false,
                                    device
                                )
                            }
                        }
                    })
                }
        }
    }

    /**
     * Seeded at construction from the current Wi-Fi state, before any listener is registered.
     */
    private val _networkStateFlow: MutableStateFlow<Boolean> =
        MutableStateFlow(NetworkUtils.isWifiConnected())
    val networkStateFlow: StateFlow<Boolean> = _networkStateFlow

    private val mOnNetworkStatusChangedListener =
        object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
                _networkStateFlow.value = false
                resetDevice()
            }

            override fun onConnected(networkType: NetworkUtils.NetworkType) {
                // Any connection other than Wi-Fi, such as mobile data, counts as unusable for
                // DLNA and resets the device list.
                val isConnected =  NetworkUtils.NetworkType.NETWORK_WIFI == networkType
                if (!isConnected) {
                    resetDevice()
                }
                _networkStateFlow.value = isConnected
            }
        }

    private var isNewSetItemType = true

    /**
     * Shared callback for transport commands whose results are ignored.
     */
    private val blankControlCallback = object : DLNAControlCallback {
        override fun onSuccess(invocation: ActionInvocation<out Service<*, *>>?) {
        }

        override fun onReceived(invocation: ActionInvocation<out Service<*, *>>?, vararg extra: Any?) {
        }

        override fun onFailure(invocation: ActionInvocation<out Service<*, *>>?, errorCode: Int, errorMsg: String?) {
        }

    }

    /**
     * initialize dlna device discovery
     */
    fun startBrowser(maxSeconds: Int = 3) {
        // Without Wi-Fi, no discovery is started and the player is never created.
        if (!_networkStateFlow.value) {
            return
        }
        // On the first call, initialization is asynchronous and discovery begins only from
        // onConnected. Later calls re-register the listener and start a new discovery window of
        // maxSeconds.
        if (mDLNAPlayer == null) {
            DLNAManager.getInstance().init(AppContext.get(), object : DLNAStateCallback {
                override fun onDisconnected() {
                }

                override fun onConnected() {
                    initDlna()
                    DLNAManager.getInstance().registerListener(mDLNARegistryListener)
                    DLNAManager.getInstance().startBrowser(maxSeconds)
                }

            })
        } else {
            DLNAManager.getInstance().unregisterListener(mDLNARegistryListener)
            DLNAManager.getInstance().registerListener(mDLNARegistryListener)
            DLNAManager.getInstance().startBrowser(maxSeconds)
        }
    }

    private fun initDlna() {
        // Guard so a repeated manager connection never replaces an existing player and its connect
        // listener.
        if (mDLNAPlayer != null) {
            return
        }
        mDLNAPlayer = DLNAPlayer(AppContext.get())
        mDLNAPlayer?.setConnectListener(object : DLNADeviceConnectListener {
            override fun onConnect(deviceInfo: DeviceInfo, errCode: Int) {
                // For type 1 the toast shows only while isNewSetItemType is true. Only a
                // successful startPlay clears that flag, not the connect itself.
                if (curItemType == 1) {
                    if (isNewSetItemType) {
                        ToastUtils.showShort(getString(R.string.device_connect_successed))
                    }
                } else {
                    ToastUtils.showShort(getString(R.string.device_connect_successed))
                }
                _deviceFlow.value = deviceInfo
                // && binds tighter, so this reads type == 0 || (type != 4 && path == null). Type 4
                // with a null path still plays (mirroring), while type 2 with a null path returns.
                if (curItemType == 0 || curItemType != 4 && mMediaPath == null) {
                    return
                }
                startPlay()
            }

            override fun onDisconnect(deviceInfo: DeviceInfo, netChanged: Int, code: Int) {
                ToastUtils.showShort(getString(R.string.device_disconnect))
                _deviceFlow.value = null
                // Re-checks the phone entry, then feeds the remaining TV entries back through the
                // registry listener so its checked branch rebuilds them.
                baseDevice.isChecked = true
                mDLNARegistryListener.onDeviceChanged(_devicesFlow.value.mapNotNull {
                    it.data as? DeviceInfo
                })
            }
        })
    }

    /**
     * Used on network loss: keeps only the phone entry, checked, and forgets the connected device.
     */
    private fun resetDevice() {
        baseDevice.isChecked = true
        _devicesFlow.value =listOf(baseDevice)
        _deviceFlow.value = null
    }

    fun registerNetworkStatusChangedListener() {
        NetworkUtils.registerNetworkStatusChangedListener(mOnNetworkStatusChangedListener)
    }

    fun unregisterNetworkStatusChangedListener() {
        NetworkUtils.unregisterNetworkStatusChangedListener(mOnNetworkStatusChangedListener)
    }

    private fun startPlay() {
        val mediaPath: String? = mMediaPath
        val mediaInfo = MediaInfo()
        if (!TextUtils.isEmpty(mediaPath)) {
            // The media id is the path's bytes in Base64 with NO_WRAP, so there are no line
            // breaks. An empty path leaves both id and URI unset, which is the mirroring case.
            mediaInfo.setMediaId(Base64.encodeToString(mediaPath!!.toByteArray(), Base64.NO_WRAP))
            mediaInfo.setUri(mediaPath)
        }
        mediaInfo.setMediaType(curItemType)
        mDLNAPlayer?.setDataSource(mediaInfo)
        mDLNAPlayer?.start(object : DLNAControlCallback {
            override fun onSuccess(invocation: ActionInvocation<*>?) {
                if (curItemType == 1) {
                    if (isNewSetItemType) {
                        isNewSetItemType = false
                        ToastUtils.showShort(getString(R.string.screen_cast_success))
                    }
                } else {
                    ToastUtils.showShort(getString(R.string.screen_cast_success))
                }
                // A successful cast of type 4 flips the app-wide real-time projection state.
                if (curItemType == 4) {
                    AppViewModelStoreOwner.appViewModel.toggleRealTimeProjectionState()
                }
            }

            override fun onFailure(invocation: ActionInvocation<*>?, errorCode: Int, errorMsg: String?) {
                ToastUtils.showShort(getString(R.string.screen_cast_failed))
            }

            override fun onReceived(invocation: ActionInvocation<*>?, vararg extra: Any) {
            }
        })
    }

    fun connect(deviceInfo: DeviceInfo) {
        mDLNAPlayer?.connect(deviceInfo)
    }

    fun disconnect() {
        mDLNAPlayer?.disconnect()
    }

    fun play(uri: Uri) {
        // Returns before resolving the Uri to a file path when no media type is chosen.
        if (curItemType == 0) {
            return
        }
        val validPath =
            Util.getRealPathFromUriAboveApi19(
                AppContext.get(),
                uri
            )
        play(validPath)
    }

    fun play(mediaPath: String) {
        if (curItemType == 0) {
            return
        }
        // Playback does not start here. The path is stored and the current device reconnected, and
        // onConnect calls startPlay. With no device connected, only the path is kept.
        mMediaPath = mediaPath
        _deviceFlow.value?.let {
            connect(it)
        }
    }

    fun screenMirroring() {
        if (curItemType != 4) {
            return
        }
        // Clears any leftover media path so startPlay sends no URI for mirroring.
        mMediaPath = null
        _deviceFlow.value?.let {
            connect(it)
        }
    }

    fun stopScreenMirroring() {
        mDLNAPlayer?.stopMirror()
    }

    fun resume() {
        // Transport commands are sent only while a device is connected, and their results are
        // discarded.
        if (!isDLANConnect()) {
            return
        }
        mDLNAPlayer?.play(blankControlCallback)
    }

    fun pause() {
        if (!isDLANConnect()) {
            return
        }
        mDLNAPlayer?.pause(blankControlCallback)
    }

    fun stop() {
        // Resets the toast flag and path even when no device is connected, so the next play starts
        // fresh.
        isNewSetItemType = true
        mMediaPath = null
        if (!isDLANConnect()) {
            return
        }
        mDLNAPlayer?.stop(blankControlCallback)
    }

    fun seekTo(progress: Long) {
        if (!isDLANConnect()) {
            return
        }
        // Progress is converted by DateUtil.stringForTime into the time string passed to the
        // player's seek.
        mDLNAPlayer?.seekTo(DateUtil.stringForTime(progress), blankControlCallback)
    }

    fun destroy() {
        // No-op if the player was never created. Otherwise it also tears down DLNAManager, so the
        // next startBrowser goes through full initialization again.
        if (mDLNAPlayer == null) {
            return
        }
        mDLNAPlayer?.destroy()
        mDLNAPlayer = null
        DLNAManager.getInstance().unregisterListener(mDLNARegistryListener)
        DLNAManager.getInstance().destroy()
    }

    fun isDLANConnect() = _deviceFlow.value != null

    /**
     * Choosing a type re-enables the one-time success toasts for type 1.
     */
    fun setCurrentItemType(itemType: Int) {
        curItemType = itemType
        isNewSetItemType = true
    }

    private val _musicFlow: MutableStateFlow<List<MediaBean>> = MutableStateFlow(emptyList())
    val musicFlow: StateFlow<List<MediaBean>> = _musicFlow

    fun loadMusic() {
        // Queries audio on the IO dispatcher and replaces the whole list with the result.
        viewModelScope.launch(Dispatchers.IO) {
            _musicFlow.value =
                MediaUtils.getMediaWithAudioList(
                    AppContext.get(),
                    1,
                    30
                )
        }
    }

    /**
     * Shared home-screen bar style used as the first half of every switch below.
     */
    private val homeSystemBarConfigData: SystemBarConfigData by lazy {
        SystemBarConfigData(false, Color.TRANSPARENT, true, Color.WHITE)
    }

    /**
     * Pairs the home style with a light status bar on the window background color and a white
     * navigation bar.
     */
    val lightSystemBarConfig: StatusBarStyleAutoSwitch by lazy {
        StatusBarStyleAutoSwitch(
            homeSystemBarConfigData, SystemBarConfigData(
                lightStatusBar = true,
                statusBarColor = getAppCompatColor(R.color.window_bg_color),
                lightNavBar = true,
                navBarColor = Color.WHITE
            )
        )
    }

    /**
     * Pairs the home style with dark-icon-free transparent status bar and the menu label color for
     * navigation.
     */
    val imageSystemBarConfig: StatusBarStyleAutoSwitch by lazy {
        StatusBarStyleAutoSwitch(
            homeSystemBarConfigData, SystemBarConfigData(
                lightStatusBar = false,
                statusBarColor = Color.TRANSPARENT,
                lightNavBar = false,
                navBarColor = getAppCompatColor(R.color.menu_label)
            )
        )
    }

    /**
     * Pairs the home style with a transparent status bar and a black navigation bar, both with
     * light icons off.
     */
    val videoSystemBarConfig: StatusBarStyleAutoSwitch by lazy {
        StatusBarStyleAutoSwitch(
            homeSystemBarConfigData, SystemBarConfigData(
                lightStatusBar = false,
                statusBarColor = Color.TRANSPARENT,
                lightNavBar = false,
                navBarColor = Color.BLACK
            )
        )
    }
}
