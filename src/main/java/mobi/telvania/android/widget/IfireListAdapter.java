package mobi.telvania.android.widget;

import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.telvania.android.IfireApplication;
import mobi.telvania.android.IfireHttpGetAsyncTask;

import org.json.JSONObject;

/**
 * <p/>
 * An IfireListAdapter.
 */
public abstract class IfireListAdapter extends SimpleAdapter {

    /**
     * Is the adapter is already loading data ?
     */
    protected boolean busy = false;

    /**
     * Have the loading of data finished ?
     */
    protected boolean finished = false;

    /**
     * The params uses in the loading of the data.
     */
    protected Map<String, String> params = new HashMap<String, String>();

    /**
     * The application.
     */
    protected IfireApplication application;

    /**
     * The data.
     */
    protected List<Map<String, Object>> data;

    /**
     * The url of the web service that returns the data.
     */
    protected String url;

    /**
     * The loader listener.
     */
    private LoaderListener loaderListener;

    /**
     * The page request last started.
     */
    private IfireHttpGetAsyncTask task;

    /**
     * Constructor.
     *
     * @param url         The url of the web service that returns the data
     * @param application The application
     * @param data        The data
     * @param resource    The layout file
     * @param from        A list of column names that will be added to the Map associated with each item
     * @param to          The views that should display column in the data items
     */
    public IfireListAdapter(String url, IfireApplication application, List<Map<String, Object>> data, int resource,
                            String[] from, int[] to) {
        // The same list is shared with SimpleAdapter, so add() must append to it for new rows to
        // show.
        super(application, data, resource, from, to);

        this.application = application;
        this.data = data;
        this.url = url;
    }

    /**
     * Returns the loader listener.
     *
     * @return The loader listener
     */
    public LoaderListener getLoaderListener() {
        return loaderListener;
    }

    /**
     * Sets the loader listener.
     *
     * @param loaderListener The loader listener
     */
    public void setLoaderListener(LoaderListener loaderListener) {
        this.loaderListener = loaderListener;
    }

    /**
     * Returns the data.
     *
     * @return The data
     */
    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * Sets the data.
     *
     * @param data The data
     */
    public void setData(List<Map<String, Object>> data) {
        // SimpleAdapter keeps the list given to the constructor, so the rows are copied into it.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(data);
        this.data.clear();
        this.data.addAll(rows);
        notifyDataSetChanged();
    }

    /**
     * Returns the parameters.
     *
     * @return The parameters
     */
    public Map<String, String> getParams() {
        return this.params;
    }

    /**
     * Returns the URL of the web service.
     *
     * @return The URL of the web service
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * To known if this adapter is loading data.
     *
     * @return <code>true</code> if this adapter is loading data
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * To known if this adapter has finish to load data from the web service.
     *
     * @return <code>true</code> if this adapter has finish to load data from the web service
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * To set if this adapter is busy loading data.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * To set if this adapter has finished loading data.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Sets the parameters.
     *
     * @param params The parameters
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Sets the web service URL.
     *
     * @param url The web service URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * To reload the all data.
     */
    public void reload() {
        // A page still loading belongs to the old rows, so its answer is dropped.
        if (this.task != null) {
            this.task.cancel(false);
        }
        // Clears in place so SimpleAdapter, which holds the same list, sees the empty data too.
        this.data.clear();
        notifyDataSetChanged();
        this.finished = false;
        this.busy = false;

        load();
    }

    /**
     * To load the data.
     */
    public void load() {
        // Only one request runs at a time, and none after the last page has arrived.
        if (!this.isFinished() && !this.isBusy()) {
            this.setBusy(true);

            if (loaderListener != null) {
                loaderListener.begin();
            }

            IfireHttpGetAsyncTask ifireHttpGetAsyncTask = new IfireHttpGetAsyncTask(application, url) {

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    super.onPostExecute(jsonObject);

                    if (jsonObject != null && jsonObject.optBoolean("success") && jsonObject.has("data")) {
                        // Checked before add(): if the total minus this page's size equals the
                        // rows already shown, this page is the last one. For example, total 25,
                        // page of 5, 20 shown means finished.
                        if (jsonObject.optInt("total") - jsonObject.optJSONArray("data").length() == getCount()) {
                            setFinished(true);
                        }

                        // Responses lacking success or data add nothing and do not mark loading
                        // finished, so a later scroll retries.
                        add(jsonObject);
                    }

                    // busy is cleared on every response, including null, so load() can be called
                    // again.
                    setBusy(false);

                    if (loaderListener != null) {
                        loaderListener.end();
                    }
                }
            };

            // Offset is the number of rows already held; pages are always 10 rows.
            this.params.put("offset", String.valueOf(this.getCount()));
            this.params.put("limit", "10");

            // The task gets its own copy, which later loads cannot change while it runs.
            this.task = ifireHttpGetAsyncTask;
            ifireHttpGetAsyncTask.execute(new HashMap<String, String>(params));
        }
    }

    /**
     * Adds the items of the JSON response.
     *
     * @param jsonObject The response
     */
    protected abstract void add(JSONObject jsonObject);
}
