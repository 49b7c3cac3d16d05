/*
 * The foreground location service that records trips. WATCH listens to slow location updates;
 * a moving fix switches to PROBE, where every GPS fix goes to a TripDetector until it opens a trip
 * or a couple of minutes pass. While a trip records (TRIP), each fix gets its road and limit from
 * OsmClient, TomTom and LimitKeeper, its phone and sensor context, and goes to the TripRecorder;
 * the detector's feed and a periodic tick end the trip, which is then saved through Store. The
 * static fields are the live state that MainActivity reads.
 */
package com.selsalix.drivescope;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.time.LocalDate;

/** Servicio en primer plano que vigila, detecta y graba los viajes. */
public class DriveService extends Service implements LocationListener, SensorEventListener {

    public enum Mode { OFF, WATCH, PROBE, TRIP }

    // ── estado en vivo que lee MainActivity ─────
    public static volatile Mode mode = Mode.OFF;
    public static volatile String status = "Apagado";
    public static volatile long lastSaved;
    public static volatile OsmClient osm;
    public static volatile TomTomClient tt;
    public static volatile TripRecorder trip;

    static final String ACT = "com.selsalix.drivescope.";
    static final String CH_LIVE = "viaje", CH_SAVED = "guardados";
    static final int NOTE_LIVE = 1, NOTE_SAVED = 2;
    /** Vigilancia lenta, GPS por segundo, fin de la prueba, parada que cierra el viaje, tick. */
    static final long WATCH_MS = 15_000, GPS_MS = 1000, PROBE_MS = 2 * 60_000, STOP_MS = 5 * 60_000,
            TICK_MS = 30_000, SNAP_MS = 30_000;

    public static void start(Context c, String action) {
        c.startForegroundService(new Intent(c, DriveService.class).setAction(action));
    }

    public static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH_LIVE, "Viaje en curso", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CH_SAVED, "Viajes guardados", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static boolean locOk(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private final Handler h = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    private SensorManager sm;
    private final TripDetector det = new TripDetector(STOP_MS);
    private LimitKeeper keeper;
    private Osm.Sustained sustained;
    private HandlingDetector handling;
    private Alerts alerts;
    private Fix lastWatch, lastFix;
    private long probeSince, lastSnap, lastUnlockT, prevWay = -1;
    private double sensorG = Double.NaN;
    private int battStart, allFail0;

    private final BroadcastReceiver unlock = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { lastUnlockT = System.currentTimeMillis(); }
    };
    private final ConnectivityManager.NetworkCallback net = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network n) { if (osm != null) osm.online = true; }
        @Override public void onLost(Network n) { if (osm != null) osm.online = false; }
    };
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            if (mode == Mode.TRIP && det.tick(now) == TripDetector.Act.STOP) end();
            else if (mode == Mode.PROBE && now - probeSince > PROBE_MS) watch();
            if (mode == Mode.TRIP || mode == Mode.PROBE) h.postDelayed(this, TICK_MS);
        }
    };

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        lm = getSystemService(LocationManager.class);
        sm = getSystemService(SensorManager.class);
        osm = new OsmClient(Store.limitsDir(this));
        tt = new TomTomClient(new File(getFilesDir(), "tomtom.json"));
        alerts = new Alerts(this);
        registerReceiver(unlock, new IntentFilter(Intent.ACTION_USER_PRESENT));
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(net);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTE_LIVE, ongoing());
        String a = intent == null || intent.getAction() == null ? ACT + "WATCH" : intent.getAction();
        long now = System.currentTimeMillis();
        if (a.equals(ACT + "OFF")) {
            if (trip != null) { det.manualStop(now); save(); }
            mode = Mode.OFF;
        } else if (a.equals(ACT + "STOP_TRIP")) {
            if (trip != null) { det.manualStop(now); end(); }
        } else if (!locOk(this)) {
            mode = Mode.OFF;
        } else if (a.equals(ACT + "MANUAL")) {
            if (trip == null) { det.manualStart(now); begin(now, true); }
        } else if (trip == null && mode != Mode.PROBE) watch();
        if (mode == Mode.OFF) off();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        h.removeCallbacks(tick);
        lm.removeUpdates(this);
        sm.unregisterListener(this);
        unregisterReceiver(unlock);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(net);
        osm.shutdown(); tt.shutdown(); alerts.shutdown();
        // Una copia de un viaje a medias queda en disco para Store.recover.
        trip = null; mode = Mode.OFF; status = "Apagado";
        super.onDestroy();
    }

    // ── modos ─────

    private void gps(long every) {
        lm.removeUpdates(this);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, every, 0, this, Looper.getMainLooper());
    }

    private void watch() {
        mode = Mode.WATCH; status = "Vigilando: el viaje empieza solo al moverte";
        lastWatch = null; det.reset();
        h.removeCallbacks(tick);
        gps(WATCH_MS);
        update();
    }

    private void probe(Fix f) {
        mode = Mode.PROBE; status = "Comprobando si empezó un viaje";
        probeSince = f.t; det.reset(); det.feed(f);
        gps(GPS_MS);
        h.removeCallbacks(tick); h.postDelayed(tick, TICK_MS);
        update();
    }

    private void begin(long start, boolean manual) {
        trip = new TripRecorder(start, manual, 1.0, Store.tol(this), false,
                Vehicle.isMoto(Store.car(this).optString("kind")));
        keeper = new LimitKeeper(); sustained = new Osm.Sustained(); handling = new HandlingDetector();
        tt.key = Store.online(this) ? Store.ttKey(this) : "";
        lastFix = null; prevWay = -1; sensorG = Double.NaN; lastSnap = start;
        battStart = battery(); allFail0 = osm.allFail;
        mode = Mode.TRIP; status = manual ? "Grabando viaje (manual)" : "Grabando viaje";
        gps(GPS_MS);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME);
        h.removeCallbacks(tick); h.postDelayed(tick, TICK_MS);
        Store.snapshot(this, trip.snapshot(start));
        update();
    }

    /** Cierra y guarda el viaje; luego vigila o se apaga. */
    private void end() {
        save();
        if (Store.auto(this) && locOk(this)) watch(); else off();
    }

    private void save() {
        Trip t = trip.finish(det.endT(), false);
        trip = null;
        sm.unregisterListener(this);
        BatteryManager bm = getSystemService(BatteryManager.class);
        t.battStart = battStart; t.battEnd = battery(); t.charging = bm.isCharging();
        t.mapFail = osm.allFail - allFail0;
        try {
            Store.save(this, t);
            Store.snapshot(this, null);
            lastSaved = t.start;
            saved(t);
        } catch (Exception e) { status = "No se pudo guardar el viaje"; }
        det.reset();
    }

    private void off() {
        mode = Mode.OFF; status = "Apagado";
        h.removeCallbacks(tick);
        lm.removeUpdates(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private int battery() {
        return getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    // ── ubicación y sensores ─────

    @Override public void onLocationChanged(Location l) {
        Fix f = new Fix(l.getTime(), l.getLatitude(), l.getLongitude(), l.hasSpeed() ? l.getSpeed() : Double.NaN,
                l.hasBearing() ? l.getBearing() : Double.NaN, l.hasAccuracy() ? l.getAccuracy() : 0);
        if (mode == Mode.WATCH) {
            double v = Fix.speedOf(f, lastWatch);
            lastWatch = f;
            if (!Double.isNaN(v) && Geo.mph(v) >= TripDetector.MOVE_MPH) probe(f);
        } else if (mode == Mode.PROBE) {
            if (det.feed(f) == TripDetector.Act.START) {
                begin(det.startT(), false);
                for (Fix g : det.takeBacklog()) record(g);
            } else if (f.t - probeSince > PROBE_MS) watch();
        } else if (mode == Mode.TRIP) {
            record(f);
            if (det.feed(f) == TripDetector.Act.STOP) end();
        }
    }

    /** Un fix del viaje: vía, límite y contexto del teléfono, luego al grabador. */
    private void record(Fix f) {
        long now = System.currentTimeMillis();
        double v = Fix.speedOf(f, lastFix);
        double mph = Double.isNaN(v) ? 0 : Geo.mph(v);
        lastFix = f;
        sustained.add(f.t, mph);
        Osm.Match m = Osm.match(osm.around(f.lat, f.lon, now), f.lat, f.lon, f.bearing, f.acc, prevWay,
                Double.NaN, 70, mph * 1.609344);
        prevWay = m.way == null ? -1 : m.way.id;
        osm.ahead(f.lat, f.lon, f.bearing, mph, now);
        TomTom.Result r = tt.at(f.lat, f.lon, f.bearing, mph, m.roadKey(), now, LocalDate.now().toString());
        Osm.Match k = keeper.apply(f.t, mph, f.bearing, sustained.value(), TomTom.pick(r, m), r == null ? "" : r.cls);

        TripRecorder.Ctx c = new TripRecorder.Ctx();
        c.limit = k.limit; c.src = k.src; c.road = k.road();
        c.sensorG = sensorG; sensorG = Double.NaN;
        c.handling = handling.handling();
        c.screenOn = getSystemService(PowerManager.class).isInteractive();
        c.unlocked = !getSystemService(KeyguardManager.class).isKeyguardLocked();
        c.lastUnlockT = lastUnlockT;
        TripRecorder rec = trip;
        rec.feed(f, c);
        if (rec.alert) alerts.speeding(Store.alert(this), rec.alertMph, rec.alertLimit);
        if (f.t - lastSnap >= SNAP_MS) { lastSnap = f.t; Store.snapshot(this, rec.snapshot(f.t)); }
    }

    @Override public void onSensorChanged(SensorEvent e) {
        float x = e.values[0], y = e.values[1], z = e.values[2];
        double g = Math.abs(Math.sqrt(x * x + y * y + z * z) / Geo.G - 1);
        sensorG = Double.isNaN(sensorG) ? g : Math.max(sensorG, g);
        handling.feed(System.currentTimeMillis(), x, y, z);
    }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

    // ── notificaciones ─────

    private PendingIntent open(long tripId) {
        Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (tripId > 0) i.putExtra("trip", tripId);
        return PendingIntent.getActivity(this, (int) (tripId % 100000), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification ongoing() {
        return new Notification.Builder(this, CH_LIVE).setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("DriveScope").setContentText(status).setOngoing(true)
                .setContentIntent(open(0)).build();
    }

    private void update() {
        getSystemService(NotificationManager.class).notify(NOTE_LIVE, ongoing());
    }

    private void saved(Trip t) {
        getSystemService(NotificationManager.class).notify(NOTE_SAVED, new Notification.Builder(this, CH_SAVED)
                .setSmallIcon(R.drawable.ic_stat).setContentTitle("Viaje guardado")
                .setContentText(Fmt.miles(t.miles()) + " · " + Fmt.duration(t.end - t.start) + " · Puntaje " + t.score.total)
                .setAutoCancel(true).setContentIntent(open(t.start)).build());
    }
}
