package com.manager.vp.model

import android.net.Uri
import android.util.Base64
import app.prefs.VmessParser.decodeBase64

/**
 * A Shadowsocks server as an ss:// link carries it. Links are read in the SIP002 form
 * ss://userinfo@host:port/?plugin=...#name (userinfo base64url of "method:password", or the two
 * percent-encoded in plain text) and in the whole-base64 form ss://base64(method:password@host:port)#name.
 */
class Profile {
    var name: String? = null
    var host: String = ""
    var remotePort: Int = 0
    var method: String = ""
    var password: String = ""
    var plugin: String? = null

    /**
     * The SIP002 link: user info in base64url without padding, "/?plugin=" only when a plugin is
     * set, the name as the fragment.
     */
    fun toUri(): Uri {
        val userInfo = Base64.encodeToString(
            "$method:$password".toByteArray(Charsets.UTF_8),
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
        )
        // IPv6 literals are bracketed so the port colon stays unambiguous; parse strips the
        // brackets again.
        val hostText = if (host.contains(':')) "[$host]" else host
        val builder = Uri.Builder()
            .scheme("ss")
            .encodedAuthority("$userInfo@$hostText:$remotePort")
        val plugin = plugin
        if (!plugin.isNullOrEmpty()) {
            builder.path("/").appendQueryParameter("plugin", plugin)
        }
        val name = name
        if (!name.isNullOrEmpty()) {
            builder.fragment(name)
        }
        return builder.build()
    }

    companion object {
        private val urlPattern = Regex("(?i)\\bss://[^\\s\"'<>]+")
        /**
         * The method ends at the first colon and the password at the last '@', so a password may
         * hold both; e.g. m:p@x@h:80 gives m, p@x, h, 80.
         */
        private val legacyPattern = Regex("^(.+?):(.*)@(.+):(\\d+)$")
        private val hostPortPattern = Regex("^(.+):(\\d+)$")

        /**
         * Every ss:// link in the text that parses, in order; links that don't parse are skipped.
         */
        fun findAllUrls(text: String): List<Profile> {
            return urlPattern.findAll(text).mapNotNull { parse(it.value) }.toList()
        }

        private fun parse(url: String): Profile? {
            return try {
                val profile = Profile()
                var rest = url.substring("ss://".length)
                val hash = rest.indexOf('#')
                if (hash >= 0) {
                    profile.name = Uri.decode(rest.substring(hash + 1))
                    rest = rest.substring(0, hash)
                }
                var query = ""
                val question = rest.indexOf('?')
                if (question >= 0) {
                    query = rest.substring(question + 1)
                    rest = rest.substring(0, question)
                }
                // The last '@' splits user info from host, so a plain-text password may itself
                // contain '@'.
                val at = rest.lastIndexOf('@')
                if (at < 0) {
                    // Whole-base64 form
                    val match = legacyPattern.find(decodeBase64(rest)) ?: return null
                    profile.method = match.groupValues[1]
                    profile.password = match.groupValues[2]
                    profile.host = match.groupValues[3]
                    profile.remotePort = match.groupValues[4].toInt()
                } else {
                    val userInfo = rest.substring(0, at)
                    // A colon in the raw user info marks the plain percent-encoded form; otherwise
                    // the user info is base64-decoded first.
                    val plain = if (userInfo.contains(':')) {
                        userInfo
                    } else {
                        decodeBase64(userInfo)
                    }
                    val colon = plain.indexOf(':')
                    // A missing colon or an empty method rejects the link; an empty password is
                    // allowed.
                    if (colon <= 0) return null
                    if (userInfo.contains(':')) {
                        profile.method = Uri.decode(plain.substring(0, colon))
                        profile.password = Uri.decode(plain.substring(colon + 1))
                    } else {
                        profile.method = plain.substring(0, colon)
                        profile.password = plain.substring(colon + 1)
                    }
                    // A trailing slash, as before /?plugin=, is trimmed before host and port are
                    // matched.
                    val match = hostPortPattern.find(rest.substring(at + 1).trimEnd('/')) ?: return null
                    profile.host = match.groupValues[1]
                    profile.remotePort = match.groupValues[2].toInt()
                    // Only the plugin parameter is read. Other keys and parameters without '=' are
                    // ignored, and a repeated plugin keeps the last value.
                    for (param in query.split('&')) {
                        val eq = param.indexOf('=')
                        if (eq > 0 && param.substring(0, eq) == "plugin") {
                            profile.plugin = Uri.decode(param.substring(eq + 1))
                        }
                    }
                }
                // "[::1]" is kept as "::1"
                if (profile.host.startsWith("[") && profile.host.endsWith("]")) {
                    profile.host = profile.host.substring(1, profile.host.length - 1)
                }
                // Both forms end here: an empty host or a port outside 1..65535 drops the link,
                // e.g. port 0.
                if (profile.host.isEmpty() || profile.remotePort !in 1..65535) return null
                profile
            } catch (e: Exception) {
                // Any exception, such as a port too long for Int, makes only this link unparseable
                // rather than failing the whole scan.
                null
            }
        }
    }
}
