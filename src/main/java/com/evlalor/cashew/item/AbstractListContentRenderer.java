package com.evlalor.cashew.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.activity.CashewActivity;
import com.evlalor.cashew.activity.TabStackEntry;
import com.evlalor.cashew.activity.fragment.BaseTabFragment;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.CacheEntry;
import com.evlalor.cashew.data.CacheException;
import com.evlalor.cashew.data.DataManager;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.item.itemlist.ItemListAdapter;
import com.evlalor.cashew.item.map.MapFragment;
import com.evlalor.cashew.item.tab.ContentItem;
import com.evlalor.cashew.tool.AppUtils;
import com.evlalor.cashew.tool.UiUtils;
import com.evlalor.cashew.tool.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base renderer for list cells: binds item JSON to views, loads images one at a time and refreshes
 * its list when its fragment starts.
 */
public abstract class AbstractListContentRenderer {
    /**
     * List controller responsible for refreshing this renderer when data is ready
     */
    protected ItemListAdapter.RefreshCallback listController;

    /**
     * Name of the configuration to use.
     */
    protected String configName;

    /**
     * Key for this item.
     */
    protected String listKey;

    /**
     * A LayoutInflator object to use
     */
    protected LayoutInflater inflater;


    /**
     * A placeholder image
     */
    protected Bitmap placeholder = null;

    // Utility fields for loading images asynchronously
    protected List<ImageRequest> pendingImages;
    /**
     * True while an ImageLoadTask is running; it makes sure only one load runs at a time.
     */
    protected boolean loadingImage;
    /**
     * Matches file names such as 640x480_photo.jpg, whose leading dimensions are used to size the
     * image view.
     */
    protected Pattern imageSizePattern;

    /**
     * Observers of this list
     */
    protected List<DataSetObserver> observers;

    /**
     * Handlers for events on the fragment containing this renderer
     */
    protected ItemFragmentCallbacks lifecycleCallbacks;

    public AbstractListContentRenderer(ItemListAdapter.RefreshCallback listController, LayoutInflater inflater, String configName, String listKey) {
        this.listController = listController;
        this.configName = configName;
        this.listKey = listKey;
        this.inflater = inflater;

        pendingImages = new ArrayList<ImageRequest>();
        loadingImage = false;
        imageSizePattern = Pattern.compile("[0-9]+x[0-9]+_.*");
        observers = new ArrayList<DataSetObserver>();
        // Each renderer starts with its own callbacks, so the refresh flag is not shared between
        // renderers.
        lifecycleCallbacks = new FragmentCallbacks();
    }

    /**
     * Handle an action for this item.
     * Subclasses should implement actions relevant to them by using this method.
     *
     * @param context The context to use
     * @param item    A JSONObject containing the item data
     */
    public abstract void handleAction(Context context, JSONObject item);

    /**
     * Retrieve the list contained in this item.
     *
     * @param listKey The key to use to identify the list.
     * @param item    A JSONObject containing the item data
     * @return a JSONArray containing the list specification for this list
     */
    public abstract JSONArray getItemList(String listKey, JSONObject item);

    /**
     * Create a view for the given item.
     *
     * @param history     The items forming a history for this list.
     * @param convertView The view to recycle. Should be null if a new view is needed.
     * @param parent      The parent view containing the cell
     * @param item        A JSONObject containing the item data
     * @return a list cell rendered with this item's data
     * @throws JSONException
     */
    public abstract View createView(JSONArray history, View convertView, ViewGroup parent, JSONObject item) throws JSONException;

    /**
     * Retrieve the item with the given key from the cache.
     *
     * @param itemKey The key of the item to retrieve
     * @return the item in cache
     */
    public abstract CacheEntry getItem(String itemKey) throws CacheException;

    /**
     * Display the options menu for this item.
     *
     * @param menu     The options menu in which options will be placed.
     * @param inflater A menu inflater that can be used to populate the menu from a menu XML resource.
     */
    public abstract void createOptionsMenu(Menu menu, MenuInflater inflater);

    /**
     * Handle menu item selection.
     *
     * @param item The menu item that was selected.
     * @return <code>true</code> if this item handled the selection, <code>false</code> if it should be propagated to other fragments
     */
    public abstract boolean onMenuItemSelected(MenuItem item);

    /**
     * Gets a MapFragment for this list.
     */
    public abstract MapFragment getMapFragment();

    /**
     * Returns whether the item rendered is ready for display. If the handler of the item is not available,
     * the item is opened through that handler instead.
     *
     * @param fragment The fragment containing this item
     * @return true if this item is ready, false otherwise
     */
    protected boolean isItemReady(final BaseTabFragment fragment) {
        // A null handler means the item is always treated as ready.
        final ContentItem handler = ItemOpener.findHandler(UrlUtils.getLinkType(listKey));
        if (handler != null && !handler.isAvailable()) {
            final CashewActivity activity = ((CashewActivity) fragment.getActivity());
            // Removing the fragment and opening the item are posted, so they run after the current
            // lifecycle callback returns instead of changing the tab stack during it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // Remove the current fragment from its tab stack
                    TabStackEntry tabEntry = activity.getTabPagerAdapter().getCurrentTab().peek();
                    fragment.remove();
                    // The item is reopened only if the top of the tab stack does not already show
                    // a valid fragment for this handler, which avoids opening it twice.
                    if (tabEntry == null || !handler.supports(tabEntry.getFragment())) {
                        handler.openItem(activity, configName, listKey, null);
                    }
                }
            });
            // Returning false keeps the caller from refreshing a fragment that is about to be
            // removed.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Add an observer to this list
     *
     * @param obs The observer to add
     */
    public void addObserver(DataSetObserver obs) {
        observers.add(obs);
    }

    /**
     * Remove an observer from this list
     *
     * @param obs The observer to remove
     */
    public void removeObserver(DataSetObserver obs) {
        observers.remove(obs);
    }

    /**
     * Retrieve the fragment lifecycle hooks to be bound to the fragments containing this renderer
     *
     * @return a ItemFragmentCallbacks object to add or remove to the lifecycle hooks of a fragment
     */
    public ItemFragmentCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Fill a TextView with a date localized using the given format. The localized text is stored in the item
     * under the path suffixed with "_computed" and reused on later calls.
     *
     * @param textView The text view to fill
     * @param item     The item to look in for the text
     * @param path     The path in the specification where to find a date to localize
     * @param format   The input date format
     */
    protected void bindLocalizedText(TextView textView, JSONObject item, String path, String format) {
        // The formatted date is cached in the item under path + "_computed", so each date is
        // parsed only once per item.
        String text = getStringByPath(item, path + "_computed");
        if (text == null) {
            text = getStringByPath(item, path);
            if (text != null) {
                Context context = textView.getContext().getApplicationContext();
                text = AppUtils.formatParsedDate(context, text, format);
                // The cached value is written only when a source date exists, so an item without a
                // date is looked up again on each bind.
                putStringByPath(item, path + "_computed", text);
            }
        }

        if (text == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Fill a TextView with the given text, hiding the view if the text is empty. A text equal to "null" is treated as empty.
     *
     * @param textView The text view to fill
     * @param item     The item to look in for the text
     * @param path     The path in the specification where to find text to use. Sub-paths are separated by the '/' character
     */
    protected void bindText(TextView textView, JSONObject item, String path) {
        bindFirstHtmlText(textView, item, new String[]{path}, false);
    }

    /**
     * Fill a TextView with the first non-null text found from a list of given paths, hiding the view if no non empty text is found. A text equal to "null" is treated as empty.
     *
     * @param textView The text view to fill
     * @param item     The item to look in for the text
     * @param paths    An array of paths in the specification where to find text to use. Sub-paths are separated by the '/' character
     */
    protected void bindFirstText(TextView textView, JSONObject item, String[] paths) {
        bindFirstHtmlText(textView, item, paths, false);
    }

    /**
     * Fill a TextView with the given text, adding links if allowed and hiding it if the text is empty. A text equal to "null" is treated as empty.
     *
     * @param textView  The text view to fill
     * @param item      The item to look in for the text
     * @param path      The path in the specification where to find text to use. Sub-paths are separated by the '/' character
     * @param allowHTML A boolean to enable links
     */
    protected void bindHtmlText(TextView textView, JSONObject item, String path, boolean allowHTML) {
        bindFirstHtmlText(textView, item, new String[]{path}, allowHTML);
    }

    /**
     * Fill a TextView with the first non-null text found from a list of given paths, hiding the view if no non empty text is found. The text is formatted as HTML and clickable links are added if the allowHTMLAndLinks flag is set. A text equal to "null" is treated as empty.
     *
     * @param textView          The text view to fill
     * @param item              The item to look in for the text
     * @param paths             An array of paths in the specification where to find text to use. Sub-paths are separated by the '/' character
     * @param allowHTMLAndLinks A boolean to enable links
     */
    protected void bindFirstHtmlText(TextView textView, JSONObject item, String[] paths, boolean allowHTMLAndLinks) {
        for (String path : paths) {
            String text = getStringByPath(item, path);

            // The literal string "null" from the data is treated as absent, like a missing value.
            if (text != null && text.equals("null")) {
                text = null;
            }

            // Empty paths are skipped so the next path is tried; the view is hidden only when
            // every path is empty.
            if (text == null || text.equals("")) {
                continue;
            }

            // Bind the text
            textView.setVisibility(View.VISIBLE);

            if (allowHTMLAndLinks) {
                // First add HTML spans for formatting, keeping line breaks
                textView.setText(Html.fromHtml(text.replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);
                // Linkify replaces each URL span, and every new one is swapped for a CustomURLSpan
                // with the same range and flags, which draws links bold without underline.
                if (Linkify.addLinks(textView, Linkify.WEB_URLS)) {
                    Spannable spannable = (Spannable) textView.getText();
                    for (URLSpan url : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                        int start = spannable.getSpanStart(url);
                        int end = spannable.getSpanEnd(url);
                        int flags = spannable.getSpanFlags(url);
                        spannable.removeSpan(url);
                        spannable.setSpan(new CustomURLSpan(url.getURL()), start, end, flags);
                    }

                    textView.setText(spannable);
                    textView.setLinksClickable(true);
                }
            } else {
                textView.setText(Html.fromHtml(text.replace("\n", "<br/>")));
            }
            // Only the first non-empty path is bound.
            return;
        }

        // If we get here, all elements were empty
        textView.setVisibility(View.GONE);
    }

    /**
     * Fill an ImageView with an image at the given path, hiding the container if there is no image URL.
     *
     * @param target The view to fill
     * @param item   The item to look in for the image
     * @param path   The path in the specification where to find an image to use. Sub-paths are separated by the '/' character
     */
    protected void bindImage(ViewGroup imageContainer, ImageView target, ProgressBar progressBar, JSONObject item, String path, boolean autorotate) throws JSONException {
        String url = getStringByPath(item, path);
        if (UiUtils.isTruthy(url)) {
            imageContainer.setVisibility(View.VISIBLE);
            // The tag records which URL the view is waiting for; a load that finishes for a
            // recycled view is ignored when its tag no longer matches.
            target.setTag(url);

            // First check that there is no loaded image
            String cachePath = CacheManager.getFilePath(AppGlobals.appConfig.getAppKey(), url);
            // Only the memory cache is checked on the UI thread; file and network loads are
            // queued to a background task.
            Bitmap bitmap = CacheManager.getBitmapFromMemory(cachePath);

            if (bitmap != null) {
                target.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                target.setImageBitmap(bitmap);
            } else {
                // INVISIBLE rather than GONE keeps the image's space reserved while the progress
                // bar shows.
                target.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

                ImageRequest req = new ImageRequest();
                req.url = url;
                req.progressView = progressBar;
                req.target = target;
                req.expectedTag = url;
                enqueueImageRequest(req);
            }

            // Set the correct dimensions as declared in the URL
            String filename = url.substring(url.lastIndexOf('/') + 1);
            if (imageSizePattern.matcher(filename).matches()) {
                String dimension = filename.substring(0, filename.indexOf("_"));

                // Apply image scaling
                String[] sizes = dimension.split("x");
                ViewGroup.LayoutParams params = target.getLayoutParams();

                int width = Integer.parseInt(sizes[0]);
                int height = Integer.parseInt(sizes[1]);

                // Apply scaling for the actual screen dimension
                int target_width = CellStyles.getContentWidth(target.getContext().getApplicationContext(), configName, false);
                if (width > target_width) {
                    // The height is scaled by the same factor as the width. Example: 1200x800
                    // shown at a width of 600 gives a height of round(600 / 1200 * 800) = 400.
                    height = Math.round(target_width / Float.parseFloat(sizes[0]) * Integer.parseInt(sizes[1]));
                    width = target_width;
                }

                // If we want to rotate the content to landscape and the user is in landscape
                int orientation = imageContainer.getContext().getResources().getConfiguration().orientation;
                if (autorotate && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape both sides are multiplied by screenHeight / screenWidth,
                    // fitting the image to the wider side; for example 480x320 on a 480 by 800
                    // screen becomes 800x533.
                    float factor = (float) AppGlobals.screenHeight / AppGlobals.screenWidth;
                    width *= factor;
                    height *= factor;
                }

                params.width = width;
                params.height = height;

                target.setLayoutParams(params);
            }

        } else {
            imageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set the visibility of an accessory arrow accordingly to the URL and kTableViewAccessoryColor fields of the given item.
     * If there is a line url and a specified accessory color, the arrow will be shown.
     * Otherwise, the arrow will be hidden.
     *
     * @param view The ImageView potentially holding an arrow icon
     * @param item The data item to check
     */
    protected void updateAccessoryVisibility(ImageView view, JSONObject item) throws JSONException {
        String configName = this.configName;
        JSONObject item_config = AppGlobals.appConfig.getTab(configName);
        JSONObject tableConfig = item_config.getJSONObject("kTableView");
        String line_url = item.optString("URL", "");
        // The arrow is shown only when the line has a non-empty URL and the table config sets an
        // accessory color; a missing kTableView entry throws instead.
        if (line_url.equals("") || tableConfig.isNull("kTableViewAccessoryColor")) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A custom clickable span drawn bold and without underline
     */
    protected class CustomURLSpan extends URLSpan {
        public CustomURLSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }

        @Override
        public void onClick(android.view.View widget) {
            super.onClick(widget);
        }
    }

    /**
     * Retrieve a value as a string for the given path
     *
     * @param item The item to look in
     * @param path The path to follow for this object. Sub-paths are separated by the '/' character
     * @return a string with the value corresponding to that path, or null if there is no such string
     */
    protected String getStringByPath(JSONObject item, String path) {
        String[] items = path.split("/");
        for (int i = 0; i < items.length; i++) {
            if (i == items.length - 1) {
                // The last path segment is read as a string; numbers and other values come back as
                // their string form, and a missing key returns null.
                return item.optString(items[i], null);
            } else {
                // An intermediate segment that is not a JSON object ends the walk with null.
                item = item.optJSONObject(items[i]);
                if (item == null) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Store a value as a string for the given path
     *
     * @param item   The item to store in
     * @param path   The path to follow to store this object. Sub-paths are separated by the '/' character
     * @param string The value to store for that particular path
     */
    protected void putStringByPath(JSONObject item, String path, String string) {
        String[] items = path.split("/");
        for (int i = 0; i < items.length; i++) {
            if (i == items.length - 1) {
                try {
                    // Intermediate objects are never created; if one is missing the value is
                    // dropped without an error.
                    item.put(items[i], string);
                } catch (JSONException e) {
                    e.printStackTrace();
                    com.crash.reporting.ErrorReporter.logException(e);
                }
            } else {
                item = item.optJSONObject(items[i]);
                if (item == null) {
                    break;
                }
            }
        }
    }

    /**
     * Returns a title view telling that the item is not supported by this renderer
     *
     * @param convertView The view to recycle
     * @param parent      The parent container
     * @return a title view based on the given view
     */
    protected View getOrCreateTitleView(View convertView, ViewGroup parent) throws JSONException {
        TitleViewHolder holder = null;
        View view;

        // A recycled view is reused only when it was made here; any other convertView (a
        // renderer's own title row has the same layout) gets a fresh inflate.
        if (convertView != null && convertView.getTag() instanceof TitleViewHolder) {
            view = convertView;
            holder = (TitleViewHolder) convertView.getTag();
        } else {
            view = inflater.inflate(R.layout.list_title, parent, false);

            holder = new TitleViewHolder();
            holder.layoutId = R.layout.list_title;
            holder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);

            // Title styling is applied only when the view is first inflated, because recycled
            // title views already have it.
            CellStyles.applyTitleStyle(holder.titleView, configName, true, true);
        }

        holder.titleView.setText(R.string.item_not_supported_by_renderer);

        return view;
    }

    /**
     * A view holder identifying the layout it was created for
     */
    public class BaseViewHolder {
        public int layoutId;

        protected BaseViewHolder() {
        }
    }

    private class TitleViewHolder extends BaseViewHolder {
        TextView titleView;

        private TitleViewHolder() {
            super();
        }
    }

    /**
     * A task that loads an image from the cache or downloads it
     */
    protected class ImageLoadTask extends AsyncTask {
        private ImageRequest request;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((ImageRequest[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyBitmap((Bitmap) result);
        }

        /**
         * Runs in the background: it tries the file cache first, then downloads, scales and caches
         * the bitmap. It returns null when no app config is loaded or when caching fails.
         */
        protected Bitmap loadBitmap(ImageRequest... params) {
            if (AppGlobals.appConfig == null) return null;

            loadingImage = true;
            Bitmap bitmap = null;

            try {
                request = params[0];

                // Read from file
                String appName = AppGlobals.appConfig.getAppKey();
                String path = CacheManager.getFilePath(appName, request.url);
                bitmap = CacheManager.getBitmap(path);
                if (bitmap == null) {
                    bitmap = DataManager.downloadBitmap(request.url, path, appName);
                    // scale the bitmap
                    if (bitmap != null) {
                        // Downloaded bitmaps are scaled to the portrait content width before
                        // caching, so the cached copy has the same size in either orientation.
                        bitmap = UiUtils.scaleToWidth(bitmap, CellStyles.getContentWidth(request.target.getContext().getApplicationContext(), configName, true));
                        CacheManager.putBitmap(path, bitmap);
                    }
                }
            } catch (CacheException e) {
                bitmap = null;
            }

            return bitmap;
        }

        /**
         * Method applying the bitmap to the source once loaded
         *
         * @param bitmap the bitmap loaded by this task
         */
        protected void applyBitmap(Bitmap bitmap) {
            // Handle null bitmap loading
            if (bitmap != null && request.target != null && request.target.getTag().toString().equals(request.expectedTag)) {
                if (request.progressView != null) {
                    request.progressView.setVisibility(View.GONE);
                }
                request.target.setVisibility(View.VISIBLE);
                if (request.target instanceof ImageView) {
                    ((ImageView) request.target).setImageBitmap(bitmap);
                } else {
                    BitmapDrawable drawable = new BitmapDrawable(request.target.getContext().getResources(), bitmap);
                    drawable.setDither(true);
                    UiUtils.setBackgroundCompat(request.target, drawable);
                }
            }

            // This starts the next queued request after the current one finishes, so requests are
            // loaded one at a time in the order they were added.
            if (pendingImages.size() > 0) {
                AppUtils.executeTask(new ImageLoadTask(), new ImageRequest[]{pendingImages.remove(0)});
            } else {
                loadingImage = false;
            }
        }
    }

    /**
     * A container class to hold a Request object
     */
    protected class ImageRequest {
        public View progressView = null;
        public String expectedTag;
        public String url;
        public View target;

        public ImageRequest() {
        }
    }

    /**
     * Enqueue a new image to load
     *
     * @param request the ImageRequest to enqueue
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected synchronized void enqueueImageRequest(ImageRequest request) {
        // When a load is already running the request just waits in the queue, and the running task
        // starts it when it finishes.
        pendingImages.add(request);
        if (!loadingImage) {
            loadingImage = true;
            AppUtils.executeTask(new ImageLoadTask(), new ImageRequest[]{pendingImages.remove(0)});
        }
    }

    /**
     * Callback for events concerning a list, used to notify subclasses
     */
    public class FragmentCallbacks implements ItemFragmentCallbacks {
        private boolean needsRefresh;

        @Override
        public void onFragmentCreated(final BaseTabFragment fragment) {
            // Refresh fragment at start
            needsRefresh = true;
        }

        @Override
        public void onFragmentActivityResult(BaseTabFragment fragment, int requestCode, int resultCode, Intent data) {
            // Do nothing by default
        }

        @Override
        public void onFragmentStarted(BaseTabFragment fragment) {
            // Fragment in foreground, refresh data when possible
            if (needsRefresh && isItemReady(fragment)) {
                // The list refreshes only once after creation; later starts do not reload unless
                // the fragment is created again.
                listController.onRefresh(false);
                needsRefresh = false;
            }
        }

        @Override
        public void onFragmentViewCreated(BaseTabFragment fragment, View view, Bundle savedInstanceState) {
            // Do nothing by default
        }

        @Override
        public void onFragmentDestroyed(BaseTabFragment fragment) {
            // Do nothing by default
        }
    }
}
