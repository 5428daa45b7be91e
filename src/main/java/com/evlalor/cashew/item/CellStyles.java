package com.evlalor.cashew.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.PagerTabStrip;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class offering utility methods to apply styles to UI widgets according to the style configuration for the given widget
 */
public class CellStyles {

    /**
     * Get the main cell title text color defined in the specification
     *
     * @param configName A configuration identifier
     * @return A color ready to be applied to the cell title text view
     * @throws JSONException
     */
    public static int getTitleColor(String configName) throws JSONException {
        return UiUtils.parseColor(AppGlobals.appConfig.getTab(configName).getJSONObject("kCellTitle").getString("kCellTitleColor"));
    }

    /**
     * Apply the given style to a PagerTabStrip widget
     *
     * @param strip      The widget to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyPagerTabStyle(PagerTabStrip strip, String configName) throws JSONException {
        // Retrieve the configuration
        JSONObject item_config = AppGlobals.appConfig.getTab(configName);
        JSONObject title_config = item_config.getJSONObject("kCellTitle");
        int labelTextColor = UiUtils.parseColor(title_config.getString("kCellTitleColor"));

        // Apply the style
        strip.setTextColor(labelTextColor);
        strip.setTabIndicatorColor(labelTextColor);
    }

    /**
     * Create a drawable to use as a tab indicator to mimic the way the navigation bar can be tinted
     *
     * @param configName A configuration identifier
     */
    public static Drawable createNavBarDrawable(String configName) {
        JSONObject item_config = AppGlobals.appConfig.getNavBar(configName);
        String color_str = item_config.optString("kNavBarTintColor");
        int color;
        // A six-digit color gets alpha "88" added so the tab indicator is partly transparent;
        // colors of any other length are used as given.
        if (color_str.length() == 6) {
            color = UiUtils.colorWithAlpha(color_str, "88");
        } else {
            color = UiUtils.parseColor(color_str);
        }

        Drawable untinted_drawable = new ColorDrawable(color);
        StateListDrawable new_drawable = new StateListDrawable();
        // The same drawable is used for all listed states, so the tab shows one tint in every
        // state.
        new_drawable.addState(new int[]{android.R.attr.state_selected}, untinted_drawable);
        new_drawable.addState(new int[]{android.R.attr.state_pressed}, untinted_drawable);
        new_drawable.addState(new int[]{android.R.attr.state_enabled}, untinted_drawable);
        new_drawable.addState(new int[]{android.R.attr.state_active}, untinted_drawable);

        return new_drawable;
    }

    /**
     * Apply the kCellTitle style to a TextView
     *
     * @param titleView  The widget to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyTitleStyle(TextView titleView, String configName) throws JSONException {
        applyTitleStyle(titleView, configName, false, false);
    }

    /**
     * Apply the kCellTitle style to a TextView. Lines can be not limited using ignoreLines but this is not recommended.
     *
     * @param titleView  The widget to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyTitleStyle(TextView titleView, String configName, boolean ignoreLines, boolean alwaysNormalColor) throws JSONException {
        JSONObject item_config = AppGlobals.appConfig.getTab(configName);
        JSONObject title_config = item_config.getJSONObject("kCellTitle");
        int title_color = UiUtils.parseColor(title_config.getString("kCellTitleColor"));
        if (alwaysNormalColor) {
            titleView.setTextColor(title_color);
        } else {
            int title_color_highlighted = UiUtils.parseColor(title_config.getString("kCellTitleHighlightedColor"));
            // The pressed-state color comes first because ColorStateList takes the first matching
            // entry; the empty state array then matches everything else.
            titleView.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, new int[]{}}, new int[]{title_color_highlighted, title_color}));
        }

        // Adjust the title size
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiUtils.decrement(title_config.getInt("kCellTitleFontSize")));
        titleView.setTypeface(Typeface.create(title_config.getString("kCellTitleFont"), Typeface.NORMAL));
        if (!ignoreLines) {
            titleView.setMaxLines(title_config.getInt("kCellTitleNumberOfLines"));
        }
    }

    /**
     * Apply the kCellDetails style to a TextView
     *
     * @param detailsView The widget to stylize
     * @param configName  A configuration identifier
     * @throws JSONException
     */
    public static void applyDetailsStyle(TextView detailsView, String configName) throws JSONException {
        applyDetailsStyle(detailsView, configName, false, false);
    }

    /**
     * Apply the kCellDetails style to a TextView
     *
     * @param detailsView The widget to stylize
     * @param configName  A configuration identifier
     * @throws JSONException
     */
    public static void applyDetailsStyle(TextView detailsView, String configName, boolean ignoreLines, boolean alwaysNormalColor) throws JSONException {
        JSONObject item_config = AppGlobals.appConfig.getTab(configName);
        JSONObject details_config = item_config.getJSONObject("kCellDetails");
        int details_color = UiUtils.parseColor(details_config.getString("kCellDetailsColor"));
        if (alwaysNormalColor) {
            detailsView.setTextColor(details_color);
        } else {
            int details_color_highlighted = UiUtils.parseColor(details_config.getString("kCellDetailsHighlightedColor"));
            detailsView.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, new int[]{}}, new int[]{details_color_highlighted, details_color}));
        }
        int linkColor = UiUtils.parseColor(details_config.getString("kCellDetailsLinkColor"));
        detailsView.setLinkTextColor(linkColor);

        // Adjust the details text size
        detailsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiUtils.decrement(details_config.getInt("kCellDetailsFontSize")));
        detailsView.setTypeface(Typeface.create(details_config.getString("kCellDetailsFont"), Typeface.NORMAL));
        if (!ignoreLines) {
            // When lines are limited, details are capped at two lines whatever the config says.
            detailsView.setMaxLines(2);
        }
        // Links are made non-clickable, so taps reach the cell instead of opening the link.
        detailsView.setLinksClickable(false);
    }

    /**
     * Apply the kCellDetails style to a button
     *
     * @param button     The widget to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyButtonStyle(Button button, String configName) throws JSONException {
        JSONObject item_config = AppGlobals.appConfig.getTab(configName);
        JSONObject details_config = item_config.getJSONObject("kCellDetails");
        int details_color = UiUtils.parseColor(details_config.getString("kCellDetailsColor"));
        int details_color_highlighted = UiUtils.parseColor(details_config.getString("kCellDetailsHighlightedColor"));
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, new int[]{}}, new int[]{details_color_highlighted, details_color}));

        // Adjust the details text size
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UiUtils.decrement(details_config.getInt("kCellDetailsFontSize")));
        button.setTypeface(Typeface.create(details_config.getString("kCellDetailsFont"), Typeface.NORMAL));
    }

    /**
     * Apply the kImageBorders style to a view. The color used is kTableViewSeparatorColor (or kNavBarTintColor if it is not defined)
     *
     * @param image      The view to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyGroupBorder(ViewGroup image, String configName) throws JSONException {
        applyGroupBorder(image, configName, false);
    }

    /**
     * Apply the kImageBorders style to a view. The color used is kTableViewSeparatorColor (or kNavBarTintColor if it is not defined)
     *
     * @param image      The view to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyGroupBorder(ViewGroup image, String configName, boolean isModal) throws JSONException {
        JSONObject item_config = AppGlobals.appConfig.getTab(configName);
        if (item_config.getString("kImageBorders").equals("YES")) {
            JSONObject tableview_config = item_config.getJSONObject("kTableView");
            String borderColor;
            if (tableview_config.isNull("kTableViewSeparatorColor")) {
                // When no separator color is set, the nav bar tint color is used for the border.
                borderColor = AppGlobals.appConfig.getNavBar(configName).getString("kNavBarTintColor");
            } else {
                borderColor = tableview_config.getString("kTableViewSeparatorColor");
            }
            GradientDrawable border = new GradientDrawable();
            border.setShape(GradientDrawable.RECTANGLE);
            border.setStroke(2, UiUtils.parseColor(borderColor));
            border.setColor(Color.TRANSPARENT);

            // Apply the drawable to the container
            UiUtils.setBackgroundCompat(image, border);
            // This 3 px padding on each side and the 5 px side margins below make the 6 and 10 px
            // that getContentWidth subtracts.
            image.setPadding(3, 3, 3, 3);

            // Modal views keep their margins; only views in a list get the extra outer spacing.
            if (!isModal) {
                // Add additional padding to the outside by modifying the margins
                ViewGroup.LayoutParams params = image.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) params).setMargins(5, 9, 5, 9);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) params).setMargins(5, 9, 5, 9);
                }
                image.setLayoutParams(params);
            }
        }
    }

    /**
     * Compute the width of the available space for the content, subtracting the padding added by the style
     *
     * @param context        A context on which the orientation check will be done
     * @param configName     A configuration identifier
     * @param forceNoRotated Use the portrait width even for landscape screen orientations
     * @return Width in pixels minus padding/margins
     */
    public static int getContentWidth(Context context, String configName, boolean forceNoRotated) {
        int width;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !forceNoRotated) {
            // In landscape the screen height is used as the width, so screenWidth and screenHeight
            // are assumed to be the portrait dimensions.
            width = AppGlobals.screenHeight;
        } else {
            width = AppGlobals.screenWidth;
        }

        JSONObject config = AppGlobals.appConfig.getTab(configName);
        if (config != null && config.optString("kImageBorders", "").equals("YES")) {
            // Bordered cells lose 3 px padding on each side (6) and 5 px margin on each side (10);
            // for example, 720 becomes 704.
            width -= 6;
            width -= 10;
        }

        return width;
    }

    /**
     * Apply the kCellCaption style to a TextView
     *
     * @param widget     The view to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyCaptionStyle(TextView widget, String configName) throws JSONException {
        JSONObject captionStyle = AppGlobals.appConfig.getTab(configName).getJSONObject("kCellCaption");
        widget.setTextColor(UiUtils.parseColor(captionStyle.getString("kCellCaptionColor")));
        widget.setTextSize(TypedValue.COMPLEX_UNIT_DIP,UiUtils.decrement( captionStyle.getInt("kCellCaptionFontSize")));
        widget.setTypeface(Typeface.create(captionStyle.getString("kCellCaptionFont"), Typeface.NORMAL));
        // The caption background is the highlighted color with alpha "50" added.
        widget.setBackgroundColor(UiUtils.colorWithAlpha(captionStyle.getString("kCellCaptionHighlightedColor"), "50"));
    }

    /**
     * Apply the kCellTimestamp style to a TextView
     *
     * @param widget     The view to stylize
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyTimestampStyle(TextView widget, String configName) throws JSONException {
        JSONObject captionStyle = AppGlobals.appConfig.getTab(configName).getJSONObject("kCellTimestamp");
        widget.setTextColor(UiUtils.parseColor(captionStyle.getString("kCellTimestampColor")));
        widget.setTextSize(TypedValue.COMPLEX_UNIT_DIP,UiUtils.decrement( captionStyle.getInt("kCellTimestampFontSize")));
        widget.setTypeface(Typeface.create(captionStyle.getString("kCellTimestampFont"), Typeface.NORMAL));
    }

    /**
     * Apply the accessory color to an accessory arrow. If no color is specified, the view is left unchanged.
     *
     * @param widget     The view to stylize with a accessory color
     * @param configName A configuration identifier
     * @throws JSONException
     */
    public static void applyAccessoryColor(ImageView widget, String configName) throws JSONException {
        JSONObject tableConfig = AppGlobals.appConfig.getTab(configName).getJSONObject("kTableView");
        // Both a missing key and an explicit JSON null leave the arrow's color unchanged.
        if (tableConfig.has("kTableViewAccessoryColor") && !tableConfig.isNull("kTableViewAccessoryColor")) {
            widget.setColorFilter(UiUtils.parseColor(tableConfig.getString("kTableViewAccessoryColor")), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
