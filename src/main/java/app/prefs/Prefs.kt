package app.prefs

import android.content.SharedPreferences
import android.text.TextUtils
import com.manager.vp.App

/**
 * SharedPreferences 读写封装
 */
object Prefs {

    /**
     * Mode 0 is MODE_PRIVATE. Being lazy, App.context must already be set when any preference is
     * first read or written.
     */
    private val saveInfoDelegate = lazy { App.context!!.getSharedPreferences("vp_master", 0) }
    /**
     * One Editor is shared by every put, and each put applies it asynchronously.
     */
    private val saveEditorDelegate = lazy { saveInfo.edit() }

    val saveInfo: SharedPreferences get() = saveInfoDelegate.value
    val saveEditor: SharedPreferences.Editor get() = saveEditorDelegate.value

    fun getLong2(key: String, defValue: Long, nani: Boolean): Long = saveInfo.getLong(key, defValue)

    fun putLong2(key: String, value: Long, nani: Boolean) {
        saveEditor.putLong(key, value).apply()
    }

    fun getInt2(key: String, defValue: Int, nani: Boolean): Int = saveInfo.getInt(key, defValue)

    fun putInt2(key: String, value: Int, nani: Boolean) {
        saveEditor.putInt(key, value).apply()
    }

    fun getString2(key: String, defValue: String, nani: Boolean): String {
        val kq = saveInfo.getString(key, defValue)
        // An empty stored string is treated as missing, so callers get defValue.
        return if (kq == null || TextUtils.isEmpty(kq)) defValue else kq
    }

    fun putString2(key: String, value: String, nani: Boolean) {
        // Empty values are never written, so a key can't be set to "" through this method.
        if (!TextUtils.isEmpty(value)) {
            saveEditor.putString(key, value).apply()
        }
    }
}
