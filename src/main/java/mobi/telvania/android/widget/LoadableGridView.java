package mobi.telvania.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.solmenex.R;

/**
 * <p/>
 * A LoadableGridView.
 */
public class LoadableGridView extends LinearLayout implements Adaptable {

    /**
     * The progress bar.
     */
    private ProgressBar progressBar;

    /**
     * The grid view.
     */
    private GridView gridView;

    /**
     * The base adapter.
     */
    private BaseAdapter baseAdapter;

    /**
     * Constructor.
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public LoadableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.loadable_gridview, this, true);

        progressBar = findViewById(R.id.progressBar);
        gridView = findViewById(R.id.gridview);
    }

    /**
     * Sets an On Item Selected Listener.
     *
     * @param onItemSelectedListener The listener
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        gridView.setOnItemSelectedListener(onItemSelectedListener);
    }

    /**
     * To load the data.
     */
    public void load() {
        // Reload discards current rows and fetches from offset 0; adapters of other types are
        // ignored.
        if (baseAdapter instanceof IfireListAdapter) {
            ((IfireListAdapter) baseAdapter).reload();
        }
    }

    /**
     * Sets an On Item Click Listener.
     *
     * @param onItemClickListener The listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        gridView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * {@inheritDoc}
     */
    public BaseAdapter getAdapter() {
        return baseAdapter;
    }

    /**
     * {@inheritDoc}
     */
    public void setAdapter(BaseAdapter baseAdapter) {
        // The grid only supports IfireListAdapter here; any other BaseAdapter throws
        // ClassCastException on the cast below.
        gridView.setAdapter(baseAdapter);
        this.baseAdapter = baseAdapter;

        ((IfireListAdapter) this.baseAdapter).setLoaderListener(new LoaderListener() {

            /**
             * {@inheritDoc}
             */
            public void begin() {
                // Loader callbacks run on the UI thread, so the progress bar can be changed
                // directly.
                progressBar.setVisibility(View.VISIBLE);
            }

            /**
             * {@inheritDoc}
             */
            public void end() {
                progressBar.setVisibility(View.GONE);
            }

        });

        // Scrolling near the end of the grid fetches the next page through the adapter.
        gridView.setOnScrollListener(new ListViewOnScrollListener());
    }
}
