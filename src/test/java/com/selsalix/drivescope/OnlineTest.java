/*
 * Runs the app jobs that reach network servers, inside a Phone with MainActivity started and the
 * local servers that Stubs.start brings up, with Stubs.HOSTS holding a port per host name. Bridge
 * calls answer later through a script on the page, so vpic and testTomTom use Phone.js to wait for
 * that callback and cut its JSON argument out. The tests cover Overpass tiles matched to roads,
 * vPIC make, model and VIN lookups (also with the host unreachable), TomTom key checks, and map
 * tiles passing through the WebViewClient.
 */
package com.selsalix.drivescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.selsalix.drivescope.stubs.Device;
import com.selsalix.drivescope.stubs.Stubs;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs that go out to the servers, answered by the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    static final String KEY = "StubKey0123456789abcdefABCDEF0123";
    static final String VPIC = "vpic.nhtsa.dot.gov";
    /**
     * Kept static so that it survives from one test instance to the next. The first setUp records
     * the vPIC port, and each later setUp writes it back after vpicDownAnswersOffline pointed the
     * host at port 1.
     */
    static Integer vpicPort;
    Phone p;

    @Before public void setUp() throws Exception {
        Stubs.start();
        if (vpicPort == null) vpicPort = Stubs.HOSTS.get(VPIC); else Stubs.HOSTS.put(VPIC, vpicPort);
        p = new Phone().start();
    }

    @Test public void aDownloadedTileGivesPostedAndClassLimits() throws Exception {
        OsmClient c = new OsmClient(Store.limitsDir(p.app));
        List<Osm.Tile> tiles = c.around(28.4811, -81.4590, System.currentTimeMillis());
        // The tile is fetched in the background, so around is asked again every 100 ms, for up to
        // about 10 s, until it returns tiles.
        for (int i = 0; i < 100 && tiles.isEmpty(); i++) { Thread.sleep(100); tiles = c.around(28.4811, -81.4590, System.currentTimeMillis()); }
        Osm.Match m = Osm.match(tiles, 28.4811, -81.4590, 90, 5, -1, Double.NaN, 70, 50);
        assertEquals("Main Street", m.road());
        assertEquals(Osm.OSM, m.src);
        assertEquals(35, m.limit, 0);
        // The ramp point is expected to take its limit from the road class (src CLASS), not from a
        // posted tag, and 45 is that class value for motorway_link.
        Osm.Match ramp = Osm.match(tiles, 28.4830, -81.4548, 20, 5, -1, Double.NaN, 70, 50);
        assertEquals("motorway_link", ramp.way.hw);
        assertEquals(Osm.CLASS, ramp.src);
        assertEquals(45, ramp.limit, 0);
        c.shutdown();
    }

    String vpic(String op, String arg, int year, String kind) throws Exception {
        // Waits for a script such as vpicDone("r1",{...}) and keeps what lies between the first
        // comma and the final character, here {...}.
        String js = p.js(() -> p.ms.vpic(op, arg, year, kind, "r1"), "vpicDone(\"r1\",");
        return js.substring(js.indexOf(',') + 1, js.length() - 1);
    }

    @Test public void vpicListsMakesAndModelsAndDecodesAVin() throws Exception {
        JSONObject makes = new JSONObject(vpic("makes", "", 0, "carro"));
        assertEquals("[\"Toyota\",\"Honda\",\"Ford\",\"Jeep\",\"RAM\",\"Tesla\"]", makes.getJSONArray("makes").toString());
        // The kind argument changes the list: the same make and year give motorcycles for moto and
        // cars for carro.
        assertEquals("[\"PCX150\",\"Rebel 500\"]", new JSONObject(vpic("models", "Honda", 2020, "moto")).getJSONArray("models").toString());
        assertEquals("[\"Civic\",\"Odyssey\"]", new JSONObject(vpic("models", "Honda", 2020, "carro")).getJSONArray("models").toString());
        JSONObject vin = new JSONObject(vpic("vin", "4T1BF1FK5CU123456", 0, "carro"));
        assertTrue(vin.getBoolean("ok"));
        assertEquals("Toyota", vin.getString("make"));
        assertEquals(2012, vin.getInt("year"));
        assertEquals("sedan", vin.getString("body"));
    }

    @Test public void vpicDownAnswersOffline() throws Exception {
        // Nothing listens on port 1, so for this test the vPIC host cannot be reached.
        Stubs.HOSTS.put(VPIC, 1);
        JSONObject makes = new JSONObject(vpic("makes", "", 0, "moto"));
        assertFalse(makes.getBoolean("ok"));
        assertTrue(makes.getBoolean("offline"));
        assertTrue(new JSONObject(vpic("vin", "4T1BF1FK5CU123456", 0, "carro")).getString("error").startsWith("Sin conexión"));
    }

    JSONObject testTomTom() throws Exception {
        // From ttDone({...}) it keeps the text after the first '(' up to the last character, which
        // is the JSON object.
        String js = p.js(p.ms::testTomTom, "ttDone(");
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    @Test public void tomTomKeysAreCheckedStoredAndTested() throws Exception {
        assertEquals("Primero pega tu clave", testTomTom().getString("msg"));
        // A key with a space inside is refused and nothing is stored. The padded key below is
        // accepted, so outer spaces are trimmed, and the mask shows only its last four characters.
        assertFalse(new JSONObject(p.ms.setTomTomKey("abc 123")).getBoolean("ok"));
        assertEquals("", Store.ttKey(p.app));
        JSONObject set = new JSONObject(p.ms.setTomTomKey(" " + KEY + " "));
        assertTrue(set.getBoolean("ok"));
        assertEquals("••••••••0123", set.getString("mask"));
        JSONObject ok = testTomTom();
        assertTrue(ok.getBoolean("ok"));
        assertEquals(35, ok.getInt("limit"));
        assertEquals("Main Street", ok.getString("road"));

        // A well-formed key that the server answers with 403. The reply must carry the same
        // message that TomTom.explain gives for that code.
        p.ms.setTomTomKey("Unknown0123456789abcdefABCDEF0123");
        JSONObject bad = testTomTom();
        assertFalse(bad.getBoolean("ok"));
        assertEquals(TomTom.explain(403, ""), bad.getString("msg"));
    }

    @Test public void mapTilesAreDownloadedOnceIntoTheCache() throws Exception {
        // The tile URL goes through the activity's WebViewClient. The first byte 0x89 starts the
        // PNG signature, and the cache file is named zoom_x_y.png.
        WebResourceResponse r = p.web.getWebViewClient().shouldInterceptRequest(p.web, Device.request("https://tile.openstreetmap.org/15/9000/13000.png"));
        assertEquals("image/png", r.getMimeType());
        assertEquals((byte) 0x89, r.getData().readAllBytes()[0]);
        assertTrue(new File(Store.tilesDir(p.app), "15_9000_13000.png").exists());
    }
}
