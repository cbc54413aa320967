package mobi.telvania.android.widget;

/**
 * <p/>
 * A LoaderListener to toggle a progress bar visibility when the loading of the data is beginning and when it is finish.
 */
public interface LoaderListener {

    /**
     * When the loading of the data is beginning.
     */
    void begin();

    /**
     * When the loading of the data is finish.
     */
    void end();
}
