/*
 * A single-method callback that LoadMoreView accepts for taps on its network-error state.
 */
package app.widget.loadmore;

public interface NetworkErrorListener {
    void onRetry();
}
