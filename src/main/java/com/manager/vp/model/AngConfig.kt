/*
 * Plain mutable holder for parsed server data. Every VmessBean field starts empty or zero except
 * configType, which is 1, so an unfilled bean reads as vmess.
 */
package com.manager.vp.model

class AngConfig {

    /**
     * One server as VmessParser reads it from a link. configType: 1 vmess, 3 shadowsocks, 4 socks.
     * For shadowsocks, security holds the method and id the password.
     */
    class VmessBean {
        var guid: String = ""
        var configType: Int = 1
        var configVersion: Int = 0
        var address: String = ""
        var port: Int = 0
        var id: String = ""
        var alterId: Int = 0
        var security: String = ""
        var network: String = ""
        var remarks: String = ""
        var headerType: String = ""
        var requestHost: String = ""
        var path: String = ""
        var streamSecurity: String = ""
        var subid: String = ""
    }
}
