/*
 * Names ad networks by a lowercase string value; ADMOB is the only entry.
 */
package app.ad.model

enum class Platform(val value: String) {
    ADMOB("admob"),
}
