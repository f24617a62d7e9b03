package app.ad.model

/**
 * priority is private, yet it still counts in equals and hashCode.
 */
data class AdCell(private val priority: Int, val platform: Platform, val id: String)
