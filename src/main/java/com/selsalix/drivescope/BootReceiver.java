/*
 * Runs on the boot broadcast and restarts watching through DriveService.start with the WATCH
 * action. The checks run in order: the auto flag in Store, then location permission, then
 * background permission on newer Android.
 */
package com.selsalix.drivescope;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Reanuda la vigilancia tras el reinicio del teléfono, sólo si el
 * conductor la activó y hay permiso de ubicación. Android 10 o más exige
 * además permiso de ubicación en segundo plano; si falta, no se vigila.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Store.auto(context)) return;
        if (!DriveService.locOk(context)) return;
        // From API level Q the background-location grant is also required. Without it the receiver
        // returns quietly, starting nothing and asking for nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) return;
        DriveService.start(context, "com.selsalix.drivescope.WATCH");
    }
}
