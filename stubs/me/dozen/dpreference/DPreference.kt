// Stands in for DPreference (me.dozen.dpreference), a multi-process preference store that no
// Maven registry serves. This replacement keeps the values in the app's SharedPreferences file of
// the same name, which is enough while the app and its VPN service share one process.
package me.dozen.dpreference

import android.content.Context

class DPreference(context: Context, name: String) {

    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun setPrefString(key: String, value: String) {
        preferences.edit().putString(key, value).commit()
    }

    fun getPrefString(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue) ?: defaultValue
    }
}
