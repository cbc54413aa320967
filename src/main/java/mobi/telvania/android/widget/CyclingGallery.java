package mobi.telvania.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * A Cycling Gallery is a gallery that you can rotate forever, in both directions. It is not finite.
 */
public class CyclingGallery extends DottedGallery {

    /**
     * The layout parameters the Gallery use.
     */
    private android.widget.Gallery.LayoutParams layoutParams;

    /**
     * Constructs a CyclingGallery.
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public CyclingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every item view is stretched to fill the gallery, so one item shows at a time.
        layoutParams = new android.widget.Gallery.LayoutParams(android.widget.Gallery.LayoutParams.FILL_PARENT,
                android.widget.Gallery.LayoutParams.FILL_PARENT);

        // This listener replaces the one set by DottedGallery, whose raw position would run past
        // the dots.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /**
             * {@inheritDoc}
             */
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Gallery positions run up to Integer.MAX_VALUE; modulo the real item count (one dot
                // each) maps each to its dot, e.g. position 13 with 5 items selects dot 3.
                int index = position % radioGroup.getChildCount();
                ((RadioButton) radioGroup.getChildAt(index)).setChecked(true);
            }

            /**
             * {@inheritDoc}
             */
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        // The superclass call creates one dot per real item and briefly installs the plain
        // adapter, which is replaced below.
        super.setAdapter(adapter);

        List<View> views = new ArrayList<View>(adapter.getCount());
        // One or two items are built three times over, so neighbouring positions never need the
        // same view at once.
        int i = adapter.getCount() < 3 ? adapter.getCount() * 3 : adapter.getCount();
        // Views are built once and reused forever; built from the last index down, each is put in
        // front, so list order is adapter order.
        while (--i > -1) {
            View view = adapter.getView(i % adapter.getCount(), null, null);
            view.setLayoutParams(layoutParams);
            views.add(0, view);
        }

        gallery.setAdapter(new CyclingAdapter(views));
        // Starts from a copy of the first item in the middle, so it can be scrolled both ways.
        if (!views.isEmpty()) {
            gallery.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % views.size());
        }
    }

    /**
     * The cycling adapter.
     */
    static final class CyclingAdapter extends BaseAdapter {

        /**
         * The views (items in the spinner).
         */
        private List<View> views;

        /**
         * Constructs a CyclingAdapter.
         *
         * @param views The views
         */
        public CyclingAdapter(List<View> views) {
            this.views = views;
        }

        /**
         * Returns the length of the adapter.
         *
         * @return The length
         */
        public int getLength() {
            return views.size();
        }

        /**
         * {@inheritDoc}
         */
        public final int getCount() {
            // A huge count makes the gallery appear endless in both directions without building
            // more views; with no views there is nothing to show.
            return views.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        /**
         * {@inheritDoc}
         */
        public final Object getItem(int position) {
            return views.get(position % getLength());
        }

        /**
         * {@inheritDoc}
         */
        public final long getItemId(int position) {
            // The id is the raw position, so repeated copies of one view get distinct ids.
            return position;
        }

        /**
         * {@inheritDoc}
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same View instance is returned for every position that maps to it, ignoring
            // convertView.
            return (View) getItem(position);
        }
    }
}
