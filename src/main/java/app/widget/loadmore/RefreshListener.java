/*
 * A single-method callback whose onRefresh takes no parameters and returns nothing.
 */
package app.widget.loadmore;

public interface RefreshListener {
    void onRefresh();
}
