/*
 * Shows a pulled-to-refresh list of keys loaded through KeyRepository and keeps that list and the
 * repository cache in step with EventBus events for added, updated and deleted keys. onCreate
 * binds the views and the adapter, starts the first load, registers for events and then refreshes
 * config, whose update event may open a dialog in onUpdateChanged. The footer starts TCP
 * reachability checks on background threads, and each result is posted back to the main thread.
 * The companion's helpers give other classes access to the adapter, the views and the load
 * routine.
 */
package com.manager.vp

import ad.init.AdInitializer
import ad.init.AdManagerListener
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.keyfetch.KeyRepository
import app.keyfetch.KeysFetcher
import app.prefs.ConfigManager
import app.prefs.Prefs
import app.prefs.ThreadExecutor
import app.prefs.ToastHelper
import app.prefs.VmessParser
import app.vpn.main.ui.dialog.AlertDialogWrapper
import app.vpn.main.ui.dialog.DialogFactory
import app.vpn.main.AdapterRefreshAction
import app.vpn.main.ImportOptionSelector
import app.vpn.main.KeyAddAction
import app.vpn.main.KeyListAdapter
import app.vpn.main.KeyListUpdater
import app.vpn.main.MainRefreshListener
import app.vpn.main.VpnStateHolder
import app.widget.list.adapter.WrapperAdapter
import com.github.jdsjizx.recyclerview.LRecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.manager.vp.model.AdKey
import com.manager.vp.model.AddNewKey
import com.manager.vp.model.ConnectStateEvent
import com.manager.vp.model.DeleteKey
import com.manager.vp.model.Key
import com.manager.vp.model.LangChangeEvent
import com.manager.vp.model.UpdateEvent
import com.manager.vp.model.UpdateKey
import com.manager.vp.view.BottomOptionalView
import com.manager.vp.view.GoldLackTipsView
import com.manager.vp.view.ImportConfigView
import com.vpn.sharesites.R
import common.util.UrlHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.MainKeyCopyAction
import java.net.InetSocketAddress
import java.net.Socket

class MainActivity : AppCompatActivity() {

    /**
     * Lazily resolved views: findViewById runs on first access and the result is cached, so these
     * must not be read before setContentView in onCreate.
     */
    private val disconnectView: View get() = disconnectViewDelegate.value
    private val goldLackView: GoldLackTipsView get() = goldLackViewDelegate.value
    val importBottomOptionalView: BottomOptionalView get() = importBottomOptionalViewDelegate.value
    /**
     * The Lazy objects themselves are fields, so onCreate can read .value directly; each view is
     * looked up at most once.
     */
    private val addConfigViewDelegate = lazy { findViewById<ImportConfigView>(R.id.add_config_view) }
    private val goldLackViewDelegate = lazy { findViewById<GoldLackTipsView>(R.id.gold_lack_view) }
    private val disconnectViewDelegate = lazy { findViewById<View>(R.id.disconnect) }
    private val goldMainDelegate = lazy { findViewById<View>(R.id.gold_main) }
    private val importBottomOptionalViewDelegate = lazy { findViewById<BottomOptionalView>(R.id.import_bottom_option_view) }
    private val emptyTipsDelegate = lazy { findViewById<View>(R.id.empty_tips) }
    val emptyTips: View get() = emptyTipsDelegate.value
    val importConfigView: ImportConfigView get() = addConfigViewDelegate.value
    /**
     * Assigned in onCreate before loadKeys runs; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: KeyListAdapter
    /**
     * Set by loadKeys so that a second call made while a fetch is in flight returns at once.
     */
    var isLoading = false
    /**
     * Read by onActivityResult: when request code 0 returns RESULT_OK, this key's url is parsed
     * and started.
     */
    var pendingKey: Key? = null
    /**
     * Makes the optional (non-forced) update dialog appear at most once per activity instance.
     */
    private var updateDialogShown: Boolean = false
    /**
     * The how-to-use dialog, kept so that onDestroy can dismiss it if it is still showing.
     */
    private var shownDialog: AlertDialogWrapper? = null
    var currentDialog: AlertDialogWrapper? = null
    lateinit var listView: LRecyclerView
    lateinit var loadingView: View

    /**
     * The fetch callback may arrive after the activity is gone, so the isDestroyed check skips all
     * work in that case; the list itself is applied on the UI thread.
     */
    private fun loadKeys() {
        if (isLoading) return
        isLoading = true
        KeyRepository.fetchKeys(KeysFetcher{ keys: MutableList<Key>, error: String ->
            if (!isDestroyed) {
                if (ConfigManager.isOpenAd()) {
                    // Interleave ad placeholders into the key list
                    var index = 1
                    // The condition reads the live size, which grows with each insert. Example
                    // with keys k0..k3: an ad goes in at 1 (k0 A k1 k2 k3), then at 4 (k0 A k1 k2
                    // A k3), and then 6 < 7 ends the loop. An empty list gets no ads, and a single
                    // key gets one ad after it.
                    while (keys.size >= index) {
                        keys.add(index, AdKey())
                        index += 3
                    }
                }
                runOnUiThread(KeyListUpdater(this, keys, error))
            }
        })
    }

    /**
     * The disconnect button is shown only in the CONNECTED state. Its click sends a broadcast with
     * key 4 and empty content, limited by setPackage to one package. Every other state hides it.
     */
    private fun updateDisconnectView() {
        if (VpnStateHolder.connectState == VpnStateHolder.VpnState.CONNECTED) {
            disconnectView.visibility = View.VISIBLE
            disconnectView.setOnClickListener {
                Toast.makeText(this, R.string.toast_services_stop, Toast.LENGTH_SHORT).show()
                try {
                    val intent = Intent()
                    intent.action = "com.v2ray.ang.action.service"
                    intent.setPackage("com.vpn.sharesites")
                    intent.putExtra("key", 4)
                    intent.putExtra("content", "")
                    sendBroadcast(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            disconnectView.visibility = View.GONE
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 0 && resultCode == RESULT_OK) {
            val bean = pendingKey?.url?.let { VmessParser.parseServer(it) }
            if (bean != null) {
                VmessParser.startVpn(this, bean)
            }
        }
    }

    /**
     * Delivered on the main thread because the handler changes view visibility.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectStateChanged(event: ConnectStateEvent) {
        updateDisconnectView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        listView = findViewById<LRecyclerView>(R.id.lists)
        loadingView = findViewById<View>(R.id.loading)

        findViewById<View>(R.id.settings).setOnClickListener {
            val configIntent = Intent()
            configIntent.setClass(this, SettingsActivity::class.java)
            startActivity(configIntent)
        }

        // Only keys whose keyMap state is 1 are checked, and each is marked 2 before its check
        // starts. The lists are copies, so the adapter can change while this runs.
        findViewById<View>(R.id.footer).setOnClickListener {
            ToastHelper.showToast(R.string.key_pinging_tips)
            showInterstitialAd(this)
            val allKeys = adapter.items.toMutableList()
            val keysToCheck = allKeys.filter { adapter.keyMap[it] == 1 }
            keysToCheck.toMutableList().forEach { key ->
                adapter.keyMap[key] = 2
                ThreadExecutor.runInBackground {
                    val address = key.address()
                    val port = key.port()
                    // TCP connect time in milliseconds, -1 on failure
                    val ping = try {
                        val start = android.os.SystemClock.elapsedRealtime()
                        val socket = Socket()
                        val sa = InetSocketAddress(address, Integer.parseInt(port))
                        socket.connect(sa, 3000)
                        socket.close()
                        android.os.SystemClock.elapsedRealtime() - start
                    } catch (e: Exception) {
                        -1L
                    }
                    key.pingResult = ping.toInt()
                    ThreadExecutor.runOnMainThread(KeyAddAction(this@MainActivity, key))
                }
            }

            // This is posted right after the checks are scheduled, not after they finish, so the
            // list first shows the state-2 marks.
            ThreadExecutor.runOnMainThread(AdapterRefreshAction(this))
        }

        // The gold entry is shown only when ConfigManager.isPassed is true; otherwise it keeps its
        // layout visibility and gets no listener.
        if (ConfigManager.isPassed()) {
            goldMainDelegate.value.visibility = View.VISIBLE
            goldMainDelegate.value.setOnClickListener(View.OnClickListener {
                AboutGoldActivity.start(this)
            })
        }
        // LRecyclerView takes the adapter wrapped in WrapperAdapter. Pull-to-refresh is on and
        // load-more is off, so MainRefreshListener is the only reload trigger besides the ones in
        // this file.
        adapter = KeyListAdapter(this)
        listView.adapter = WrapperAdapter(adapter)
        listView.layoutManager = LinearLayoutManager(this)
        listView.setPullRefreshEnabled(true)
        listView.setLoadMoreEnabled(false)
        listView.setRefreshProgressStyle(22)
        listView.setOnRefreshListener(MainRefreshListener(this))
        updateDisconnectView()
        loadKeys()
        val importConfigView = findViewById<View>(R.id.import_config)
        importConfigView.setOnClickListener {
            showImportOptions(this)
        }
        emptyTipsDelegate.value.setOnClickListener {
            addConfigViewDelegate.value.visibility = View.VISIBLE
        }
        // Paired with the unregister in onDestroy, so events stop once the activity is gone. It comes
        // before the refresh, whose update event would otherwise find no listener here.
        EventBus.getDefault().register(this)
        ConfigManager.refreshConfig(false)
        // The container usually has width 0 before layout in onCreate, so the screen width is used
        // instead. Example: 1080 px at density 2.75 gives 392.7, truncated to 392 dp for the
        // adaptive banner.
        if (ConfigManager.isOpenAd()) {
            val adContainer = findViewById<ViewGroup>(R.id.banner_container)
            adContainer.visibility = View.VISIBLE
            val display: Display? = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display!!.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = adContainer.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
            val adView = AdView(this)
            adContainer.addView(adView)
            adView.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adView.adSize = adSize
            val adRequest = AdRequest.Builder().build()
            adView.adListener = AdManagerListener()
            adView.loadAd(adRequest)
        }
        // Shows the reward placement's ad, then hides the tips view whether or not an ad was
        // actually shown.
        goldLackView.setShowAdListener {
            AdInitializer.adArea.registry.showAd(this, AdInitializer.AdPlacement.REWARD.label)
            goldLackView.visibility = View.GONE
        }
        val userTotalView = findViewById<View>(R.id.user_totual)
        // The view is shown only on a first show when isPassed holds. In that case isShow is false
        // and 1 is stored, so it won't appear again. On a first show with isPassed false, 0 is
        // stored and the next launch counts as a first show again.
        userTotalView.visibility = if (isFirstShow() && ConfigManager.isPassed()) View.VISIBLE else View.GONE
        val isShow = isFirstShow() && userTotalView.visibility == View.GONE
        Prefs.putInt(firstShowKey, if (isShow) 0 else 1, false)
        userTotalView.setOnClickListener {
            showHowToUseDialog(this)
        }
    }

    /**
     * Dismisses both dialogs so that no window outlives the activity. The unregister matches the
     * register in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentDialog?.dismiss()
        EventBus.getDefault().unregister(this)
        if (shownDialog?.isShowing == true) {
            shownDialog?.dismiss()
        }
    }

    /**
     * Loops over copies so that removing items doesn't disturb the iteration. Every entry with the
     * same non-negative dbId is removed, and entries with negative ids are never matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyDelete(event: DeleteKey) {
        val deletedKey = event.key
        KeyRepository.cachedKeys.toMutableList().forEach { cachedKey ->
            if (cachedKey.dbId == deletedKey.dbId && cachedKey.dbId >= 0) {
                KeyRepository.cachedKeys.remove(cachedKey)
            }
        }
        adapter.items.toMutableList().forEach { item ->
            if (item.dbId >= 0 && item.dbId == event.key.dbId) {
                adapter.items.remove(item)
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Each matching entry is removed and the new key is put at the front, so an updated key moves
     * to the top of both the cache and the list. Negative dbIds are never matched, so such keys
     * are left in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyUpdate(event: UpdateKey) {
        val updatedKey = event.key
        KeyRepository.cachedKeys.toMutableList().forEach { cachedKey ->
            if (cachedKey.dbId == updatedKey.dbId && cachedKey.dbId >= 0) {
                KeyRepository.cachedKeys.remove(cachedKey)
                KeyRepository.cachedKeys.add(0, updatedKey)
            }
        }
        adapter.items.toMutableList().forEach { item ->
            if (item.dbId >= 0 && item.dbId == event.key.dbId) {
                adapter.items.remove(item)
                adapter.items.add(0, event.key)
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * A language change reloads the list and refreshes config with true, whereas onCreate passes
     * false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLangChanged(event: LangChangeEvent) {
        loadKeys()
        ConfigManager.refreshConfig(true)
    }

    /**
     * The new key is put first in both the cache and the list; updateData receives a fresh copy of
     * the items with the key at index 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewKeyAdd(event: AddNewKey) {
        KeyRepository.cachedKeys.add(0, event.key)
        adapter.updateData(adapter.items.toMutableList().apply { this.add(0,event.key) })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateChanged(event: UpdateEvent) {
        // A forced update dismisses any current dialog and shows a new one on every event. It has
        // no negative action, and its only shown action opens event.url.
        if (event.force) {
            currentDialog?.dismiss()
            currentDialog = DialogFactory.create(
                activity = this,
                title = getString(R.string.update_title),
                content = getString(R.string.update_content),
                positiveResId = R.string.positive,
                negativeResId = R.string.negative,
                positiveAction = {
                    UrlHelper.openUrl(this, event.url)
                },
                negativeAction = null
            )
            currentDialog?.show()
        } else if(!updateDialogShown){
            updateDialogShown = true
            currentDialog = DialogFactory.create(
                activity = this,
                title = getString(R.string.update_title),
                content = getString(R.string.update_content),
                positiveResId = R.string.positive,
                negativeResId = R.string.negative,
                positiveAction = {
                    UrlHelper.openUrl(this, event.url)
                },
                negativeAction = {
                    currentDialog?.dismiss()
                }
            )
            currentDialog?.show()
        }
    }

    companion object {
        /**
         * Stored value 0 (also the default when nothing is stored) means the first show has not
         * been used up; onCreate writes 0 or 1.
         */
        private val firstShowKey by lazy {
            "first_show_totual"
        }

        fun isFirstShow(): Boolean {
            return Prefs.getInt(firstShowKey, 0, false) == 0
        }

        /**
         * The companion helpers pass private members and routines through to callers outside this
         * class.
         */
        fun getAdapter(activity: MainActivity): KeyListAdapter {
            return activity.adapter
        }

        fun getGoldLackViewOf(activity: MainActivity): GoldLackTipsView {
            return activity.goldLackView
        }

        fun getImportBottomOptionalViewOf(activity: MainActivity): BottomOptionalView {
            return activity.importBottomOptionalView
        }

        fun reloadKeysFor(activity: MainActivity) {
            activity.loadKeys()
        }

        fun showGoldLackView(activity: MainActivity) {
            getGoldLackViewOf(activity).visibility = View.VISIBLE
        }

        /**
         * Offers three import choices: copy, URL and manual entry. ImportOptionSelector handles
         * the selection.
         */
        fun showImportOptions(activity: MainActivity) {
            getImportBottomOptionalViewOf(activity).setIntOptions(activity.getString(R.string.import_optional_title), listOf(
                R.string.import_optional_copy, R.string.import_optional_url, R.string.import_optional_hand
            ), ImportOptionSelector(activity))
            getImportBottomOptionalViewOf(activity).visibility = View.VISIBLE
        }

        /**
         * Shows the interstitial only when its placement reports ready; otherwise it does nothing.
         */
        fun showInterstitialAd(activity: MainActivity) {
            if (AdInitializer.adArea.registry.isReady(AdInitializer.AdPlacement.INTERSTITIAL.label)) {
                AdInitializer.adArea.registry.showAd(activity, AdInitializer.AdPlacement.INTERSTITIAL.label)
            }
        }

        /**
         * Both buttons run MainKeyCopyAction, with index 0 for the positive button and index 1 for
         * the negative one. The dialog is saved in shownDialog so that onDestroy can close it.
         */
        fun showHowToUseDialog(activity: MainActivity) {
            val dialog = DialogFactory.create(
                activity = activity,
                title = activity.getString(R.string.how_to_use),
                content = activity.getString(R.string.user_total_dialog_tips),
                positiveResId = R.string.ss,
                negativeResId = R.string.vmess,
                positiveAction = MainKeyCopyAction(0, activity),
                negativeAction = MainKeyCopyAction(1, activity),
            )
            dialog.show()
            activity.shownDialog = dialog
        }
    }
}
