/*
 * Fills one shared balloon view with the details of the pin that matches a map marker, and returns
 * that view for display. The constructor inflates the layout once, caches its child views and
 * styles the text fields for the tab. Every later call to getInfoContents rebinds those same views in place, so
 * the balloon always reflects the pin bound last. Pictures come from CacheManager when they are
 * cached; otherwise an ImageLoadTask loads them, with the marker as its callback. After
 * setListInfo supplies a config with a sub-form, the quick access button opens FormListActivity
 * for that sub-form.
 */
package com.evlalor.cashew.forms.list.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crash.reporting.ErrorReporter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.evlalor.cablepark.R;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.forms.ImageLoadTask;
import com.evlalor.cashew.forms.callstack.Call;
import com.evlalor.cashew.forms.list.FormListActivity;
import com.evlalor.cashew.forms.list.FormListConfig;
import com.evlalor.cashew.item.CellStyles;
import com.evlalor.cashew.tool.AppUtils;

import java.util.HashMap;

import org.json.JSONException;

public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Pins keyed by the string that marker.getId() returns; the caller's map is stored by reference,
     * so later changes to it are visible here.
     */
    private HashMap<String, MarkerItem> pins;
    private RelativeLayout pictureContainer;
    private ImageView pictureView;
    private ProgressBar progressBar;
    private TextView ownerView;
    private TextView firstFieldView;
    private TextView secondFieldView;
    private TextView thirdFieldView;
    private TextView timestampView;
    private ImageButton quickAccessButton;
    private ImageView callStackIndicator;

    /**
     * Stays null until setListInfo is called, and while it is null the quick access button is
     * hidden.
     */
    private FormListConfig listInfo;
    private String tabKey;
    private String formUuid;

    /**
     * Inflated once and reused for every marker, so each bind must set the visibility of every
     * view again or state from the previous pin carries over.
     */
    private final View balloonView;

    public MarkerInfoAdapter(Activity context, HashMap<String, MarkerItem> pins, String formUuid, String tabKey) {
        balloonView = context.getLayoutInflater().inflate(R.layout.form_map_balloon, null);
        if (balloonView != null) {
            progressBar = (ProgressBar) balloonView.findViewById(R.id.progress);
            pictureView = (ImageView) balloonView.findViewById(R.id.picture);
            pictureContainer = (RelativeLayout) balloonView.findViewById(R.id.picture_container);
            ownerView = (TextView) balloonView.findViewById(R.id.owner);
            firstFieldView = (TextView) balloonView.findViewById(R.id.field1);
            secondFieldView = (TextView) balloonView.findViewById(R.id.field2);
            thirdFieldView = (TextView) balloonView.findViewById(R.id.field3);
            timestampView = (TextView) balloonView.findViewById(R.id.timestamp);
            quickAccessButton = (ImageButton) balloonView.findViewById(R.id.quick_access);
            callStackIndicator = (ImageView) balloonView.findViewById(R.id.callStackIndicator);
        }
        this.pins = pins;
        this.formUuid = formUuid;
        this.tabKey = tabKey;
        this.listInfo = null;

        // Styling runs only once because the same views serve every marker.
        bindItemFields();
    }

    public void setListInfo(FormListConfig listInfo) {
        this.listInfo = listInfo;
    }

    /**
     * All five style calls share one try, so a JSONException from the first call leaves the later
     * views unstyled; the exception is printed and reported, not rethrown.
     */
    private void bindItemFields() {
        try {
            CellStyles.applyTitleStyle(firstFieldView, tabKey, true, true);
            CellStyles.applyDetailsStyle(secondFieldView, tabKey, true, true);
            CellStyles.applyDetailsStyle(thirdFieldView, tabKey, true, true);
            CellStyles.applyCaptionStyle(timestampView, tabKey);
            CellStyles.applyCaptionStyle(ownerView, tabKey);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.logException(e);
        }
    }

    /**
     * Blank text uses GONE rather than INVISIBLE, so the row takes no space instead of leaving an
     * empty gap.
     */
    private void setTextOrHide(TextView view, String field) {
        if (AppUtils.isAnyBlank(field)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(field);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When marker.getId() matches no pin, nothing is rebound and the balloon keeps whatever the
     * previous bind left in it.
     */
    private void bindBalloon(final Marker marker) {
        final MarkerItem item = pins.get(marker.getId());
        if (item != null) {
            setTextOrHide(ownerView, item.userName);
            setTextOrHide(timestampView, AppUtils.isAnyBlank(item.timestamp) ? "" : " - " + item.timestamp);
            setTextOrHide(firstFieldView, item.firstField);
            setTextOrHide(secondFieldView, item.secondField);
            setTextOrHide(thirdFieldView, item.thirdField);

            // A null callState means nothing is pending and the indicator is hidden; WAITING shows
            // the upload icon, CONFLICTED shows the conflict icon, and any other state shows the
            // error icon.
            if (item.callState != null) {
                if (item.callState == Call.CallState.WAITING) {
                    callStackIndicator.setImageResource(R.drawable.ic_form_upload);
                } else if (item.callState == Call.CallState.CONFLICTED) {
                    callStackIndicator.setImageResource(R.drawable.ic_form_conflict);
                } else {
                    callStackIndicator.setImageResource(R.drawable.ic_form_error);
                }
                callStackIndicator.setVisibility(View.VISIBLE);
            } else {
                callStackIndicator.setVisibility(View.GONE);
            }

            // Only pictureId decides whether a picture is shown; pictureUrl supplies the extension
            // for the cache key and the download source.
            if (!AppUtils.isAnyBlank(item.pictureUuid)) {
                pictureContainer.setVisibility(View.VISIBLE);
                String extension = AppUtils.getUrlExtension(item.pictureFileName);
                String assetPath = CacheManager.getAssetPath(item.uuid, item.pictureUuid, extension);
                // On a cache hit the bitmap shows at once and the progress bar becomes INVISIBLE,
                // keeping its space in the container; on a miss the spinner shows while the task
                // loads the image into pictureView.
                if (CacheManager.contains(assetPath)) {
                    pictureView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    pictureView.setImageBitmap(CacheManager.getBitmap(assetPath));
                } else {
                    pictureView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    ImageLoadTask task = new ImageLoadTask(item.uuid, item.pictureFileName, item.pictureUuid, pictureView, progressBar);
                    task.setInfoWindowMarker(marker);
                    AppUtils.executeTask(task);
                }
            } else {
                pictureContainer.setVisibility(View.GONE);
            }

            if (listInfo != null) {
                // A subFormId of -1 means no sub-form is configured, so there is nothing for the
                // button to open.
                if (listInfo.quickAccessFormId == -1) {
                    quickAccessButton.setVisibility(View.GONE);
                } else {
                    quickAccessButton.setVisibility(View.VISIBLE);
                    quickAccessButton.setFocusable(false);
                    quickAccessButton.setFocusableInTouchMode(false);
                    // The listener is replaced on every bind and captures this item, so a click
                    // always opens the sub-form list of the pin bound last.
                    quickAccessButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View quickAccess) {
                            Context context = quickAccess.getContext();
                            String url = "tt://formList/" + formUuid + "/" + listInfo.quickAccessFormId;
                            String parentXPath = listInfo.quickAccessSectionId + "-0-" + listInfo.quickAccessFieldId;
                            Intent i = new Intent(context, FormListActivity.class);
                            i.putExtra("kwUrl", url);
                            i.putExtra("kwTabKey", tabKey);
                            i.putExtra("parentFormInstanceUuid", item.uuid);
                            i.putExtra("parentFormInstanceXPath", parentXPath);
                            // The Intent is only started when the view still yields a context.
                            if (context != null) {
                                context.startActivity(i);
                            }
                        }
                    });
                }
            } else {
                quickAccessButton.setVisibility(View.GONE);
            }
        }
    }

    // Binds the balloon to the marker and returns it.
    @Override
    public View getInfoContents(final Marker marker) {
        // Each call hands back the same balloonView instance, rebound for this marker.
        bindBalloon(marker);
        return balloonView;
    }

    // No custom view for this case.
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }
}
