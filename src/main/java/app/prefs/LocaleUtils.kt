/*
 * Reports the system language code and treats "zh" as Chinese. It reads the first entry of the
 * default locale list on API 24 and above, or the default locale before that.
 */
package app.prefs

import android.os.Build
import android.os.LocaleList
import java.util.Locale

object LocaleUtils {
    fun isChinese(): Boolean {
        return getSystemLanguage().lowercase(Locale.getDefault()) == "zh"
    }

    fun getSystemLanguage(): String {
        // Any exception yields "zh", which makes isChinese return true.
        return try {
            val language = if (Build.VERSION.SDK_INT >= 24) {
                LocaleList.getDefault().get(0)
            } else {
                Locale.getDefault()
            }
            language.language
        } catch (e: Exception) {
            "zh"
        }
    }
}
