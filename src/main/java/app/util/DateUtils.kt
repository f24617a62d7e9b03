/*
 * Each time is loaded into its own Calendar and compared by year, then by day of year; e.g. 23:59
 * and 00:01 the next day differ.
 */
package app.util

import java.util.Calendar

object DateUtils {
    /**
     * True when both times fall on the same calendar day in the default time zone.
     */
    @JvmStatic
    fun isSameDay(a: Long, b: Long): Boolean {
        val first = Calendar.getInstance().apply { timeInMillis = a }
        val second = Calendar.getInstance().apply { timeInMillis = b }
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }
}
