package com.selsalix.drivescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.selsalix.drivescope.stubs.Device;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static Trip trip(long start, int brakes, double miles) {
        TripRecorder r = new TripRecorder(start, false, 1, 5, false);
        Trip t = r.finish(start + 600_000, false);
        t.meters = miles * 1609.344;
        for (int i = 0; i < brakes; i++) t.evs.add(new Ev(Ev.BRAKE, start + i * 1000, 28.48, -81.45, 30, 0.4, false));
        t.rescore();
        return t;
    }

    @Test public void startsOnThePageAndOpensATripFromTheExtra() throws Exception {
        Phone p = new Phone().start();
        assertEquals("file:///android_asset/index.html", shadowOf(p.web).getLastLoadedUrl());
        assertNotNull(p.ms);
        assertTrue(Store.read(p.act.getAssets().open("index.html")).contains("MS.state()"));
        Phone q = new Phone().start(new Intent(p.app, MainActivity.class).putExtra("trip", 42L));
        assertEquals("file:///android_asset/index.html#trip=42", shadowOf(q.web).getLastLoadedUrl());
    }

    @Test public void nameCarAndSettingsGoThroughTheBridge() throws Exception {
        Phone p = new Phone().start();
        p.ms.setName("  <Ana>\n María ");
        JSONObject s = new JSONObject(p.ms.state());
        assertEquals("Ana María", s.getString("name"));
        assertTrue(s.getString("greeting").endsWith(", Ana María"));
        assertFalse(s.getBoolean("carAsked"));
        assertEquals(0, s.getInt("limitTiles"));

        p.ms.saveCar("{\"kind\":\"moto\",\"make\":\"Honda\"}");
        assertEquals("Honda", new JSONObject(p.ms.car()).getString("make"));
        assertTrue(new JSONObject(p.ms.state()).getBoolean("carAsked"));
        p.ms.saveCar("no es json");
        assertEquals("Honda", new JSONObject(p.ms.car()).getString("make"));

        p.ms.saveSettings("{\"tol\":8}");
        JSONObject set = new JSONObject(p.ms.state()).getJSONObject("settings");
        assertEquals(8, set.getInt("tol"));
        assertTrue(set.getBoolean("auto"));
        assertEquals("ambos", set.getString("alert"));
        assertTrue(set.getBoolean("online"));
        assertEquals(8.0, Store.tol(p.act), 0);
    }

    @Test public void skipCarMarksTheCarAsked() throws Exception {
        Phone p = new Phone().start();
        p.ms.skipCar();
        assertTrue(new JSONObject(p.ms.state()).getBoolean("carAsked"));
        assertEquals("{}", p.ms.car());
    }

    @Test public void tripsAreListedOpenedAndDeleted() throws Exception {
        Phone p = new Phone().start();
        Store.save(p.act, trip(1_700_000_000_000L, 1, 3));
        Store.save(p.act, trip(1_700_000_900_000L, 0, 5));
        JSONArray list = new JSONArray(p.ms.trips());
        assertEquals(2, list.length());
        assertEquals(1_700_000_900_000L, list.getJSONObject(0).getLong("start"));

        JSONObject t = new JSONObject(p.ms.trip("1700000000000"));
        assertEquals(1, t.getInt("brake"));
        assertEquals(5.0, t.getDouble("tol"), 0);
        assertEquals(5, t.getJSONObject("scoreDetail").getJSONArray("parts").length());
        assertEquals("{}", p.ms.trip("x"));
        assertEquals("{}", p.ms.trip("5"));

        p.ms.deleteTrip("1700000000000");
        assertEquals(1, new JSONArray(p.ms.trips()).length());
        p.ms.deleteAll();
        assertEquals(0, new JSONArray(p.ms.trips()).length());
    }

    @Test public void statsCountTheDaysInTheWindow() throws Exception {
        Phone p = new Phone().start();
        ZoneId z = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(z);
        long noon = today.atTime(12, 0).atZone(z).toInstant().toEpochMilli();
        Store.save(p.act, trip(today.atStartOfDay(z).toInstant().toEpochMilli() + 60_000, 2, 10));
        Store.save(p.act, trip(noon - 6 * 86_400_000L, 0, 4));
        Store.save(p.act, trip(today.minusDays(7).atTime(23, 0).atZone(z).toInstant().toEpochMilli(), 0, 6));

        JSONObject w = new JSONObject(p.ms.stats(7));
        assertEquals(2, w.getInt("trips"));
        assertEquals(14.0, w.getDouble("miles"), 0.01);
        assertEquals(2, w.getInt("brake"));
        JSONArray days = w.getJSONArray("perDay");
        assertEquals(7, days.length());
        assertEquals(today.toString(), days.getJSONObject(6).getString("date"));
        assertEquals(1, days.getJSONObject(0).getInt("trips"));
        assertTrue(days.getJSONObject(3).isNull("score"));
        assertEquals(Score.label(w.getInt("score")), w.getString("label"));

        JSONObject m = new JSONObject(p.ms.stats(30));
        assertEquals(3, m.getInt("trips"));
        assertEquals(30, m.getJSONArray("perDay").length());
        assertTrue(Stats.compute(new JSONArray(), System.currentTimeMillis(), 7, z).isNull("score"));
    }

    @Test public void recoverSavesALeftSnapshotAsInterrupted() throws Exception {
        Phone p = new Phone();
        TripRecorder r = new TripRecorder(1_700_000_000_000L, true, 1, 5, false);
        TripRecorder.Ctx c = new TripRecorder.Ctx();
        c.screenOn = c.unlocked = true; c.lastUnlockT = 1_700_000_002_000L;
        for (long t = 5000; t <= 6000; t += 1000) r.feed(new Fix(1_700_000_000_000L + t, 28.48, -81.45, 9, 0, 5), c);
        Store.snapshot(p.app, r.snapshot(1_700_000_060_000L));
        p.start();
        Trip t = Store.trip(p.act, 1_700_000_000_000L);
        assertTrue(t.interrupted);
        assertEquals(1_700_000_060_000L, t.end);
        assertEquals(1, t.unlocks);                                       // unlocked while moving
        assertFalse(new File(p.app.getFilesDir(), "live.json").exists());
    }

    @Test public void tilesComeFromDiskOtherRequestsAreEmptiedAndAssetsLoad() throws Exception {
        Phone p = new Phone().start();
        File dir = Store.tilesDir(p.act);
        Files.write(new File(dir, "15_9000_13000.png").toPath(), new byte[]{1, 2, 3});
        WebResourceResponse r = p.web.getWebViewClient().shouldInterceptRequest(p.web, Device.request("https://tile.openstreetmap.org/15/9000/13000.png"));
        assertEquals("image/png", r.getMimeType());
        assertEquals(3, r.getData().readAllBytes().length);
        WebResourceResponse e = p.web.getWebViewClient().shouldInterceptRequest(p.web, Device.request("https://example.com/track.js"));
        assertEquals(0, e.getData().readAllBytes().length);
        assertNull(p.web.getWebViewClient().shouldInterceptRequest(p.web, Device.request("file:///android_asset/vehicles/body_sedan.webp")));
        assertTrue(new JSONObject(p.ms.state()).has("mapMB"));
        p.ms.clearMap();
        assertEquals(0, dir.list().length);
    }
}
