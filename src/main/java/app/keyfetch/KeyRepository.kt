/*
 * Loads the remote config and the key list, and caches keys in memory and in preferences.
 * fetchConfig does an asynchronous GET of /getConfig and passes back the parsed Config. fetchKeys
 * gives back the in-memory copy once a load has finished. Otherwise it takes keys from KeyManager
 * or loads them on a single-thread executor, then stores them on the main thread. fetchKeysSafely
 * adds the key list last saved under cacheKey to those keys. All requests share the okhttp client,
 * which resolves the server host through SafeDns and adds headers through ParamInterceptor.
 */
package app.keyfetch

import app.config.KeyManager
import app.config.LoadKeysAction
import app.prefs.LogUtils
import app.prefs.Prefs
import app.prefs.ShareVpnSettings
import app.prefs.ThreadExecutor
import app.prefs.WorkRunnable
import com.manager.vp.model.Config
import com.manager.vp.model.Key
import com.manager.vp.model.KeyList
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object KeyRepository {
    /**
     * Changed only inside fetchKeys' main-thread callback; callers of a cached load receive a
     * copy, not this list.
     */
    val cachedKeys = mutableListOf<Key>()
    /**
     * Becomes true after the first load finishes, so later fetchKeys calls answer from cachedKeys
     * without reloading.
     */
    private var keysLoaded = false

    /**
     * Preferences key under which KeysFetcher saves the raw /getKey body and fetchKeysSafely reads
     * it back.
     */
    var cacheKey: String = "o_s_e_v"

    // The key server's base URL; the system property keyserver.url points the app at another server.
    val baseUrl: String get() = System.getProperty("keyserver.url", "https://www.keyserver.example")

    /**
     * The callback runs on an OkHttp thread and gets null on a network failure, a non-2xx status
     * or an empty body; otherwise it gets whatever Config.parse returns.
     */
    fun fetchConfig(callback: (Config?) -> Unit) {
        val request = Request.Builder()
            .url("$baseUrl/getConfig")
            .build()
        okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val source = if (response.isSuccessful) {
                    response.body?.string() ?: ""
                } else {
                    // The body is not read on failure, so the response is closed here to release
                    // the connection.
                    response.close()
                    ""
                }
                if (ShareVpnSettings.enabled && response.isSuccessful) {
                    LogUtils.log(ShareVpnSettings.tag + "_", 1, LogUtils.formatLogLine { "source:  $source" })
                }
                callback(if (source.isNotEmpty()) Config.parse(source) else null)
            }
        })
    }

    fun fetchKeys(callback: (List<Key>) -> Unit) {
        if (keysLoaded) {
            callback(cachedKeys.toMutableList())
            return
        }
        // Wraps the caller's callback so the cache update and the callback both happen on the main
        // thread, in that order.
        val parserCallback = { keys: List<Key> ->
            ThreadExecutor.runOnMainThread {
                keysLoaded = true
                cachedKeys.clear()
                cachedKeys.addAll(keys)
                callback(keys)
            }
        }
        // If KeyManager already holds keys, a copy is used at once; otherwise LoadKeysAction loads
        // them in the background and then calls parserCallback.
        if (KeyManager.loaded) {
            parserCallback(KeyManager.keys.toMutableList())
        } else {
            val runnable = LoadKeysAction(parserCallback)
            ThreadExecutor.singleThreadExecutor.execute(WorkRunnable(runnable))
        }
    }

    /**
     * The fallback string is handed to the callback unchanged; the try covers only the synchronous
     * part of fetchKeys, and an exception there yields an empty list.
     */
    fun fetchKeysSafely(callback: (MutableList<Key>, String) -> Unit, fallback: String) {
        try {
            // Example: 2 loaded keys plus a stored list of 3 gives 5 keys, loaded first, with
            // duplicates kept; a null parse adds nothing.
            val withCachedKeys: (List<Key>) -> Unit = { it: List<Key> ->
                val merged = it.toMutableList()
                val keyList = KeyList.parse(Prefs.getString(cacheKey, "", false))?.keyList ?: arrayListOf()
                merged.addAll(keyList)
                callback(merged, fallback)
            }
            fetchKeys(withCachedKeys)
        } catch (ignored: Exception) {
            callback(arrayListOf(), fallback)
        }
    }

    /**
     * Built on first use and shared by every request; Proxy.NO_PROXY sends traffic directly even
     * when a system proxy is set.
     */
    val okhttp by lazy {
        OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .dns(SafeDns())
            .addInterceptor(ParamInterceptor())
            .build()
    }

    // Resolves the API host to fixed addresses first, followed by the system DNS results.
    class SafeDns : Dns {

        /**
         * Only that literal host gets the three fixed addresses ahead of the system results, and
         * OkHttp tries them in order; a host set through keyserver.url uses system DNS alone.
         */
        override fun lookup(hostname: String): List<InetAddress> {
            return if (hostname == "www.keyserver.example") {
                val addresses: MutableList<InetAddress> = ArrayList()
                addresses.addAll(listOf(InetAddress.getByName("203.0.113.1")))
                addresses.addAll(listOf(InetAddress.getByName("203.0.113.2")))
                addresses.addAll(listOf(InetAddress.getByName("203.0.113.3")))
                addresses.addAll(Dns.SYSTEM.lookup(hostname))
                addresses
            } else {
                Dns.SYSTEM.lookup(hostname)
            }
        }
    }
}
