/*
 * Writes to the Android log at a numerically chosen level and formats timestamped log lines.
 */
package app.prefs

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date

object LogUtils {
    /**
     * Levels 0 to 4 map to verbose, debug, info, warn and error. Any other value logs nothing.
     */
    fun log(tag: String, level: Int, content: String) {
        when (level) {
            0 -> Log.v(tag, content)
            1 -> Log.d(tag, content)
            2 -> Log.i(tag, content)
            3 -> Log.w(tag, content)
            4 -> Log.e(tag, content)
        }
    }

    fun formatLogLine(lg: () -> String): String {
        val sb = StringBuilder()
        // For 13:05:07 and 42 ms the stamp is "13:05:07 0042", since SSSS pads milliseconds to
        // four digits. The line then ends with " | ", the message and " \n".
        val timeStr = SimpleDateFormat("HH:mm:ss SSSS").format(Date(System.currentTimeMillis()))
        return sb.append(timeStr)
            .append(" | ")
            .append(lg())
            .append(" \n")
            .toString()
    }
}
