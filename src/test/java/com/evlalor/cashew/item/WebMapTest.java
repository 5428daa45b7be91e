package com.evlalor.cashew.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import server.WebService;

/**
 * The web and map tabs of the standalone park guide: the park page from the web service; the map's
 * markers, balloon, a balloon tap opening its link, map and satellite, the list of the markers, the
 * map following the user's first location; a map link with tags and search filters its markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "host.webmap") // a sandbox of its own: the app starts as a new process
public class WebMapTest {

    @Test
    public void webAndMapTabs() throws Exception {
        Host host = new Host(true);
        try {
            host.start();
            host.tap("No");
            host.tap("Park");
            assertTrue(host.screen().contains("web (content): " + WebService.baseUrl() + "webservice/content?app_id=1001&link=tt%3A%2F%2Fweb%2F20"));

            host.tap("Map");
            GoogleMap map = ((MapView) host.find("mapview")).getMap();
            assertEquals(3, map.getMarkers().size());
            host.tap("Main cable");
            assertTrue(host.screen().contains("(balloon open: Main cable | 1 Lake Road)"));
            host.tap("Main cable");
            assertTrue(host.screen().contains("#0 Opening hours"));
            host.back();
            host.menu("Satellite");
            assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
            host.menu("Map");
            assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

            // the first location fix reloads the markers with their distances
            assertEquals("2 Lake Road", map.getMarkers().get(1).getSnippet());
            host.location(48.8575, 2.3515);
            String snippet = map.getMarkers().get(1).getSnippet();
            assertTrue(snippet, snippet.endsWith("2 Lake Road") && snippet.length() > "2 Lake Road".length());
            host.menu("List");
            assertTrue(host.screen().contains("#0 Kicker"));
            host.location(48.8570, 2.3530);
            assertTrue(host.screen().contains("#0 Shop"));
            host.waitFor(40_000); // the list takes a fix every 30 s
            host.location(48.8575, 2.3515);
            assertTrue(host.screen().contains("#0 Kicker"));
            host.back();

            // a map link with tags
            host.tap("News");
            host.tap("Park opens at 10");
            host.tap("Cables and shop on the map");
            map = ((MapView) host.find("mapview")).getMap();
            assertEquals(3, map.getMarkers().size());
            host.tap("shop");
            assertEquals(1, map.getMarkers().size());
            assertEquals("Shop", map.getMarkers().get(0).getTitle());
            host.tap("shop");
            assertEquals(3, map.getMarkers().size());
            host.tap("Search"); // its search field stays open while the markers reload
            host.type("search", "shop");
            assertEquals(1, map.getMarkers().size());
            assertTrue(host.screen().contains("field (search) = \"shop\""));
        } finally {
            host.stop();
        }
    }
}
