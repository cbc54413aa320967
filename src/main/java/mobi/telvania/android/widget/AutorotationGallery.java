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
     * The adapter last set, and the rotation task started for it.
     */
    private BaseAdapter adapter;
    private AsyncTask<Void, Void, Void> task;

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
        this.adapter = adapter;

        gallery.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Touching pauses autorotation until the finger lifts or the gesture is cancelled.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    auto.set(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    auto.set(true);
                }

                // Returning false lets the gallery still handle the touch itself for flinging and
                // selection.
                return false;
            }
        });

        // The rotation task starts each time an adapter is set; the one of the previous adapter is
        // cancelled, so one loop runs at a time.
        if (task != null) {
            task.cancel(true);
        }
        task = new AsyncTask<Void, Void, Void>() {
            /**
             * {@inheritDoc}
             */
            protected Void doInBackground(Void... voids) {
                // The loop runs until the task is cancelled, by a new adapter or by the gallery
                // leaving its window; the cancel's interrupt ends the sleep.
                while (!isCancelled()) {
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back in a window after leaving one, the rotation starts again.
        if (task != null && task.isCancelled()) {
            setAdapter(adapter);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        // Out of its window (as when its activity is destroyed), the gallery stops rotating and
        // frees the thread.
        if (task != null) {
            task.cancel(true);
        }
        super.onDetachedFromWindow();
    }
}
