/*
 * Builds the map pin bitmap and its anchor. It uses the configured pin image from the cache with
 * configured offsets scaled to the screen, or else the bundled default pin with fixed offsets. The
 * anchor is the fraction of the icon's width and height at which the pin touches the map.
 */
package com.evlalor.cashew.map;

import android.graphics.Bitmap;

import com.evlalor.cablepark.R;
import com.evlalor.cashew.config.AppGlobals;
import com.evlalor.cashew.data.cache.CacheManager;
import com.evlalor.cashew.tool.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PinMarker {
    public Bitmap icon;
    public float anchorX;
    public float anchorY;

    public PinMarker() throws JSONException {
        icon = null;
        float centerOffsetX = 0;
        float centerOffsetY = 0;
        float scale = UiUtils.getScreenScale();

        JSONObject markerGroup = AppGlobals.appConfig.getPins();
        String iconUrl;
        // getString and getInt throw JSONException when the url or offset keys are missing.
        if (markerGroup != null && UiUtils.isTruthy(iconUrl = markerGroup.getString("url"))) {
            String bitmapPath = CacheManager.getFilePath(AppGlobals.appConfig.getAppKey(), iconUrl);
            icon = CacheManager.getBitmap(bitmapPath);
            centerOffsetX = markerGroup.getInt("centerOffset_x") * scale;
            centerOffsetY = markerGroup.getInt("centerOffset_y") * scale;
        }

        // This fallback also runs when the configured bitmap is not in the cache, and it replaces
        // any configured offsets.
        if (icon == null) {
            icon = CacheManager.getBitmapByResource(R.drawable.default_pin);
            centerOffsetX = 17 * scale;
            centerOffsetY = -30 * scale;
        }

        float iconWidth = icon.getWidth();
        float iconHeight = icon.getHeight();
        // With a width of 40 and an offset of 10 this gives (20 - 10) / 40 = 0.25. With a height
        // of 60 and an offset of -30 it gives (30 + 30) / 60 = 1.0, the bottom edge.
        anchorX = (iconWidth / 2 - centerOffsetX) / iconWidth;
        anchorY = (iconHeight / 2 - centerOffsetY) / iconHeight;
    }
}
