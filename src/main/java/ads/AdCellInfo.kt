/*
 * Wraps an AdCell so that printing it shows its priority, id and platform.
 */
package ads

import app.ad.model.AdCell

class AdCellInfo(val cell: AdCell) {

    override fun toString(): String = "[priority: ${cell.priority} - id: ${cell.id} - platform: ${cell.platform}]"
}
