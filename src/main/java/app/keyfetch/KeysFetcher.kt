/*
 * Requests /getKey and delivers a combined key list with a message string. The keys passed to
 * invoke come first, followed by the server's keys. Any other outcome falls back to
 * KeyRepository.fetchKeysSafely, which ignores those keys and merges fetchKeys results with the
 * last saved list.
 */
package app.keyfetch

import app.prefs.LogUtils
import app.prefs.Prefs
import app.prefs.ShareVpnSettings
import com.manager.vp.model.Key
import com.manager.vp.model.KeyList
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class KeysFetcher(private val callback: (MutableList<Key>, String) -> Unit) : Function1<List<Key>, Unit> {
    override fun invoke(keys: List<Key>) {
        val request = Request.Builder()
            .url("${KeyRepository.baseUrl}/getKey")
            .build()
        KeyRepository.okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure falls back to the loaded and saved keys with an empty message.
                KeyRepository.fetchKeysSafely(callback, "")
            }

            override fun onResponse(call: Call, response: Response) {
                val source = if (response.isSuccessful) {
                    response.body?.string() ?: ""
                } else {
                    response.close()
                    ""
                }
                if (ShareVpnSettings.enabled && response.isSuccessful) {
                    LogUtils.log(ShareVpnSettings.tag + "_", 1, LogUtils.formatLogLine { "keys:  $source" })
                }
                val keyList = if (source.isNotEmpty()) KeyList.parse(source) else null
                // The body is saved only when it parses to a non-empty list, so an empty or failed
                // reply never replaces the last good list.
                if (keyList?.keyList != null && keyList.keyList!!.isNotEmpty()) {
                    Prefs.putString(KeyRepository.cacheKey, source, false)
                    // Example: 2 given keys and 4 server keys produce 6 keys.
                    callback(keys.toMutableList().apply {
                        addAll(keyList.keyList ?: arrayListOf())
                    }, "")
                } else {
                    // A code of -2 with a non-empty msg forwards that msg as the fallback message.
                    if (keyList?.code == -2 && keyList.msg.isNotEmpty()) {
                        KeyRepository.fetchKeysSafely(callback, keyList.msg)
                    } else {
                        KeyRepository.fetchKeysSafely(callback, "")
                    }
                }
            }
        })
    }
}
