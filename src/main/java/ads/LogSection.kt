/*
 * Provides formatNow, which formats the current time with the milliseconds padded to four digits;
 * for example, 09:05:07.042 becomes 09:05:07 0042.
 */
package ads

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date

class LogSection(restart: Boolean, tag: String, private val title: String) {
    init {
        StringBuilder().append(formatNow() + " | ********* $title begin********* \n")
        SystemClock.elapsedRealtime()
    }

    companion object {
        fun formatNow(): String = SimpleDateFormat("HH:mm:ss SSSS").format(Date(System.currentTimeMillis()))
    }
}
