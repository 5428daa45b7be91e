package com.evlalor.cashew.forms.fields;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.forms.FieldOption;
import com.evlalor.cashew.forms.FormManager;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.PerformanceTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Spinner adapter over form-instance maps, keyed by their "uuid" entry. A null entry in the list
 * stands for the empty choice and is looked up under the key "".
 */
public class SelectFieldAdapter implements SpinnerAdapter {

    private List<Map<String, Object>> items;
    private Map<String, String> labels;
    private Map<String, String> descriptions;
    private String key;
    private List<Map<String, Object>> visibleItems;
    private List<DataSetObserver> observers = new ArrayList<>();
    private List<Integer> ids;


    /**
     * The list passed in is sorted in place, and at first it is also the visible list. Label and
     * description maps are filled before sorting because the comparator reads labels.
     */
    public SelectFieldAdapter(String key, List<Map<String, Object>> items, List<Integer> fields, final int sortFieldId, final boolean descending) {
        this.key = key;
        this.items = items;
        this.visibleItems = items;
        this.ids = fields;

        labels = new HashMap<String, String>();
        descriptions = new HashMap<String, String>();

        // calculate join of the labels of all the fields
        PerformanceTimer performanceTimer = new PerformanceTimer("SelectFieldInstancesAdapter", "compute labels");
        for(Map<String, Object> item : this.items) {
            // Several null items all collapse onto the single "" entry, so they share one empty
            // label.
            if (item == null) {
                labels.put("", "");
                descriptions.put("", "");
                continue;
            }
            String uuid = (String)item.get("uuid");
            String label = FormManager.joinValues(item, this.ids);
            String description = FormManager.buildCacheKey(item, this.ids);
            labels.put(uuid, label);
            descriptions.put(uuid, description);
        }
        performanceTimer.finish(PerformanceTimer.Result.OK);

        // Sort by the sort field ascending or descending
        // if the field id is -1 sort by the text values of the items
        PerformanceTimer sortTimer = new PerformanceTimer("SelectFieldInstancesAdapter", "sort");
        // Collections.sort needs a comparator that is consistent both ways. Here compare(x, null)
        // gives 1 while compare(null, x) gives -1, so nulls still order first.
        Collections.sort(this.items, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> first, Map<String, Object> second) {
                return compareItems(first, second);
            }
            public int compareItems(Map<String, Object> lhs, Map<String, Object> rhs) {
                // Starting at 1 means a null or empty right-hand side sorts before the left one.
                int result=1;
                // if one item is empty use empty as first or last
                if (lhs == null) {
                    result = rhs == null ? 0 : -1;
                } else if (rhs != null) {
                    // the result is positive or negative based on the order
                    // if the field is given sort by field values
                    // use the item values instead
                    if (sortFieldId == -1) {
                        String uuidLhs = (String) lhs.get("uuid");
                        String uuidRhs = (String) rhs.get("uuid");
                        // This relies on every non-null item having a label. A uuid missing from
                        // the map makes this throw.
                        result = labels.get(uuidLhs).compareTo(labels.get(uuidRhs));
                    } else {
                        List<String> fieldLhs = FormManager.getFieldValues(lhs, sortFieldId);
                        List<String> fieldRhs = FormManager.getFieldValues(rhs, sortFieldId);
                        // Items with no value in the sort field sort first, the same way null
                        // items do.
                        if (fieldLhs == null || fieldLhs.size() == 0) {
                            result = (fieldRhs == null || fieldRhs.size() == 0) ? 0 : -1;
                        } else if (fieldRhs != null && fieldRhs.size() != 0) {
                            String valueLhs = fieldLhs.get(0);
                            String valueRhs = fieldRhs.get(0);
                            result = valueLhs.compareTo(valueRhs);
                        }
                    }
                    // Only comparisons between two non-null items are reversed. A null lhs is
                    // never reversed, so the empty choice remains first even when sorting descending.
                    if (descending) {
                        result = result * -1;
                    }
                }
                return result;
            }
        });
        sortTimer.finish(PerformanceTimer.Result.OK);

    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return visibleItems.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, which changes after filtering. That is why hasStableIds returns
        // false.
        return position;
    }

    /**
     * Get the type of View that will be created by getView(int, android.view.View,
     * android.view.ViewGroup) for the specified item.
     *
     * @param position The position of the item within the adapter's data set whose view type we
     *                 want.
     * @return An integer representing the type of View. Two views should share the same type if one
     * can be converted to the other in getView(). Note: Integers must be in the range 0 to
     * getViewTypeCount() - 1.
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the root View of
     * the XML file.
     *
     * @param position    The position of the item within the adapter's data set of the item whose
     *                    view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible
     *                    to convert this view to display the correct data, this method can create a
     *                    new view. Heterogeneous lists can specify their number of view types, so
     *                    that this View is always of the right type (see getViewTypeCount() and
     *                    getItemViewType(int)).
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView result;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            result = (TextView)inflater.inflate(R.layout.form_field_select_item, parent, false);
        } else {
            result = (TextView)convertView;
        }

        Map<String, Object> item = visibleItems.get(position);
        // Null items map to "", matching the key used for them in the constructor.
        String uuid = item == null ? "" : (String)item.get("uuid");
        String label = labels.get(uuid);

        // apply item style
        result.setText(label);
        try {
            // A style error is reported, but the row is still returned with its text set.
            CellStyles.applyDetailsStyle(result, key);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report(e);
        }

        return result;
    }

    /**
     * <p>Returns the number of types of Views that will be created by
     * {@link #getView(int, View, ViewGroup)}. Each type represents a set of views that can be
     * converted in {@link #getView(int, View, ViewGroup)}. If the adapter always returns the same
     * type of View for all items, this method should return 1.</p>
     * <p/>
     * <p>This method will only be called when the adapter is set on the
     * the {@link android.widget.AdapterView}.</p>
     *
     * @return The number of types of Views that will be created by this adapter
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * @return true if this adapter doesn't contain any data.  This is used to determine
     * whether the empty view should be displayed.  A typical implementation will return
     * getCount() == 0 but since getCount() includes the headers and footers, specialized
     * adapters might want a different behavior.
     */
    @Override
    public boolean isEmpty() {
        return visibleItems.size() == 0;
    }

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    /**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    // the drop-down rows use the same views as the closed spinner
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /**
     * Searches only the visible, filtered items. Returns -1 when nothing matches. An empty uuid
     * matches the null item.
     */
    public int indexOfUuid(String uuid) {
        // use the adapter to check what values and positions to check
        for(int i = 0; i < visibleItems.size(); i++) {
            Map<String, Object> item = visibleItems.get(i);
            // Throws if the uuid argument is null, or if an item has no "uuid" entry.
            if (item == null && uuid.equals("") || item != null && item.get("uuid").equals(uuid)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Labels come out in visible order, so index i matches getItem(i).
     */
    public String[] getLabels() {
        String[] result = new String[visibleItems.size()];
        int i = 0;
        for(Map<String, Object> item : visibleItems) {
            String uuid = item == null ? "" : (String)item.get("uuid");
            String label = labels.get(uuid);
            result[i++] = label;
        }
        return result;
    }

    /**
     * Looks across all items, not only the visible ones, so this works for entries that are
     * filtered out.
     */
    public String getLabel(String uuid) {
        return labels.get(uuid);
    }

    public String getDescription(String uuid) {
        return descriptions.get(uuid);
    }

    /**
     * Filter the contents of the given list according to the constraint.
     * The results are posted on the UI thread and the referenced list will be informed of this change
     *
     * @param constraint Restrain query
     */
    public void filterAsync(int fieldPosition, List<FieldOption> constraint) {
        FilterItemsTask task = new FilterItemsTask(fieldPosition, constraint);
        AppUtils.executeTask(task);
    }

    /**
     * Returns the visible position of the first item with the given value in fieldId, or -1. An
     * empty value also matches the null item.
     */
    public int findPositionOfValue(int fieldId, String fieldValue) {
        int i = 0;
        for(Map<String, Object> item : visibleItems) {
            if (item != null) {
                List<String> itemFieldValues = FormManager.getFieldValues(item, fieldId);
                // Assumes getFieldValues returns a non-null list for non-null items.
                for(String itemFieldValue : itemFieldValues) {
                    if (itemFieldValue.equals(fieldValue)) {
                        return i;
                    }
                }
            } else if (fieldValue.equals("")) {
                // the empty item matches an empty value
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Builds a new visible list in the background, then swaps it in on the UI thread in
     * onPostExecute.
     */
    private class FilterItemsTask extends AsyncTask<Void, Void, Void> {

        private List<Map<String, Object>> results = new ArrayList<>();
        private int position;
        private List<FieldOption> targetItems;

        public FilterItemsTask(int position, List<FieldOption> targetItems) {
            this.position = position;
            this.targetItems = targetItems;
        }

        @Override
        protected Void doInBackground(Void... super_params) {

            for (Map<String, Object> value : items) {
                if (value == null) {
                    // The empty choice always survives filtering.
                    results.add(null);
                    continue;
                }

                // Try to match the items with any of the previous choices
                List<String> sourceFieldValues = FormManager.getFieldValues(value, position);
                // An item is added once, on its first matching pair of values.
                matching:
                for (String sourceItem : sourceFieldValues) {
                    for (FieldOption targetItem : targetItems) {
                        if (targetItem.getText().equals(sourceItem)) {
                            results.add(value);
                            break matching;
                        }
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            publishFilterResults(result);
        }

        protected void publishFilterResults(Void results) {
            // mimic a dataset change
            for(DataSetObserver observer : observers) {
                observer.onInvalidated();
            }
            visibleItems = this.results;
            for(DataSetObserver observer : observers) {
                observer.onChanged();
            }

        }
    }

}
