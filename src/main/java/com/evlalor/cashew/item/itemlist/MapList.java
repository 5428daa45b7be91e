/*
 * A ListView that refuses touches whose raw Y falls within the visible area of its
 * ItemListAdapter's visible map fragment, letting the map take them instead of the list scrolling;
 * touches elsewhere, or with any other adapter, behave as usual.
 */
package com.evlalor.cashew.item.itemlist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.evlalor.cashew.item.map.MapFragment;

public class MapList extends ListView {

	public MapList(Context context) {
		super(context);
	}

	public MapList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (allowsTouch(event))
			return super.onTouchEvent(event);
		else
			return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (allowsTouch(ev))
			return super.onInterceptTouchEvent(ev);
		else
			return false;
	}
	
	private boolean allowsTouch(MotionEvent event) {
		// disable scrolling list when touching over maps
		if(!(getAdapter() instanceof ItemListAdapter)) {
			return true;
		} else {
			ItemListAdapter adapter = (ItemListAdapter)getAdapter();
			MapFragment currentMap = adapter.getMapFragment();
			if(currentMap != null && currentMap.isVisible()) {
				Rect mapRect = new Rect();
				boolean isMapVisible = currentMap.getView().getGlobalVisibleRect(mapRect);
				float touchY = event.getRawY();
				// Only the vertical position is tested and both edges are excluded: with a map
				// spanning 200 to 600, a touch at 201 to 599 is refused.
				if(isMapVisible && touchY > mapRect.top && touchY < mapRect.bottom)
					return false;
				else
					return true;
			} else {
				return true;
			}
		}
	}
}
