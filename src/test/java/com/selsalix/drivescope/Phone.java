/*
 * Test helper: the app as a phone runs it under Robolectric, with MainActivity started, its
 * WebView and MS bridge at hand, the main looper run on demand and DriveService driven by
 * stubs.Services.
 */
package com.selsalix.drivescope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selsalix.drivescope.stubs.Services;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> ctl;
    MainActivity act;
    WebView web;
    MainActivity.Bridge ms;

    Phone() { Services.reset(); }

    Phone grant(String... perms) { shadowOf(app).grantPermissions(perms); return this; }

    Phone location() { return grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); }

    Phone start(Intent i) {
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        act = ctl.get();
        web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        ms = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("MS");
        return this;
    }

    Phone start() { return start(new Intent(app, MainActivity.class)); }

    /** Runs what is posted to the main thread, then hands started services to DriveService. */
    DriveService idle() {
        shadowOf(Looper.getMainLooper()).idle();
        DriveService s = Services.run();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** One GPS fix, as the LocationManager delivers it. */
    void fix(long t, double lat, double lon, double mps, double bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(t); l.setLatitude(lat); l.setLongitude(lon); l.setSpeed((float) mps); l.setBearing((float) bearing);
        l.setAccuracy(5); l.setElapsedRealtimeNanos(t * 1_000_000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a bridge call and waits for the next js() call the page gets that contains the text. */
    String js(Runnable call, String part) throws InterruptedException {
        String before = shadowOf(web).getLastEvaluatedJavascript();
        call.run();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String s = shadowOf(web).getLastEvaluatedJavascript();
            if (s != null && s != before && s.contains(part)) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("the page got no " + part);
    }
}
