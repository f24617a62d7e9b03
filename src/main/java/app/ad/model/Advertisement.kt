package app.ad.model

/**
 * status is private but still counts in equals, hashCode and toString.
 */
data class Advertisement(val uuid: String, private val status: Int, val type: AdType, val cells: List<AdCell>)
