/*
 * Holds one ad unit's priority, platform and id as a value type with data-class equality.
 */
package app.ad.model

data class AdCell(val priority: Int, val platform: Platform, val id: String)
