/*
 * Wraps an ad error code and message, turning AdMob's AdRequest error codes and small legacy codes
 * into shared instances that carry this module's own codes.
 */
package app.ad.model

import com.google.android.gms.ads.AdRequest

class AdError(val code: Int, val msg: String? = "") {

    companion object {
        /**
         * Each is created on first use and then reused, so a mapped code always yields the same
         * instance.
         */
        private val NO_FILL by lazy { AdError(100000) }
        private val NETWORK_ERROR by lazy { AdError(100100) }
        private val INVALID_REQUEST by lazy { AdError(100200) }
        private val INTERNAL_ERROR by lazy { AdError(100300) }
        private val LOAD_FREQUENTLY by lazy { AdError(100400) }
        private val SERVER_ERROR by lazy { AdError(100500) }
        private val AD_REUSED by lazy { AdError(100600) }
        private val AD_NOT_READY by lazy { AdError(100700) }
        private val BACKGROUND by lazy { AdError(100800) }

        fun create(code: Int = 0, msg: String = ""): AdError {
            return AdError(code, msg);
        }

        /**
         * Unlisted codes, for example 7, get a fresh AdError carrying that code with an empty
         * message.
         */
        fun errorForCode(code: Int): AdError {
            when(code) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                    return INTERNAL_ERROR;
                }

                AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                    return INVALID_REQUEST;
                }

                AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                    return NETWORK_ERROR;
                }

                AdRequest.ERROR_CODE_NO_FILL -> {
                    return NO_FILL;
                }
                else -> {
                    return create(code);
                }
            }
        }

        /**
         * Values 0 to 3 map to fixed errors, with 0 sharing INTERNAL_ERROR with errorForCode; any
         * other value passes through as in errorForCode.
         */
        fun errorForLegacyCode(code: Int): AdError {
            when(code) {
                0 -> return INTERNAL_ERROR

                1 -> return AD_REUSED

                2 -> return AD_NOT_READY

                3 -> return BACKGROUND

                else -> return create(code)
            }
        }

    }

}
