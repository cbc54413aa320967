package mobi.telvania.android.widget;

import android.widget.BaseAdapter;

/**
 * <p/>
 * Adaptable has getter and setter for an adapter.
 */
public interface Adaptable {

    /**
     * Implementations may return an adapter that wraps the one passed to setAdapter.
     */
    BaseAdapter getAdapter();

    void setAdapter(BaseAdapter adapter);
}
