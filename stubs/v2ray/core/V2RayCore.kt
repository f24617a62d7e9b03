// Stands in for the V2Ray core (the native libv2ray library the VPN service runs), which no
// registry serves. It only checks that the config is a JSON object and keeps the running state;
// no traffic is carried.
package v2ray.core

import org.json.JSONObject

class V2RayCore {

    var isRunning = false
        private set

    /**
     * Returns false, and stays stopped, when the config is not a JSON object.
     */
    fun start(config: String): Boolean {
        try {
            JSONObject(config)
        } catch (e: Exception) {
            return false
        }
        isRunning = true
        return true
    }

    fun stop() {
        isRunning = false
    }
}
