/*
 * Shows the user's gold balance and a list of daily reward tasks (sign, share, rate, watch ad,
 * invite), each with a progress line and a button that is enabled only while its limit is not
 * reached. Task state lives in TaskManager and Prefs, and updateTaskStates reads it afresh every
 * time it runs. Every GoldOwnerEvent received over EventBus redraws the balance and the tasks. A
 * matching ShareEvent adds the share reward, updates the day's share count and posts a
 * GoldOwnerEvent that loops back into onGoldUpdate. Ad, share and rate rewards wait until onResume
 * to show a toast, while sign and invite rewards toast at once.
 */
package com.manager.vp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ad.a.AdBanner
import com.manager.vp.model.GoldOwnerEvent
import com.manager.vp.model.ShareEvent
import com.vpn.sharesites.R

import app.prefs.ConfigManager
import app.prefs.TaskManager
import app.prefs.Prefs
import app.prefs.ThreadExecutor
import app.prefs.ToastTextAction

import app.vpn.main.SignClickListener

import app.util.DateUtils
import common.util.ContextUtils
import unnamed.AboutGoldClickListener

import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AboutGoldActivity : AppCompatActivity() {

    /**
     * Source holds a TaskManager.RewardType value and amount holds the gold granted, kept so the
     * toast can wait until the activity is visible again.
     */
    data class ResumeAdTips(val source: Int, val amount: Int)

    /**
     * Holds at most one pending tip, so a second reward arriving before onResume replaces the
     * first one.
     */
    private var pendingResumeTips: ResumeAdTips? = null
    /**
     * Holds the elapsedRealtime of the last accepted click and is read and written only by
     * isClickAllowed.
     */
    private var lastClickTime: Long = 0
    /**
     * Only a ShareEvent whose source equals this value counts toward the share task.
     */
    val shareEventSource = 100
    /**
     * These lazy views look themselves up on first access, so they must not be touched before
     * setContentView in onCreate.
     */
    private val signContent by lazy {
        findViewById<TextView>(R.id.task_sign_content)
    }

    private val signContentDesc by lazy {
        findViewById<TextView>(R.id.task_sign_content_desc)
    }

    private val signFinish by lazy {
        findViewById<View>(R.id.task_sign_finish)
    }

    private val shareContent by lazy {
        findViewById<TextView>(R.id.task_share_content)
    }

    private val shareContentDesc by lazy {
        findViewById<TextView>(R.id.task_share_content_desc)
    }

    private val shareFinish by lazy {
        findViewById<View>(R.id.task_share_finish)
    }

    private val rateContainer by lazy {
        findViewById<View>(R.id.task_rate_container)
    }

    private val rateBottomLine by lazy {
        findViewById<View>(R.id.rate_bottom_line)
    }

    private val rateContent by lazy {
        findViewById<TextView>(R.id.task_rate_content)
    }

    private val rateFinish by lazy {
        findViewById<View>(R.id.task_rate_finish)
    }

    private val adFinish by lazy {
        findViewById<View>(R.id.task_ad_finish)
    }

    private val adContainerDesc by lazy {
        findViewById<TextView>(R.id.task_ad_content_desc)
    }

    private val taskInviteContainer by lazy {
        findViewById<View>(R.id.task_invited_container)
    }

    private val inviteContent by lazy {
        findViewById<TextView>(R.id.invite_content)
    }

    private val taskInviteInvitedFinish by lazy {
        findViewById<View>(R.id.task_invited_finish)
    }

    private val taskInviteDesc by lazy {
        findViewById<TextView>(R.id.invite_content_desc)
    }

    private val taskInviteBottomLine by lazy {
        findViewById<View>(R.id.invite_bottom_line)
    }

    private fun updateCurrentGold() {
        // Reads TaskManager.goldCount at call time, so it must run again after every balance
        // change.
        findViewById<TextView>(R.id.current_gold).text = String.format(getString(R.string.gold_remind_tips, TaskManager.goldCount))
    }

    private fun updateTaskStates() {
        // Daily limits: sign 1, share 3, watch ad 5
        signFinish.isEnabled = TaskManager.signedToday < 1
        shareFinish.isEnabled = TaskManager.shareCountToday < 3
        // The rate button is enabled only while the rated version is outdated, matching the row's
        // visibility below.
        rateFinish.isEnabled = TaskManager.isRateVersionOutdated
        adFinish.isEnabled =
                TaskManager.adCountToday < 5
        signContent.text =
            ContextUtils.getFormattedString(this, R.string.gold_reward_task_sign, TaskManager.signReward)
        // The description shows done against limit, for example signedToday 0 against a limit of
        // 1.
        signContentDesc.text = ContextUtils.getFormattedString(
            this,
            R.string.gold_reward_task_sign_desc,
            TaskManager.signedToday,
            1
        )

        shareContent.text =
            ContextUtils.getFormattedString(this, R.string.gold_reward_task_share, TaskManager.shareReward)
        shareContentDesc.text = ContextUtils.getFormattedString(
            this,
            R.string.gold_reward_task_share_desc,
            TaskManager.shareCountToday,
            3
        )

        rateContent.text =
            ContextUtils.getFormattedString(this, R.string.gold_reward_task_rate_us, TaskManager.rateReward)
        inviteContent.text =
            ContextUtils.getFormattedString(this, R.string.gold_reward_task_invited, TaskManager.inviteReward)
        // The invite progress is fixed at 0 of 1, since the row is hidden once an invite is
        // stored.
        taskInviteDesc.text = ContextUtils.getFormattedString(
            this,
            R.string.gold_reward_task_invited_desc,
            0,
            1
        )
        adContainerDesc.text = ContextUtils.getFormattedString(
            this,
            R.string.gold_reward_task_watch_ad_desc,
            TaskManager.adCountToday,
            5
        )

        // A stored invitedKey of 0, or no value, which defaults to 0, keeps the invite row and its
        // divider visible; any other value hides both.
        val canInvite = Prefs.getInt(TaskManager.invitedKey, 0, false) == 0
        taskInviteContainer.visibility = if (canInvite) View.VISIBLE else View.GONE
        taskInviteBottomLine.visibility = if (canInvite) View.VISIBLE else View.GONE

        val isRateOutDate = TaskManager.isRateVersionOutdated
        rateContainer.visibility =
            if (isRateOutDate) {
                View.VISIBLE
            } else {
                View.GONE
            }
        rateBottomLine.visibility =
            if (isRateOutDate) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gold_desc)
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        updateCurrentGold()
        // The share, rate, ad and invite rows each get an AboutGoldClickListener with their own
        // code (0 to 3) and this activity, while sign uses a shared instance.
        signFinish.setOnClickListener(SignClickListener.INSTANCE)
        shareFinish.setOnClickListener(AboutGoldClickListener(0, this))
        rateFinish.setOnClickListener(AboutGoldClickListener(1, this))
        adFinish.setOnClickListener(AboutGoldClickListener(2, this))
        taskInviteInvitedFinish.setOnClickListener(AboutGoldClickListener(3, this))

        // Draws the current state before registering, so the views are filled before any event
        // arrives.
        updateTaskStates()

        EventBus.getDefault().register(this)

        // The banner is loaded and shown only when ConfigManager enables ads; otherwise the
        // layout's default visibility stays.
        if (ConfigManager.isOpenAd()) {
            findViewById<AdBanner>(R.id.adbanner).startLoading(this)
            findViewById<AdBanner>(R.id.adbanner).setVisibility(View.VISIBLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from delivering events to, or keeping, a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN mode delivers on the main thread, so the view updates below may run directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoldUpdate(event: GoldOwnerEvent) {
        // The redraw happens for any amount, but a toast follows only when the amount is positive.
        updateCurrentGold()
        updateTaskStates()
        if (event.amount > 0) {
            val msg = ContextUtils.getFormattedString(
                this,
                R.string.gold_owner_tips,
                event.amount
            )
            when (event.source) {
                TaskManager.RewardType.SIGN.value,
                TaskManager.RewardType.INVITED.value -> {
                    // Sign and invite rewards toast straight away instead of waiting for onResume.
                    ThreadExecutor.runOnMainThread(ToastTextAction(App.context, msg))
                }

                TaskManager.RewardType.AD.value,
                TaskManager.RewardType.SHARE.value,
                TaskManager.RewardType.RATE.value -> {
                    // Shown once the activity is resumed again
                    pendingResumeTips = ResumeAdTips(event.source, event.amount)
                    if (event.source == TaskManager.RewardType.AD.value) {
                        val now = System.currentTimeMillis()
                        // When now and the stored ad time fall on the same day, the count goes up by one,
                        // capped at 5. For example, 5 stays 5. Otherwise the count restarts at 1
                        // and the ad time becomes now.
                        if (DateUtils.isSameDay(now, TaskManager.adTime)) {
                            TaskManager.setAdCount(
                                min(TaskManager.adCount + 1, 5)
                            )
                        } else {
                            TaskManager.setAdCount(1)
                            Prefs.putLong(TaskManager.adTimeKey, now, false)
                        }
                        // Redraws again because the ad count changed after the redraw at the top
                        // of this method.
                        updateTaskStates()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reading and then clearing the field shows each pending tip only once, on the first
        // resume after the reward.
        val tips = pendingResumeTips
        pendingResumeTips = null
        if (tips != null) {
            val msg = ContextUtils.getFormattedString(this, R.string.gold_owner_tips, tips.amount)
            ThreadExecutor.runOnMainThread(ToastTextAction(App.context, msg))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShareEvent(event: ShareEvent) {
        // Traced: on the same day as shareTime, a count of 2 becomes 3 and a count of 3 stays 3,
        // but the reward is still added each time. On a new day, the count resets to 1 and
        // shareTime becomes now.
        if (event.source == shareEventSource) {
            TaskManager.addReward(TaskManager.shareReward)
            val now = System.currentTimeMillis()
            if (DateUtils.isSameDay(now, TaskManager.shareTime)) {
                TaskManager.setShareCount(
                    min(TaskManager.shareCount + 1, 3)
                )
            } else {
                TaskManager.setShareCount(1)
                Prefs.putLong(TaskManager.shareTimeKey, now, false)
            }

            // Posting a SHARE GoldOwnerEvent makes onGoldUpdate redraw the tasks and queue the
            // resume toast.
            EventBus.getDefault().post(GoldOwnerEvent(TaskManager.shareReward, TaskManager.RewardType.SHARE.value))
        }
    }

    companion object Launcher {
        /**
         * Launches this screen with an explicit intent that carries no extras.
         */
        fun start(activity: Activity) {
            val intent = Intent()
            intent.setClass(activity, AboutGoldActivity::class.java)
            activity.startActivity(intent)
        }

        // Allows at most one click per second
        fun isClickAllowed(context: AboutGoldActivity): Boolean {
            val now = SystemClock.elapsedRealtime()
            val lastClick: Long = context.lastClickTime
            // Traced: with the last click at 5000 and now at 5800, the gap of 800 is rejected and
            // lastClickTime stays 5000. At 6100 the click is allowed and stored, so rejected
            // clicks never extend the wait.
            val isAllowed = Math.abs(now - lastClick) > 1000
            if (isAllowed) {
                // Reads the clock again instead of reusing now, so the stored time can be a little
                // later than the one just compared.
                context.lastClickTime = SystemClock.elapsedRealtime()
            }
            return isAllowed
        }
    }
}
