/*
 * Enumerates the ad formats that listener dispatch is keyed by.
 */
package app.ad.model

enum class AdType(value: Int) {
    BANNER(0), INTERSTITIAL(1), REWARD(2), NATIVE(3), NATIVE_BANNER(4)
}
