/*
 * Holds a mutable tag and an enabled flag, false by default, shared across the process as a
 * singleton.
 */
package app.prefs

object ShareVpnSettings {
    var tag: String = "ShareVpn"
    var enabled: Boolean = false
}
