/*
 * Contract for a list footer that can show a load-failed, loading or no-more state and forwards
 * clicks to a LoadMoreListener or a NetworkErrorListener. LoadMoreStatus names five states.
 */
package app.widget.loadmore;

public interface LoadMoreView {

    /**
     * <p>
     * 显示网络错误页面
     */
    void showLoadFailed();

    /**
     * <p>
     * 显示Loading
     */
    void showLoading();

    /**
     * <p>
     * 没有更多啦
     */
    void showNoMore();

    /**
     * <p>
     * 加载更多
     */
    void setOnClickLoadMoreListener(LoadMoreListener onClickLoadMoreListener);

    /**
     * <p>
     * 重试工具
     */
    void setNetworkErrorViewClickListener(NetworkErrorListener networkErrorClickListener);

    enum LoadMoreStatus {
        Normal, ManualLoadMore, NoMore, Loading, NetWorkError
    }
}
