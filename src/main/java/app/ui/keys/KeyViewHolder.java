/*
 * Holds one row's root view and caches its child views by id in a SparseArray, so findView
 * searches the view tree for an id only until a non-null result has been cached.
 */
package app.ui.keys;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class KeyViewHolder extends RecyclerView.ViewHolder {

    public SparseArray<View> views = new SparseArray<>();

    public KeyViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T extends View> T findView(int id) {
        T v = (T) views.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            views.put(id, v);
        }
        return v;
    }
}
