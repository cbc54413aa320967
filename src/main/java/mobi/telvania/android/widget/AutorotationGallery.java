package mobi.telvania.android.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

import mobi.telvania.android.Constants;

/**
 * <p/>
 * An AutorotationGallery.
 */
public class AutorotationGallery extends CyclingGallery {

    /**
     * Responsible for knowing whether there is no interaction between the user and the Gallery.
     */
    private AtomicBoolean auto = new AtomicBoolean(true);


    /**
     * Constructs a AutorotationGallery.
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public AutorotationGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);

        gallery.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Touching pauses autorotation until the finger lifts; a cancelled gesture leaves
                // it paused.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    auto.set(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    auto.set(true);
                }

                // Returning false lets the gallery still handle the touch itself for flinging and
                // selection.
                return false;
            }
        });

        // The rotation task starts each time an adapter is set, so repeated calls run several
        // loops at once.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            /**
             * {@inheritDoc}
             */
            protected Void doInBackground(Void... voids) {
                boolean b = true;
                // The loop never ends, so the task keeps its background thread for the life of the
                // process.
                while (b) {
                    try {
                        Thread.sleep(5000);
                        if (auto.get()) {
                            // publishProgress hands the step to the UI thread, because the gallery
                            // may only be changed there.
                            publishProgress();
                        }
                    } catch (InterruptedException e) {
                        Log.e(Constants.APPLICATION, "sleep", e);
                    }
                }
                return null;
            }

            /**
             * {@inheritDoc}
             */
            protected void onProgressUpdate(Void... values) {
                // Wraps back to position 0 after the last item, using the count of the adapter the
                // gallery holds.
                if (gallery.getSelectedItemPosition() < gallery.getAdapter().getCount() - 1) {
                    gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
                } else {
                    gallery.setSelection(0, true);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
