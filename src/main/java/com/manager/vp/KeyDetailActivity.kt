/*
 * Shows one SS or VMESS key as cards of labelled rows, lets the user change its fields, and saves
 * or deletes it in the database off the main thread. onCreate reads the optional "key" extra;
 * without one the screen is in new-key mode and renderItems creates a default SS key to edit.
 * Editable rows send taps through ItemClickListener to onItemClick, which opens a bottom option
 * list or showEditDialog; accepted input is written into currentKey and reveals the OK button. OK
 * rebuilds the key's URL, inserts or updates a KConfig row and posts an EventBus event. Integer
 * item ids tie createItem, onItemClick, showEditDialog and KEY_ID_RES together.
 */
package com.manager.vp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.base.core.KeyDeletedAction
import app.base.core.KeySavedAction
import app.vpn.main.KeyTypeSelector
import app.vpn.main.SsMethodSelector
import app.config.KConfig
import app.config.KeyManager
import app.prefs.ConfigManager
import app.prefs.DismissDialogAction
import app.prefs.DialogStringCallback
import app.prefs.KeyParser
import app.prefs.LocaleUtils
import app.prefs.ThreadExecutor
import app.prefs.ToastHelper
import app.ui.ItemClickListener
import app.vpn.main.ui.dialog.DialogFactory

import com.manager.vp.database.SvpDatabase
import com.manager.vp.model.AddNewKey
import com.manager.vp.model.DeleteKey
import com.manager.vp.model.Key
import com.manager.vp.model.UpdateKey
import com.manager.vp.view.BottomOptionalView
import com.manager.vp.view.KeyDetailItemView
import com.manager.vp.view.KeyDetailView
import com.vpn.sharesites.R

import common.util.UrlHelper

import java.util.Locale

import org.greenrobot.eventbus.EventBus

/**
 * The layout-bound views are looked up lazily, so none of the view properties may be read before
 * setContentView has run in onCreate.
 */
class KeyDetailActivity : AppCompatActivity() {
    /**
     * Null only until onCreate runs renderItems, which puts a default SS key here in new-key mode;
     * edit dialogs and selectors change this object in place, and the OK and delete handlers read
     * it on a background thread.
     */
    var currentKey: Key? = null
    /**
     * Set once in onCreate from whether the intent carried a Key; it picks insert or update on OK,
     * hides the tutorial, optional and delete views, and is the default for an item's copyAble
     * flag.
     */
    var isNewKey = false
    /**
     * Made visible by showRightOk after an accepted edit; its click starts the save.
     */
    private val rightOk: View by lazy { findViewById<View>(R.id.right_ok) }
    private val keyDetailView: KeyDetailView by lazy { findViewById<KeyDetailView>(R.id.key_detail_view) }
    /**
     * One shared bottom sheet used both for the key type list and for the encryption method list;
     * onItemClick fills it and makes it visible.
     */
    val bottomOptionView: BottomOptionalView by lazy {
        findViewById<BottomOptionalView>(R.id.key_bottom_option_view)
    }
    /**
     * Label placed first in the encryption method list.
     */
    val selfDefine: String by lazy {
        resources.getString(R.string.key_method_self_define)
    }
    /**
     * Method names from ss_enc_method with selfDefine inserted at index 0, so an array of 5 names
     * gives 6 entries; if the resource lookup throws, the list is empty and the method row falls
     * back to the text dialog.
     */
    private val methodList: MutableList<String> by lazy {
        try {
            resources.getStringArray(R.array.ss_enc_method).toMutableList()
                .apply { add(0, selfDefine) }
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_detail)

        // A missing extra, or one that is not a Key, leaves currentKey null and puts the screen in
        // new-key mode.
        currentKey = (intent.getSerializableExtra("key") as? Key)
        isNewKey = currentKey == null
        // Must come before updateHeaderTitle below, since for a new key this call is what creates
        // the default currentKey.
        renderItems()
        findViewById<View>(R.id.back).setOnClickListener(KeyDetailActivityClickListener(0, this))
        // For a new key currentKey is already the default SS key here, but the tutorial button is
        // hidden anyway; it is only wired when the key exists, ConfigManager.isPassed() holds and
        // the URL is non-empty.
        val user = ConfigManager.getTutorialUrl(currentKey?.type() ?: Key.TYPE.UNKNOW)
        if (!isNewKey && ConfigManager.isPassed() && user.isNotEmpty()) {
            findViewById<View>(R.id.user).setOnClickListener {
                UrlHelper.openUrl(this@KeyDetailActivity, user)
            }
        } else {
            findViewById<View>(R.id.user).visibility = View.GONE
        }
        if (isNewKey) {
            findViewById<View>(R.id.user_optional).visibility = View.GONE
        }
        findViewById<View>(R.id.share).setOnClickListener(KeyDetailActivityClickListener(1, this))
        // Validation, URL rebuilding and database work all run on the background executor; only
        // the success action is posted back to the main thread.
        rightOk.setOnClickListener {
            ThreadExecutor.runInBackground {
                // Nothing happens if no key is set.
                val key = currentKey ?: return@runInBackground
                val saved = if (isNewKey) {
                    // Required fields of a new key
                    val valid = when (key.type()) {
                        // Checks stop at the first missing field and show its tip: VMESS needs
                        // address and port, SS also needs a password, and any other type is
                        // invalid without a tip.
                        Key.TYPE.VMESS -> when {
                            key.vmess?.add.isNullOrEmpty() -> {
                                ToastHelper.showToast(R.string.key_create_miss_address_tips)
                                false
                            }
                            key.vmess?.port.isNullOrEmpty() -> {
                                ToastHelper.showToast(R.string.key_create_miss_port_tips)
                                false
                            }
                            else -> true
                        }
                        Key.TYPE.SS -> when {
                            key.ss?.add.isNullOrEmpty() -> {
                                ToastHelper.showToast(R.string.key_create_miss_address_tips)
                                false
                            }
                            key.ss?.port.isNullOrEmpty() -> {
                                ToastHelper.showToast(R.string.key_create_miss_port_tips)
                                false
                            }
                            key.ss?.password.isNullOrEmpty() -> {
                                ToastHelper.showToast(R.string.key_create_miss_pwd_tips)
                                false
                            }
                            else -> true
                        }
                        else -> false
                    }
                    // An invalid new key returns before the generic save-failed toast, so the user
                    // sees only the field tip.
                    if (!valid) return@runInBackground
                    // Each return@run false ends this block as a failed save, which leads to the
                    // save-failed toast.
                    run {
                        when (key.type()) {
                            // The stored source is the key's URL, so it is rebuilt from the edited
                            // fields first: VMESS through toVmessLink, SS through
                            // KeyParser.rebuildUrl, whose false result aborts the save.
                            Key.TYPE.VMESS -> key.vmess?.let { key.url = KeyManager.toVmessLink(it) }
                            Key.TYPE.SS -> if (!KeyParser.rebuildUrl(key)) return@run false
                            else -> {}
                        }
                        // An empty URL after rebuilding leaves nothing to store, so the save
                        // fails.
                        if (key.url.isNullOrEmpty()) return@run false
                        // No id is set, so the insert gives the row its id, which is written back
                        // to key.dbId for later updates and deletes.
                        val entity = KConfig().apply {
                            name = key.name
                            source = key.url
                            type = key.type
                            remark = key.remark
                        }
                        try {
                            key.dbId = SvpDatabase.keyDao().insert(entity)
                            // A negative id counts as failure; on success the key joins
                            // KeyManager.keys and AddNewKey is posted, while an exception from the
                            // insert ends as not saved.
                            if (key.dbId >= 0L) {
                                KeyManager.keys.add(key)
                                EventBus.getDefault().post(AddNewKey(key))
                                return@run true
                            }
                        } catch (e: Exception) {
                            // insert failed, reported as not saved
                        }
                        false
                    }
                } else {
                    run {
                        // An existing key without a database id cannot be updated.
                        if (key.dbId < 0L) return@run false
                        when (key.type()) {
                            Key.TYPE.VMESS -> try {
                                val vmess = key.vmess ?: return@run false
                                // The rebuilt URL becomes key.url as well as the stored entity's
                                // source, so the posted key carries the edit.
                                val vmessUrl = KeyManager.toVmessLink(vmess)
                                // An empty link would store an empty source, so the save fails
                                // instead.
                                if (vmessUrl.isEmpty()) return@run false
                                key.url = vmessUrl
                                // Setting id to key.dbId makes this an update of the existing row
                                // rather than a new one.
                                val entity = KConfig().apply {
                                    id = key.dbId
                                    name = key.name
                                    remark = key.remark
                                    type = key.type
                                    source = vmessUrl
                                }
                                // Success here is decided by whether update throws; afterwards
                                // UpdateKey is posted with the edited key.
                                SvpDatabase.keyDao().update(entity)
                                EventBus.getDefault().post(UpdateKey(key))
                                true
                            } catch (e: Exception) {
                                false
                            }
                            // Same steps as VMESS, except that rebuildUrl must succeed and the
                            // rebuilt key.url must be non-empty before the row is updated.
                            Key.TYPE.SS -> try {
                                if (!KeyParser.rebuildUrl(key)) return@run false
                                if (key.url.isNullOrEmpty()) return@run false
                                val entity = KConfig().apply {
                                    id = key.dbId
                                    name = key.name
                                    remark = key.remark
                                    type = key.type
                                    source = key.url
                                }
                                SvpDatabase.keyDao().update(entity)
                                EventBus.getDefault().post(UpdateKey(key))
                                true
                            } catch (e: Exception) {
                                false
                            }
                            else -> false
                        }
                    }
                }
                // KeySavedAction runs on the main thread; every failed branch ends with the same
                // save-failed toast.
                if (saved) {
                    ThreadExecutor.runOnMainThread(KeySavedAction(this@KeyDetailActivity))
                } else {
                    ToastHelper.showToast(R.string.key_save_failed)
                }
            }
        }
        // Reads the key type, so it relies on renderItems having run.
        updateHeaderTitle()
        findViewById<View>(R.id.delete_item).apply {
            // Delete is offered only for existing keys whose isLocal is true; a null isLocal
            // counts as not local.
            visibility = if (isNewKey || currentKey?.isLocal != true) {
                View.GONE
            } else {
                View.VISIBLE
            }
            setOnClickListener {
                ThreadExecutor.runInBackground {
                    val key = currentKey ?: return@runInBackground
                    var deleted = false
                    try {
                        // A deleteById result of zero or more counts as success, and only then is
                        // DeleteKey posted; an exception or a negative result leaves deleted
                        // false, and the screen stays open with no message.
                        val result = SvpDatabase.keyDao().deleteById(key.dbId) >= 0
                        if (result) {
                            EventBus.getDefault().post(DeleteKey(key))
                        }
                        deleted = result
                    } catch (e: Exception) {
                        // delete failed, nothing to report
                    }
                    if (deleted) {
                        ThreadExecutor.runOnMainThread(KeyDeletedAction(this@KeyDetailActivity))
                    }
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Builds the row groups for currentKey and replaces every view in the root container, so it
     * can run again on the same screen.
     */
    fun renderItems() {
        val keyDetailItemList = mutableListOf<KeyDetailView.KeyGroup>()
        val empty = this.getString(R.string.empty_tips)
        // Without a key the rows count as local; local decides editability, and non-local keys get
        // a read-only location row and lose their empty rows.
        val local = currentKey?.isLocal ?: true
        // Location shows the country name in a Chinese locale, otherwise the upper-cased country
        // code, or an empty string when either is missing.
        val areaEnOrCN = if (LocaleUtils.isChinese()) {
            currentKey?.isp?.country.orEmpty()
        } else {
            currentKey?.isp?.countryCode?.uppercase(Locale.getDefault()).orEmpty()
        }

        // A group is only shown when at least one of its items is shown
        fun addGroup(items: List<KeyDetailView.KeyItem?>) {
            // Nulls here are rows that createItem dropped or a skipped location row.
            val group = items.filterNotNull().toMutableList()
            if (group.isNotEmpty()) {
                keyDetailItemList.add(KeyDetailView.KeyGroup(group))
            }
        }

        // A new key always gets a type row first, id 0, which is editable and therefore never
        // dropped; copyAble defaults to false here because isNewKey is true.
        if (isNewKey) {
            if (currentKey == null) {
                // Both the SS and VMESS objects are created, so field writes through ?. for either
                // set reach an object.
                val ssKeyDefault = Key().apply {
                    type = Key.TYPE.SS.mark
                    isLocal = true
                    ss = Key.SS().apply { method = "aes-256-ctr" }
                    vmess = Key.VMESS()
                    isp = Key.Isp()
                }
                currentKey = ssKeyDefault
            }
            keyDetailItemList.add(
                KeyDetailView.KeyGroup(
                    listOf(
                        createItem(
                            0,
                            R.string.key_model_select_tips,
                            currentKey?.type()?.mark,
                            "",
                            true,
                            false
                        )
                    ).filterNotNull().toMutableList()
                )
            )
        }
        // Each type gives groups of ids: 1 location and 2 remark, 3 address and 4 port, then SS 12
        // to 15 or VMESS 5 to 11; addGroup drops a group whose rows were all dropped.
        when (currentKey?.type()) {
            Key.TYPE.SS -> {
                val ss = currentKey?.ss
                // The location row exists only for non-local keys, where it is not editable, so an
                // empty area string drops it as well.
                addGroup(
                    listOf(
                        if (!local) createItem(
                            1,
                            R.string.key_location,
                            areaEnOrCN,
                            empty,
                            local
                        ) else null,
                        createItem(2, R.string.key_remark, currentKey?.remark, empty, local)
                    )
                )
                addGroup(
                    listOf(
                        createItem(3, R.string.key_address, ss?.add, empty, local),
                        createItem(4, R.string.key_port, ss?.port, empty, local)
                    )
                )
                addGroup(
                    listOf(
                        createItem(
                            12,
                            R.string.key_enc_method,
                            ss?.method,
                            empty,
                            local
                        ),
                        createItem(
                            13,
                            R.string.key_enc_password,
                            ss?.password,
                            empty,
                            local
                        )
                    )
                )
                addGroup(
                    listOf(
                        createItem(
                            14,
                            R.string.key_ss_plugin,
                            ss?.plugin,
                            empty,
                            local
                        ),
                        createItem(
                            15,
                            R.string.key_ss_plugin_conf,
                            ss?.conf,
                            empty,
                            local
                        )
                    )
                )
            }

            Key.TYPE.VMESS -> {
                val vmess = currentKey?.vmess
                addGroup(
                    listOf(
                        if (!local) createItem(
                            1,
                            R.string.key_location,
                            areaEnOrCN,
                            empty,
                            local
                        ) else null,
                        createItem(2, R.string.key_remark, currentKey?.remark, empty, local)
                    )
                )
                addGroup(
                    listOf(
                        createItem(3, R.string.key_address, vmess?.add, empty, local),
                        createItem(4, R.string.key_port, vmess?.port, empty, local)
                    )
                )
                // Rows appear in list order, so tls (id 11) shows before path (id 10); the
                // handlers work by id, not by position.
                addGroup(
                    listOf(
                        createItem(5, R.string.key_user_id, vmess?.id, empty, local),
                        createItem(6, R.string.key_alter_id, vmess?.aid, empty, local),
                        createItem(7, R.string.key_vmess_net, vmess?.net, empty, local),
                        createItem(8, R.string.key_vmess_type, vmess?.type, empty, local),
                        createItem(9, R.string.key_vmess_host, vmess?.host, empty, local),
                        createItem(11, R.string.key_vmess_tls, vmess?.tls, empty, local),
                        createItem(10, R.string.key_vmess_path, vmess?.path, empty, local)
                    )
                )
            }
            else -> {}
        }

        // Handed to every ItemClickListener so that taps end up in onItemClick.
        val itemClick: (KeyDetailItemView, KeyDetailView.KeyItem) -> Unit = { v, k ->
            onItemClick(v, k)
        }
        keyDetailView.activity = this
        val root = keyDetailView.findViewById<LinearLayout>(R.id.key_detail_root_container)
        if (root.childCount > 0) {
            root.removeAllViews()
        }
        val padLeft = resources.getDimensionPixelSize(R.dimen.key_detail_item_pad_left)
        val padTop = resources.getDimensionPixelSize(R.dimen.key_detail_item_pad_top)
        val padRight = resources.getDimensionPixelSize(R.dimen.key_detail_item_pad_right)
        val padBottom = resources.getDimensionPixelSize(R.dimen.key_detail_item_pad_bottom)
        val interval = resources.getDimensionPixelSize(R.dimen.key_detail_item_interval)
        for (group in keyDetailItemList) {
            val items = group.keyItems
            // Groups without items produce no card.
            if (items.isNullOrEmpty()) continue
            val container = LinearLayout(root.context).apply {
                setBackgroundResource(R.drawable.key_detail_item_bg)
                orientation = LinearLayout.VERTICAL
                setPadding(padLeft, padTop, padRight, padBottom)
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Only cards after the first get the top gap, so the list starts without one.
            if (root.childCount > 0) {
                params.topMargin = interval
            }
            root.addView(container, params)
            for (item in items) {
                val itemView = KeyDetailItemView(container.context)
                // An empty value shows empty_tips in place of the value.
                itemView.setDetails(
                    getString(item.title),
                    if (item.content.isNullOrEmpty()) item.defaultContent else item.content
                )
                // The copy icon follows copyAble, which by default is shown for existing keys and
                // hidden for new ones.
                itemView.findViewById<View>(R.id.copy).visibility =
                    if (item.copyAble) View.VISIBLE else View.GONE
                // Rows that are not editable get no click listener at all; the listener also
                // receives the padding and interval values and the callback.
                if (item.editable) {
                    itemView.setOnClickListener(
                        ItemClickListener(
                            itemView,
                            item,
                            container,
                            root,
                            padLeft,
                            padTop,
                            padRight,
                            padBottom,
                            interval,
                            this,
                            itemClick
                        )
                    )
                }
                container.addView(
                    itemView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
    }

    // Item 0 picks the key type, item 12 the encryption method; the rest are edited by text
    fun onItemClick(view: KeyDetailItemView, item: KeyDetailView.KeyItem) {
        // Type choices are SS then VMESS, handled by KeyTypeSelector.
        if (item.id == 0) {
            bottomOptionView.setIntOptions(
                getString(R.string.key_select_option_title),
                listOf(R.string.ss, R.string.vmess),
                KeyTypeSelector(this)
            )
            bottomOptionView.visibility = View.VISIBLE
            return
        }
        // When methodList is empty, the method row falls through to a plain text dialog.
        if (item.id == 12 && methodList.isNotEmpty()) {
            bottomOptionView.setStringOptions(
                getString(R.string.key_select_method_option_title),
                methodList,
                SsMethodSelector(this, view, item)
            )
            bottomOptionView.visibility = View.VISIBLE
            return
        }
        showEditDialog(view, item)
    }

    fun showEditDialog(view: KeyDetailItemView, item: KeyDetailView.KeyItem) {
        // Nothing opens for an id without a title in KEY_ID_RES, which includes the type row's id
        // 0.
        val titleRes = KEY_ID_RES.get(item.id, -1)
        if (titleRes < 0) {
            return
        }
        val titleContent = getString(titleRes)
        val hint = String.format(getString(R.string.key_item_input_hint), titleContent)
        // Writes the input into the field chosen by item.id; a null result rejects it and leaves
        // the row text and the OK button as they were.
        val onInput: (String) -> Unit = { input ->
            val result: String? = when (item.id) {
                2 -> {
                    currentKey?.remark = input
                    input
                }
                // Address and port go into whichever sub-object matches the current type; with no
                // type the input is rejected.
                3 -> when (currentKey?.type()) {
                    Key.TYPE.VMESS -> {
                        currentKey?.vmess?.add = input
                        input
                    }
                    Key.TYPE.SS -> {
                        currentKey?.ss?.add = input
                        input
                    }
                    else -> null
                }
                // Only a port from 1 to 65535 passes; for example "-1", "70000" and "80a" fail. The
                // stored port stays the entered string.
                4 -> try {
                    // A non-number throws NumberFormatException and a number out of range throws
                    // from require; both land in the catch and show the port tip.
                    require(input.toInt() in 1..65535)
                    when (currentKey?.type()) {
                        Key.TYPE.VMESS -> {
                            currentKey?.vmess?.port = input
                            input
                        }
                        Key.TYPE.SS -> {
                            currentKey?.ss?.port = input
                            input
                        }
                        else -> null
                    }
                } catch (e: Exception) {
                    ToastHelper.showToast(R.string.please_input_correct_port)
                    null
                }
                // Ids 5 to 11 write VMESS fields and 12 to 15 SS fields without looking at the
                // type; if that sub-object is null the write is skipped by ?. but the input is
                // still accepted and shown.
                5 -> {
                    currentKey?.vmess?.id = input
                    input
                }
                6 -> {
                    currentKey?.vmess?.aid = input
                    input
                }
                7 -> {
                    currentKey?.vmess?.net = input
                    input
                }
                8 -> {
                    currentKey?.vmess?.type = input
                    input
                }
                9 -> {
                    currentKey?.vmess?.host = input
                    input
                }
                10 -> {
                    currentKey?.vmess?.path = input
                    input
                }
                11 -> {
                    currentKey?.vmess?.tls = input
                    input
                }
                12 -> {
                    currentKey?.ss?.method = input
                    input
                }
                13 -> {
                    currentKey?.ss?.password = input
                    input
                }
                14 -> {
                    currentKey?.ss?.plugin = input
                    input
                }
                15 -> {
                    currentKey?.ss?.conf = input
                    input
                }
                else -> input
            }
            if (result != null) {
                // An accepted edit shows the input as typed, for example port "8080", and reveals
                // OK so the change can be saved.
                view.setDetails(null, input)
                showRightOk()
            }
        }
        // The dialog is prefilled with item.content, the value captured when the row was rendered,
        // and the hint puts the field title into key_item_input_hint.
        DialogFactory.create(
            this,
            titleContent,
            item.content,
            hint,
            R.string.positive,
            R.string.negative,
            DialogStringCallback(onInput),
            DismissDialogAction
        ).show()
    }

    fun updateHeaderTitle() {
        // Shows the upper-cased type mark of currentKey, or an empty string when there is no key
        // or no type.
        findViewById<TextView>(R.id.header_title).text =
            currentKey?.type()?.mark?.uppercase(Locale.getDefault()) ?: ""
    }

    fun showRightOk() {
        rightOk.visibility = View.VISIBLE
    }


    /**
     * Returns null for a read-only row with no content: a non-local key with a null port loses its
     * port row, while a local key keeps it and shows empty_tips. Null content becomes "", and the
     * copyAble default reads isNewKey at call time.
     */
    fun createItem(
        id: Int,
        titleRes: Int,
        content: String?,
        defaultContent: String,
        editable: Boolean,
        copyAble: Boolean = !isNewKey
    ): KeyDetailView.KeyItem? {
        if (!editable && content.isNullOrEmpty()) return null
        return KeyDetailView.KeyItem(
            id,
            titleRes,
            content ?: "",
            defaultContent,
            editable,
            copyAble
        )
    }



    companion object {
        /**
         * Built once on first use and shared by all instances; it maps ids 1 to 15 to title
         * strings.
         */
        private val KEY_ID_RES by lazy { KeyIdResourceProvider.create() }

        /**
         * Passes the key only when it is non-null, so start(activity, null) opens the screen in
         * new-key mode.
         */
        fun start(activity: Activity, key: Key?) {
            val intent = Intent().apply {
                setClass(activity, KeyDetailActivity::class.java)
                if (key != null) {
                    putExtra("key", key)
                }
            }
            activity.startActivity(intent)
        }
    }
}
