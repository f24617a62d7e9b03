/*
 * Builds a connect log line on demand. For example, value 5 with null content gives "receive
 * connect activity action: 5 - ".
 */
package app.vpn.main

class ConnectLogMessage(private val value: Int, private val content: String?) : () -> String {
    override fun invoke(): String {
        return StringBuilder("receive connect activity action: ")
            .append(value).append(" - ").append(content ?: "").toString()
    }
}
