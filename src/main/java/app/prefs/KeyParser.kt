package app.prefs

import android.util.Base64
import com.google.gson.Gson
import com.manager.vp.model.Key
import com.manager.vp.model.PluginConfiguration
import com.manager.vp.model.PluginOptions
import com.manager.vp.model.Profile
import java.util.Locale

object KeyParser {
    fun parseKey(url: String): Key? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        val lower = trimmed.lowercase(Locale.getDefault())
        if (lower.startsWith("vmess://")) {
            try {
                val base64 = trimmed.substring(8)
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val json = String(bytes, Charsets.UTF_8)
                val vmess = Gson().fromJson(json, Key.VMESS::class.java)
                val key = Key()
                // The server address from the decoded JSON serves as the key's name.
                key.name = vmess.add
                key.url = trimmed
                key.type = Key.TYPE.VMESS.mark
                key.vmess = vmess
                return key
            } catch (e: Exception) {
            }
            // A vmess link that fails to decode returns null here without falling through to the
            // ss branch.
            return null
        }
        if (trimmed.lowercase(Locale.getDefault()).startsWith("ss")) {
            try {
                val profile = Profile.findAllUrls(trimmed).first()
                val key = Key()
                key.remark = profile.name ?: ""
                key.url = trimmed
                key.type = Key.TYPE.SS.mark
                val ss = Key.SS()
                ss.add = profile.host
                ss.port = profile.remotePort.toString()
                ss.method = profile.method
                ss.password = profile.password
                val pluginStr = profile.plugin
                // Plugin fields are filled only when the profile has a non-empty plugin string
                // whose selected options have a non-empty id. Otherwise ss.plugin and ss.conf are
                // left untouched.
                if (pluginStr != null && pluginStr.isNotEmpty()) {
                    val pluginConfig = PluginConfiguration(profile.plugin ?: "")
                    val pluginOptions = pluginConfig.selectedOptions
                    if (pluginOptions != null && pluginOptions.id.isNotEmpty()) {
                        ss.plugin = pluginOptions.id
                        ss.conf = pluginOptions.toString()
                    }
                }
                key.ss = ss
                return key
            } catch (e: Exception) {
            }
        }
        return null
    }


    /**
     * Returns false when the key has no ss section or when any step throws, for example a
     * non-numeric ss.port in toInt().
     */
    fun rebuildUrl(key: Key): Boolean {
        val ss = key.ss
        if (ss != null) {
            try {
                // Without a url a fresh Profile is built. Otherwise the existing url is parsed, so
                // any profile fields not overwritten below keep their parsed values.
                if (key.url == null || key.url?.isEmpty() == true) {
                    val profile = Profile()
                    profile.host = ss.add
                    profile.name = key.remark
                    profile.remotePort = ss.port.toInt()
                    profile.method = ss.method
                    profile.password = ss.password
                    val plugin = PluginOptions(ss.plugin, ss.conf)
                    profile.plugin = plugin.toString(false)
                    key.url = profile.toUri().toString()
                } else {
                    val profile = Profile.findAllUrls(key.url).first()
                    profile.host = ss.add
                    profile.name = key.remark
                    profile.remotePort = ss.port.toInt()
                    profile.method = ss.method
                    profile.password = ss.password
                    val plugin = PluginOptions(ss.plugin, ss.conf)
                    profile.plugin = plugin.toString(false)
                    key.url = profile.toUri().toString()
                }
                return true
            } catch (e: Exception) {
            }
        }
        return false
    }

}
