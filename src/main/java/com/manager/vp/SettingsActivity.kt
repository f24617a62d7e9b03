/*
 * Builds the settings screen, showing or hiding each entry from ConfigManager flags and handing
 * clicks to listener objects chosen by an integer code. The gold count label is filled from
 * TaskManager in onCreate and refreshed whenever a GoldOwnerEvent arrives over EventBus.
 * Registration with EventBus happens at the end of onCreate and is undone in onDestroy, which also
 * closes any dialog still held in dialog or currentDialog. showUsageDialog stores the dialog it
 * opens in currentDialog so that it can be closed there.
 */
package com.manager.vp

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vpn.main.UpdateCheckClickListener
import app.prefs.ConfigManager
import app.prefs.TaskManager
import app.vpn.main.ui.dialog.AlertDialogWrapper
import app.vpn.main.ui.dialog.DialogFactory
import com.manager.vp.model.GoldOwnerEvent
import com.vpn.sharesites.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.SettingsClickListener
import unnamed.SettingsKeyCopyAction

class SettingsActivity : AppCompatActivity() {

    /**
     * Dismissed in onDestroy when it is non-null.
     */
    var dialog: Dialog? = null
    var currentDialog: AlertDialogWrapper? = null

    companion object {

        /**
         * Opens a two-button dialog whose buttons run SettingsKeyCopyAction with index 0 and 1,
         * and keeps it in currentDialog so that onDestroy can close it if it is still open.
         */
        fun showUsageDialog(activity: SettingsActivity) {
            val dialog = DialogFactory.create(
                activity, activity.getString(R.string.how_to_use),
                activity.getString(R.string.user_total_dialog_tips),
                R.string.ss, R.string.vmess, SettingsKeyCopyAction(0, activity), SettingsKeyCopyAction(1, activity)
            )
            dialog.show()
            activity.currentDialog = dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val back = findViewById<View>(R.id.back)
        back.setOnClickListener(SettingsClickListener(4, this))

        val gold = findViewById<View>(R.id.gold)
        gold.setOnClickListener(SettingsClickListener(0, this))

        // The gold entry is shown only when both isOpenAd() and isPassed() return true; any other
        // combination sets it to GONE.
        if (ConfigManager.isOpenAd()
            && ConfigManager.isPassed()
        ) {
            gold.visibility = View.VISIBLE
        } else {
            gold.visibility = View.GONE
        }

        val goldNum = findViewById<TextView>(R.id.gold_num)
        goldNum.text = "${TaskManager.goldCount}"

        val contactUs = findViewById<View>(R.id.contact_us)
        contactUs.setOnClickListener(SettingsClickListener(5, this))

        val rateUs = findViewById<View>(R.id.rate_us)
        rateUs.setOnClickListener(SettingsClickListener(6, this))

        val shareApp = findViewById<View>(R.id.share_app)
        // With an empty share note the entry is GONE; the listener is still attached, but a GONE
        // view receives no clicks.
        if (ConfigManager.getShareNote().isEmpty()) {
            shareApp.visibility = View.GONE
        }
        shareApp.setOnClickListener(SettingsClickListener(1, this))

        val checkUpdate = findViewById<View>(R.id.check_update)
        checkUpdate.setOnClickListener(UpdateCheckClickListener(this))

        val checkDownload = findViewById<View>(R.id.download_app)
        // This entry is only ever made visible here; when the condition fails, its visibility
        // stays as the layout defines it.
        if (ConfigManager.getDownloadUrl().isNotEmpty() &&
            ConfigManager.isPassed()
        ) {
            checkDownload.visibility = View.VISIBLE
        }
        checkDownload.setOnClickListener(SettingsClickListener(2, this))

        val totalUser = findViewById<View>(R.id.totual_user)
        totalUser.visibility = if (ConfigManager.isPassed()) View.VISIBLE else View.GONE
        totalUser.setOnClickListener(SettingsClickListener(3, this))

        // Registered after every view is set up, so onGoldUpdate can always find the gold label.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        dialog?.dismiss()
        EventBus.getDefault().unregister(this)

        // Dismisses only a dialog that is still showing.
        if (currentDialog?.isShowing == true)
            currentDialog?.dismiss()
    }

    /**
     * Runs on the main thread because it writes to a view; the count is read from TaskManager, not
     * from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoldUpdate(event: GoldOwnerEvent) {
        val goldNum = findViewById<TextView>(R.id.gold_num)
        goldNum.text = "${TaskManager.goldCount}"
    }

}
