/*
 * Drives DriveService end to end under Robolectric through Phone. GPS fixes go in through the
 * LocationManager, map tiles come from the servers that Stubs.start runs, and results are read
 * from DriveService's static mode, trip and lastSaved, from Store, and from the posted
 * notification. setUp grants location and sets the clock t, and drive and mapAt move t, lat and
 * lon, which later calls in the same test continue from.
 */
package com.selsalix.drivescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;

import com.selsalix.drivescope.DriveService.Mode;
import com.selsalix.drivescope.stubs.Stubs;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    Phone p;
    long t;
    double lat, lon;

    @Before public void setUp() throws Exception { Stubs.start(); p = new Phone().location(); t = System.currentTimeMillis(); }

    /** n fixes a second apart along a bearing, at a steady speed. */
    void drive(double mps, double brg, int n) {
        for (int i = 0; i < n; i++) {
            // Fixes are one second apart, so each step moves mps meters along brg from the last
            // point.
            double[] q = Geo.move(lat, lon, brg, mps);
            lat = q[0]; lon = q[1]; t += 1000;
            p.fix(t, lat, lon, mps, brg);
        }
    }

    /** Waits for the Overpass stand-in's tile to reach OsmClient's disk cache. */
    void mapAt(double la, double lo) throws Exception {
        lat = la; lon = lo;
        // A standing fix gives the service a position to fetch the tile for. The loop then waits
        // up to about 10 s for its file.
        p.fix(t, lat, lon, 0, 90);
        File f = new File(Store.limitsDir(p.app), OsmClient.PREFIX + Osm.key(la, lo) + ".json");
        for (int i = 0; i < 100 && !f.exists(); i++) Thread.sleep(100);
        assertTrue(f.exists());
    }

    void manual() {
        p.start();
        assertEquals("ok", p.ms.startTrip());
        // idle hands the service that startTrip asked for to DriveService, which must then be in
        // TRIP.
        p.idle();
        assertEquals(Mode.TRIP, DriveService.mode);
    }

    @Test public void aManualTripIsRecordedAndSaved() throws Exception {
        manual();
        mapAt(28.4811, -81.4595);
        // 60 fixes at 13.4 m/s (about 30 mph) heading east cover about 804 m, which the saved
        // meters check within 30 m.
        drive(13.4, 90, 60);
        JSONObject live = new JSONObject(p.ms.live());
        assertEquals(30, live.getInt("mph"));
        assertEquals(35, live.getInt("limit"));
        assertEquals("Main Street", live.getString("road"));
        assertTrue(live.getBoolean("manual"));

        p.ms.stopTrip();
        p.idle();
        Trip saved = Store.trip(p.app, DriveService.lastSaved);
        assertNotNull(saved);
        assertTrue(saved.manual);
        assertEquals(800, saved.meters, 30);
        assertTrue(saved.pts.size() > 5);
        assertTrue(saved.score.total > 0);
        Notification n = shadowOf(p.app.getSystemService(NotificationManager.class)).getNotification(DriveService.NOTE_SAVED);
        assertEquals("Viaje guardado", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent carries the trip's start time as its "trip" extra.
        assertEquals(saved.start, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("trip", 0));
        assertEquals(Mode.WATCH, DriveService.mode);
    }

    @Test public void watchingStartsAndEndsAnAutomaticTrip() throws Exception {
        Store.setName(p.app, "Ana");
        p.start();
        p.idle();
        assertEquals(Mode.WATCH, DriveService.mode);
        lat = 28.4811; lon = -81.4595;
        p.fix(t, lat, lon, 0, 90);
        t += 15_000;                      // watching asks for a fix every 15 s
        drive(13.4, 90, 1);
        // A single fast fix while watching moves the service to PROBE, and forty more make it a
        // TRIP.
        assertEquals(Mode.PROBE, DriveService.mode);
        drive(13.4, 90, 40);
        assertEquals(Mode.TRIP, DriveService.mode);
        assertFalse(DriveService.trip.trip.manual);
        // 32 standing fixes 10 s apart, 320 s in all, end the automatic trip and bring the service
        // back to WATCH.
        for (int i = 0; i < 32; i++) { t += 10_000; p.fix(t, lat, lon, 0, 90); }
        assertEquals(Mode.WATCH, DriveService.mode);
        Trip saved = Store.trip(p.app, DriveService.lastSaved);
        assertFalse(saved.manual);
        // 41 fixes of 13.4 m give about 549 m, which is above 500.
        assertTrue(saved.meters > 500);
    }

    @Test public void brakesAndSpeedingBecomeEvents() throws Exception {
        // The alert setting goes into the preferences before the trip starts, so that speeding
        // alerts vibrate.
        p.app.getSharedPreferences("drivescope", 0).edit().putString("settings", "{\"alert\":\"vib\"}").commit();
        manual();
        mapAt(28.4815, -81.4450);
        drive(27, 0, 15);                 // 60 mph on Lake Road, posted 45
        // Three fixes at 21, 15 and 9 m/s, each 6 m/s slower than the one before, are the brake.
        for (double v = 21; v >= 9; v -= 6) drive(v, 0, 1);
        // Ten seconds at 9 m/s (about 20 mph), under the posted 45, close the speeding run so that
        // it is saved with the trip.
        drive(9, 0, 10);
        assertTrue(shadowOf(p.app.getSystemService(Vibrator.class)).isVibrating());
        p.ms.stopTrip();
        p.idle();
        Trip saved = Store.trip(p.app, DriveService.lastSaved);
        assertEquals(1, saved.count(Ev.SPEED));
        assertEquals(1, saved.count(Ev.BRAKE));
        Ev sp = saved.evs.stream().filter(e -> e.type.equals(Ev.SPEED)).findFirst().get();
        assertEquals(45, sp.limit, 0);
        assertEquals("Lake Road", sp.road);
    }

    @Test public void autoOffStopsWatchingButNotATripAndOffStopsTheService() throws Exception {
        Store.setName(p.app, "Ana");
        p.start();
        p.idle();
        assertEquals(Mode.WATCH, DriveService.mode);
        p.ms.saveSettings("{\"auto\":false}");
        // While the service is only watching, turning auto off runs no service and leaves the mode
        // OFF.
        assertNull(p.idle());
        assertEquals(Mode.OFF, DriveService.mode);

        assertEquals("ok", p.ms.startTrip());
        p.idle();
        // During a trip, the same setting leaves the trip running.
        p.ms.saveSettings("{\"auto\":false}");
        p.idle();
        assertEquals(Mode.TRIP, DriveService.mode);
        long start = DriveService.trip.trip.start;
        // The OFF action stops the service and saves the running trip first, which is why
        // lastSaved equals its start.
        DriveService.start(p.act, "com.selsalix.drivescope.OFF");
        assertNull(p.idle());
        assertEquals(Mode.OFF, DriveService.mode);
        assertEquals(start, DriveService.lastSaved);
    }

    @Test public void bootStartsWatchingOnlyWithAutoAndLocation() throws Exception {
        BootReceiver boot = new BootReceiver();
        Intent i = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Only fine and coarse location are granted here. Without background location, a boot
        // starts nothing.
        boot.onReceive(p.app, i);
        assertNull(shadowOf(p.app).getNextStartedService());
        p.grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boot.onReceive(p.app, i);
        assertEquals("com.selsalix.drivescope.WATCH", shadowOf(p.app).getNextStartedService().getAction());
        Store.saveSettings(p.app, new JSONObject().put("auto", false));
        boot.onReceive(p.app, i);
        assertNull(shadowOf(p.app).getNextStartedService());
        // Without fine location, nothing starts even with auto back on.
        shadowOf(p.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Store.saveSettings(p.app, new JSONObject().put("auto", true));
        boot.onReceive(p.app, i);
        assertNull(shadowOf(p.app).getNextStartedService());
    }

    @Test public void recoverLeavesARecordingTripAlone() {
        manual();
        // recover run during a recording keeps live.json and adds nothing to the index.
        Store.recover(p.app);
        assertTrue(new File(p.app.getFilesDir(), "live.json").exists());
        assertEquals(0, Store.index(p.app).length());
    }
}
