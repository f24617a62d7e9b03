/*
 * Holds the app's in-memory lists of stored configs and parsed keys. addKey turns raw key text
 * into a Key, saves the text as a KConfig row through the key DAO, appends the Key to keys and
 * posts an AddNewKey event. toVmessLink goes the other way, encoding a VMESS key as a shareable
 * link.
 */
package app.config

import android.util.Base64
import app.prefs.KeyParser
import app.prefs.LogUtils
import app.prefs.ShareVpnSettings
import com.manager.vp.database.SvpDatabase
import com.manager.vp.model.AddNewKey
import com.manager.vp.model.Key
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object KeyManager {

    /**
     * Database rows as last loaded; LoadKeysAction fills it, while addKey does not add to it.
     */
    val configs: MutableList<KConfig> = ArrayList()

    val keys: MutableList<Key> = ArrayList()

    /**
     * Set to true only after LoadKeysAction has rebuilt both lists.
     */
    var loaded = false

    /**
     * Returns null when the text does not parse, when the insert returns a negative id, or when
     * any exception is thrown. The row keeps the original text as its source, so it can be parsed
     * again on load.
     */
    fun addKey(str: String): Key? {
        try {
            val key: Key? = KeyParser.parseKey(str)
            if (key != null) {
                key.isLocal = true
                val config = KConfig()
                config.name = key.name
                config.source = str
                config.type = key.type
                config.remark = key.remark
                val keyDao = SvpDatabase.keyDao()
                key.dbId = keyDao.insert(config)
                // The key joins keys and the new-key event is posted only for a non-negative database id.
                if (key.dbId >= 0) {
                    keys.add(key)
                    EventBus.getDefault().post(AddNewKey(key))
                    return key
                }
            }
        } catch (e: Exception) {
            // Failures are logged only when ShareVpnSettings.enabled is true; otherwise they are
            // dropped silently.
            if (ShareVpnSettings.enabled) {
                LogUtils.log(ShareVpnSettings.tag + "_ConfigDB", 1, LogUtils.formatLogLine { "save url exp: $e" })
            }
        }
        return null
    }

    fun toVmessLink(vmess: Key.VMESS): String {
        return try {
            val json = JSONObject()
            json.put("v", vmess.v)
            json.put("add", vmess.add)
            json.put("port", vmess.port)
            json.put("id", vmess.id)
            json.put("aid", vmess.aid)
            json.put("net", vmess.net)
            json.put("type", vmess.type)
            json.put("host", vmess.host)
            json.put("path", vmess.path)
            json.put("tls", vmess.tls)
            json.put("ps", vmess.ps)
            val autoJson = json.toString()
            // NO_WRAP keeps the encoded text on one line, as other clients read the link.
            val base64 = autoJson.toByteArray(charset = Charsets.UTF_8)
            "vmess://" + Base64.encodeToString(base64, Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }
}
