package com.evlalor.cashew.item.map;

import com.evlalor.cashew.map.LocatedPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One marker of a map tab; its position is LocatedPoint's latitude and longitude.
 */
public class MapItem extends LocatedPoint {
	public String title;
	public String address;
	public String image;
	public String url;
	public List<String> tags = new ArrayList<String>();

	public MapItem() {
	}

	public String getDistanceLabel() {
		return formatDistance();
	}
}
