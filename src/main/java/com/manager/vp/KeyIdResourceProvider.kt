/*
 * Maps detail row ids 1 to 15 to their title strings; showEditDialog reads titles from it, and an
 * id missing here, such as the type row's 0, opens no text dialog.
 */
package com.manager.vp

import android.util.SparseIntArray

import com.vpn.sharesites.R

object KeyIdResourceProvider {
    /**
     * Each call builds a new array; KeyDetailActivity keeps one, created lazily.
     */
    fun create(): SparseIntArray {
        return SparseIntArray().apply {
            put(1, R.string.key_location)
            put(2, R.string.key_remark)
            put(3, R.string.key_address)
            put(4, R.string.key_port)
            put(5, R.string.key_user_id)
            put(6, R.string.key_alter_id)
            put(7, R.string.key_vmess_net)
            put(8, R.string.key_vmess_type)
            put(9, R.string.key_vmess_host)
            put(10, R.string.key_vmess_path)
            put(11, R.string.key_vmess_tls)
            put(12, R.string.key_enc_method)
            put(13, R.string.key_enc_password)
            put(14, R.string.key_ss_plugin)
            put(15, R.string.key_ss_plugin_conf)
        }
    }
}
