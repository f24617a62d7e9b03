package app.ad.model

/**
 * uuid and status are private but still count in equals, hashCode and toString.
 */
data class Advertisment(private val uuid: String, private val status: Int, val type: AdType, val cells: List<AdCell>)
