/*
 * Stands in for Android's service manager under Robolectric, which only records the services an
 * app starts: run() hands each recorded start of DriveService to one live service, as the system
 * would, and destroys it once it has stopped itself.
 */
package com.selsalix.drivescope.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selsalix.drivescope.DriveService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Services {
    private static ServiceController<DriveService> svc;

    private Services() {}

    /** Delivers the pending starts; returns the live service, or null when there is none. */
    public static DriveService run() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            stopped();
            if (svc == null) svc = Robolectric.buildService(DriveService.class, i).create();
            svc.withIntent(i).startCommand(0, 1);
        }
        stopped();
        return svc == null ? null : svc.get();
    }

    private static void stopped() {
        if (svc != null && shadowOf(svc.get()).isStoppedBySelf()) { svc.destroy(); svc = null; }
    }

    /** Drops a service left by an earlier test (its Application is gone); DriveService's live state is static. */
    public static void reset() {
        if (DriveService.osm != null) DriveService.osm.shutdown();
        if (DriveService.tt != null) DriveService.tt.shutdown();
        svc = null;
        DriveService.mode = DriveService.Mode.OFF;
        DriveService.trip = null;
        DriveService.lastSaved = 0;
    }
}
