/*
 * Delegating RecyclerView adapter. Every creation and binding call goes straight to the wrapped
 * adapter. An observer registered on it at construction re-raises each change notification on this
 * adapter. A RecyclerView attached to the wrapper therefore refreshes whenever the inner data
 * changes.
 */
package app.widget.list.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps the key adapter for the list. Counts, view types and binding come from the wrapped adapter,
 * and its change notifications are passed on to the list.
 */
class WrapperAdapter<VH : RecyclerView.ViewHolder>(private val adapter: RecyclerView.Adapter<VH>) : RecyclerView.Adapter<VH>() {

    init {
        // Registered once in init; positions pass through unchanged because the wrapper adds no
        // items of its own.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                notifyItemRangeChanged(positionStart, itemCount)
            }

            // The payload form keeps partial rebinds partial; it reaches the three-argument
            // onBindViewHolder below.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                notifyItemRangeChanged(positionStart, itemCount, payload)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                notifyItemRangeInserted(positionStart, itemCount)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                notifyItemRangeRemoved(positionStart, itemCount)
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                // RecyclerView reports moves one item at a time.
                notifyItemMoved(fromPosition, toPosition)
            }
        })
    }

    /**
     * View holders are created by the wrapped adapter, so VH stays the inner adapter's holder
     * type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return adapter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        adapter.onBindViewHolder(holder, position)
    }

    /**
     * Forwarding the payload overload lets the inner adapter apply partial updates instead of a
     * full bind.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        adapter.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int {
        return adapter.itemCount
    }

    override fun getItemViewType(position: Int): Int {
        return adapter.getItemViewType(position)
    }
}
