/*
 * A single-method callback that LoadMoreView accepts as its load-more click listener.
 */
package app.widget.loadmore;

public interface LoadMoreListener {
    void onLoadMore();
}
