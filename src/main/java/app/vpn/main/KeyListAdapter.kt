/*
 * Adapter for the main key list. Besides its items it keeps a map of keys, and every key in the
 * map is stored under the value 1.
 */
package app.vpn.main

import com.manager.vp.MainActivity
import com.manager.vp.model.AdKey
import com.manager.vp.model.Key
import app.ui.keys.BaseKeyAdapter

class KeyListAdapter(val activity: MainActivity) : BaseKeyAdapter<Key>(activity) {

    val keyMap: MutableMap<Key, Int> = mutableMapOf()

    // 广告项为 0, 普通 key 为 1
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is AdKey -> 0
            else -> 1
        }
    }

    /**
     * A null collection leaves both the items and the key map empty.
     */
    fun updateData(keys: Collection<Key>?) {
        items.clear()
        keys?.let { items.addAll(it) }
        notifyDataSetChanged()
        keyMap.clear()
        keys?.forEach { keyMap[it] = 1 }
    }
}
