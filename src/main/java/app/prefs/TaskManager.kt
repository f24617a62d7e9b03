/*
 * Stores the coin balance and the daily task counters through Prefs and grants rewards. Balance
 * changes are read-modify-write steps handed to ThreadExecutor.runOnMainThread. Daily counts
 * compare a stored timestamp with the current time via DateUtils.isSameDay and are then capped.
 * The first access to the object runs init, which migrates a balance from the DD_SP preferences
 * file if none is stored. It then loads a rewarded ad whose reward callback adds a random amount
 * and posts a GoldOwnerEvent.
 */
package app.prefs

import android.os.Build
import android.content.Context
import app.prefs.Prefs.getInt
import app.prefs.Prefs.getLong
import app.prefs.Prefs.putInt
import app.util.DateUtils
import com.manager.vp.App
import com.manager.vp.model.GoldOwnerEvent
import com.manager.vp.model.Key
import ads.AdCellInfo
import ad.init.AdInitializer
import ad.listener.RewardListener
import app.ad.model.AdError
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.min
import kotlin.random.Random
import org.greenrobot.eventbus.EventBus

/**
 * 任务与金币奖励管理
 */
object TaskManager {
  // 金币余额的 key：固定字符串的 MD5
  private val goldKeyDelegate = lazy {
    // If MD5 is unavailable, the plain string stays as the key.
    var key = "c_g_d_s"
    try {
      val digest = MessageDigest.getInstance("MD5")
      val bytes = digest.digest("c_g_d_s".toByteArray(Charsets.UTF_8))
      // BigInteger(1, …) treats the digest as positive, and %032x left-pads to 32 hex digits, so a
      // digest starting with byte 0x0a keeps its leading "0a".
      key = String.format("%032x", BigInteger(1, bytes))
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
    }
    key
  }
  private val signTimeKeyDelegate = lazy { "task_sign_time" }
  private val shareTimeKeyDelegate = lazy { "task_share_time" }
  private val shareCountKeyDelegate = lazy { "task_share_count" }
  private val adTimeKeyDelegate = lazy { "task_ad_time_" }
  private val adCountKeyDelegate = lazy { "task_ad_count_" }
  private val rateVersionKeyDelegate = lazy { "task_rate_v_v" }
  private val invitedKeyDelegate = lazy { "task_invited_able" }

  val goldKey: String get() = goldKeyDelegate.value
  val signTimeKey: String get() = signTimeKeyDelegate.value
  val shareTimeKey: String get() = shareTimeKeyDelegate.value
  private val shareCountKey: String get() = shareCountKeyDelegate.value
  val adTimeKey: String get() = adTimeKeyDelegate.value
  private val adCountKey: String get() = adCountKeyDelegate.value
  val rateVersionKey: String get() = rateVersionKeyDelegate.value
  val invitedKey: String get() = invitedKeyDelegate.value

  var signReward: Int = 2
  var shareReward: Int = 3
  var rateReward: Int = 20
  var minReward: Int = 1
  var maxReward: Int = 8
  var inviteReward: Int = 20

  val rewardList: MutableList<Key> = mutableListOf()

  enum class RewardType(val value: Int) {
    SIGN(0), SHARE(1), RATE(2), AD(3), INVITED(4)
  }

  /**
   * A balance that was never written reads as 10.
   */
  val goldCount: Int get() = getInt(goldKey, 10, false)

  class RewardAdder(private val adder: Int) : () -> Unit {
    override fun invoke() {
      // Both the read and the write happen inside the task, so the adder is applied to the balance
      // as it stands when the task runs, not when addReward was called.
      putInt(goldKey, goldCount + adder, false)
    }
  }

  fun addReward(adder: Int) {
    ThreadExecutor.runOnMainThread(RewardAdder(adder))
  }

  val adCount: Int get() = getInt(adCountKey, 0, false)
  fun setAdCount(number: Int) {
    putInt(adCountKey, number, false)
  }
  val adTime: Long get() = getLong(adTimeKey, 0, false)
  fun setShareCount(number: Int) {
    putInt(shareCountKey, number, false)
  }

  /**
   * A key that was never written reads 0, so this is true before any rate reward unless the
   * version code itself is 0.
   */
  val isRateVersionOutdated: Boolean get() = getInt(rateVersionKey, 0, false) != RateHelper.versionCode

  val shareCountToday: Int
    get() {
      // A count saved on an earlier day reports 0, and a stored 7 from today reports 3.
      return if(DateUtils.isSameDay(System.currentTimeMillis(), shareTime)) {
        min(shareCount, 3)
      } else 0
    }
  val adCountToday: Int
    get() {
      // Same-day counts are capped at 5, so a stored 9 reports 5.
      return if(DateUtils.isSameDay(System.currentTimeMillis(), adTime)) {
        min(adCount, 5)
      } else 0
    }
  val signedToday: Int
    get() {
      val today = System.currentTimeMillis()
      val last = getLong(signTimeKey, 0, false)
      // Returns 1 or 0 rather than a Boolean, matching the count style of the other daily getters.
      return if(DateUtils.isSameDay(today, last)) {
        1
      } else 0
    }
  val shareCount: Int get() = getInt(shareCountKey, 0, false)
  val shareTime: Long get() = getLong(shareTimeKey, 0, false)

  fun claimInviteReward(): Int {
    // The balance update is posted, the invited flag is written at once, and then the event is
    // posted, so listeners may see the event before the new balance is stored.
    TaskManager.addReward(inviteReward)
    Prefs.putInt(invitedKey, 1, false)
    EventBus.getDefault().post(GoldOwnerEvent(inviteReward, RewardType.INVITED.value))
    return inviteReward
  }

  init {
    // -1 tells "never written" apart from a real balance; the 10 default from goldCount would hide
    // that case.
    if (getInt(goldKey, -1, false) == -1) {
      try {
        val from = "DD_SP"
        val last = App.context.getSharedPreferences(from, Context.MODE_PRIVATE)
        // Checked again before writing, so an existing balance is never overwritten by the old
        // file's value.
        if (last.contains(goldKey) && getInt(goldKey, -1, false) == -1) {
          // 从旧的 DD_SP 迁移金币数据
          putInt(goldKey, last.getInt(goldKey, 0), false)
        }
        // delete
        if (Build.VERSION.SDK_INT >= 24) {
          App.context.deleteSharedPreferences(from)
        } else {
          last.edit().clear().apply()
        }
      } catch (ignored: Exception) {

      }
    }

    // The ad load starts once, when the object is first initialized, and only onRewardEarned acts.
    AdInitializer.adArea.loadAd(AdInitializer.AdPlacement.REWARD.label, true, object : RewardListener {
      override fun onAdLoaded(metadata: AdCellInfo) {
      }

      override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {
      }

      override fun onRewardEarned(metadata: AdCellInfo, amount: Int) {
        if (ShareVpnSettings.enabled) {
          LogUtils.log(ShareVpnSettings.tag + "_Main", 1
              , LogUtils.formatLogLine { "reward earned: " + amount })
        }
        // The upper bound is exclusive, so with 1 and 8 the reward is 1 to 7. maxReward must
        // exceed minReward, or nextInt throws.
        val reward = Random.nextInt(minReward, maxReward);
        addReward(reward)
        EventBus.getDefault().post(GoldOwnerEvent(reward, RewardType.AD.value))
      }

      override fun onAdClosed(metadata: AdCellInfo) {
      }

      override fun onAdCompleted(metadata: AdCellInfo, skipped: Boolean, error: AdError) {
      }
    })

  }

}
