/*
 * Declares the chainable setup steps for ad platform ids and advertisements, ending in build.
 */
package ads

import app.ad.model.Advertisement
import app.ad.model.Platform

interface AdBuilder {

    fun setPlatformId(platform: Platform, id: String): AdBuilder
    fun setAdvertisements(list: List<Advertisement>): AdBuilder
    fun build(): AdManager
}
