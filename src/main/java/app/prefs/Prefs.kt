/*
 * Wraps one app-private SharedPreferences file in typed get and put helpers. The file and a single
 * shared editor are opened lazily on first use, and every put goes through that editor with an
 * asynchronous apply. Strings differ from the numeric types: empty text is never written, and
 * empty stored text reads back as the default.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.manager.vp.App

/**
 * SharedPreferences 读写封装
 */
object Prefs {

    /**
     * Being lazy, App.context must already be set when any preference is first read or written.
     */
    private val saveInfoDelegate = lazy { App.context.getSharedPreferences("vp_master", Context.MODE_PRIVATE) }
    /**
     * Created once and reused, so pending edits from all puts share one editor instance.
     */
    private val saveEditorDelegate = lazy { saveInfo.edit() }

    val saveInfo: SharedPreferences get() = saveInfoDelegate.value
    val saveEditor: SharedPreferences.Editor get() = saveEditorDelegate.value

    fun getLong(key: String, defValue: Long, nani: Boolean): Long = saveInfo.getLong(key, defValue)

    fun putLong(key: String, value: Long, nani: Boolean) {
        saveEditor.putLong(key, value).apply()
    }

    fun getInt(key: String, defValue: Int, nani: Boolean): Int = saveInfo.getInt(key, defValue)

    fun putInt(key: String, value: Int, nani: Boolean) {
        saveEditor.putInt(key, value).apply()
    }

    fun getString(key: String, defValue: String, nani: Boolean): String {
        val value = saveInfo.getString(key, defValue)
        // A stored empty string counts as absent, so callers get defValue instead of "".
        return if (value == null || TextUtils.isEmpty(value)) defValue else value
    }

    fun putString(key: String, value: String, nani: Boolean) {
        // Writing an empty value does nothing, so any earlier value for the key stays in place.
        if (!TextUtils.isEmpty(value)) {
            saveEditor.putString(key, value).apply()
        }
    }
}
