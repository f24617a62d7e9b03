/*
 * Splits a plugin value at its first unescaped semicolon. The plugin id is the first key parsed
 * from the part before it, and the rest is kept raw as the options that PluginOptions parses.
 */
package com.manager.vp.model

/**
 * The plugin value of an ss:// link, "id;options". selectedOptions is null when the value is empty.
 */
class PluginConfiguration(plugin: String) {

    val selectedOptions: PluginOptions? = if (plugin.isEmpty()) {
        null
    } else {
        val split = firstSeparator(plugin)
        if (split < 0) {
            PluginOptions(PluginOptions.parse(plugin).firstOrNull()?.first ?: "", null)
        } else {
            PluginOptions(
                PluginOptions.parse(plugin.substring(0, split)).firstOrNull()?.first ?: "",
                plugin.substring(split + 1)
            )
        }
    }

    private fun firstSeparator(text: String): Int {
        var i = 0
        // A backslash skips the character after it; e.g. a\;b;c splits at index 4, not 2.
        while (i < text.length) {
            when (text[i]) {
                '\\' -> i++
                ';' -> return i
            }
            i++
        }
        return -1
    }
}
