/*
 * Holds a plugin id and an ordered map of options, read with parse and written back with escape in
 * toString. Options keep their order of first appearance; a repeated key keeps its first position
 * and takes the last value.
 */
package com.manager.vp.model

/**
 * A Shadowsocks plugin and its options, in the SIP002 plugin form "id;key=value;flag" where
 * ':', ';', '=' and '\' inside names and values are escaped with '\'.
 */
class PluginOptions(val id: String, options: String?) {

    /**
     * A null value marks a bare flag, written back without '='.
     */
    private val options = LinkedHashMap<String, String?>()

    init {
        if (!options.isNullOrEmpty()) {
            for ((key, value) in parse(options)) {
                this.options[key] = value
            }
        }
    }

    /**
     * trim leaves the plugin id out and gives the options alone, as kept in the key's conf.
     * Without trim the id leads, which is the plugin value of an ss:// link; with no id that is "".
     */
    fun toString(trim: Boolean = true): String {
        val text = options.entries.joinToString(";") { (key, value) ->
            if (value == null) escape(key) else escape(key) + "=" + escape(value)
        }
        if (trim) return text
        if (id.isEmpty()) return ""
        return if (text.isEmpty()) id else "$id;$text"
    }

    override fun toString(): String = toString(true)

    companion object {
        private fun escape(text: String): String {
            val sb = StringBuilder()
            for (c in text) {
                if (c == '\\' || c == ':' || c == ';' || c == '=') sb.append('\\')
                sb.append(c)
            }
            return sb.toString()
        }

        /**
         * Splits "a=b;c" into ("a", "b"), ("c", null), undoing the escapes. Empty parts are skipped.
         */
        internal fun parse(text: String): List<Pair<String, String?>> {
            val result = ArrayList<Pair<String, String?>>()
            val key = StringBuilder()
            var value: StringBuilder? = null
            var i = 0
            // The loop runs one step past the end with a virtual ';' so the last pair is flushed
            // without a special case.
            while (i <= text.length) {
                val c = if (i < text.length) text[i] else ';'
                when {
                    // A backslash puts the next character literally into whichever part is open; a
                    // lone trailing backslash falls through and is kept as text.
                    c == '\\' && i + 1 < text.length -> {
                        (value ?: key).append(text[i + 1])
                        i++
                    }
                    c == ';' -> {
                        if (key.isNotEmpty()) result.add(Pair(key.toString(), value?.toString()))
                        key.setLength(0)
                        value = null
                    }
                    // Only the first unescaped '=' starts the value; later ones are literal, e.g.
                    // a=b=c gives (a, b=c).
                    c == '=' && value == null -> value = StringBuilder()
                    else -> (value ?: key).append(c)
                }
                i++
            }
            return result
        }
    }
}
