/*
 * Asks a list's adapter for more rows while the user scrolls: the adapter is unwrapped from any
 * header wrapper, and an IfireListAdapter is told to load once the visible rows reach its last or
 * next-to-last row; load() itself skips the request while busy or finished.
 */
package mobi.telvania.android.widget;

import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;

/**
 * <p/>
 * A ListViewOnScrollListener to load datas everytimes.
 */
public final class ListViewOnScrollListener implements AbsListView.OnScrollListener {

    /**
     * {@inheritDoc}
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * {@inheritDoc}
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Adapter adapter = view.getAdapter();

        if (adapter != null) {
            // With header or footer views the list wraps the real adapter, so without unwrapping
            // the instanceof check below would fail.
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }

            if (adapter instanceof IfireListAdapter) {
                IfireListAdapter ifireListAdapter = (IfireListAdapter) adapter;

                // E.g. first 5, visible 4, total 10: 9 >= 9, so it loads.
                if (firstVisibleItem + visibleItemCount >= (totalItemCount - 1)) {
                    ifireListAdapter.load();
                }
            }
        }
    }
}
