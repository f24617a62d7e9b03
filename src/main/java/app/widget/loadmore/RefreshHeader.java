/*
 * Contract for a pull-to-refresh header: reports its type and loading state, resets, and receives
 * pull offset and distance.
 */
package app.widget.loadmore;

import android.view.View;

public interface RefreshHeader {

    int getType();

    void resetHeader();

    void onPull(float offset, float distance);

    boolean isLoading();

    View getHeaderView();
}
