/*
 * Decides per sample whether the car is over the limit plus tolerance and turns sustained runs
 * into one event. A run must last MIN_MS to start an event, and short dips under DIP_MS do not
 * reset that count. The event ends after END_MS below the threshold and keeps the peak excess with
 * its position and road. Along the way it accumulates moving, known-limit, over and severe seconds
 * and sets alert fields that the caller reads after each feed(). flush() closes an open event at
 * trip end.
 */
package com.selsalix.drivescope;

import java.util.ArrayList;
import java.util.List;

/**
 * Máquina de estados con HISTÉRESIS:
 *  libre → (> límite+tol sostenido 5 s) → en exceso → (≤ límite+tol sostenido 4 s) → libre.
 *  Durante el exceso registra la lectura PICO como evento. Al entrar en exceso pide alerta
 *  voz+vibración si la anterior fue hace al menos 60 s y, mientras siga por encima, otra SOLO
 *  si el exceso sube 10 mph más sobre el último alertado (también con 60 s entre alertas).
 */
public final class SpeedingDetector {
    /**
     * DIP_MS is how long a pending run may stay below the threshold before its start is forgotten.
     */
    public static final long MIN_MS = 5000, END_MS = 4000, ALERT_GAP = 60000, DIP_MS = 2000;
    public static final double SEVERE_EXTRA = 10;

    private final double tol;
    private boolean on;
    public double secMoving, secKnown; // segundos a ≥4 mph / con límite conocido
    private Ev cur;
    private double alertedOver;
    private long candStart = -1, belowSince = -1, lastAlert = -1000000, lastT = -1;

    // Salida tras cada feed()
    public boolean alert;           // pedir alerta voz+vibración
    public double alertMph, alertLimit;
    public double secOver, secSevere; // segundos en exceso / en exceso grave
    private final List<Ev> out = new ArrayList<>();

    public SpeedingDetector(double tolMph) { this.tol = Math.max(0, tolMph); }
    public double tolerance() { return tol; }
    public boolean speeding() { return on; }

    /** El registro usa debounce de 5 s; las alertas se espacian al menos 60 s. */
    public List<Ev> feed(long t, double mph, double limit, String src, String road, double lat, double lon) {
        out.clear(); alert = false;
        // Seconds since the previous sample, clamped to 0–5; the first sample counts as 1 s.
        double dt = lastT < 0 ? 1 : Math.min(5, Math.max(0, (t - lastT) / 1000.0)); lastT = t;
        if (mph >= 4) { secMoving += dt; if (!Double.isNaN(limit)) secKnown += dt; }
        // A NaN limit never counts as over, so unknown limits neither start nor extend an event.
        boolean over = !Double.isNaN(limit) && mph > limit + tol;
        if (over) {
            belowSince = -1;
            if (candStart < 0) candStart = t;
            if (!on && t - candStart >= MIN_MS) {
                on = true;
                cur = new Ev("velocidad", candStart, lat, lon, mph, mph - limit, false);
                cur.limit = limit; cur.src = src == null ? "" : src; cur.road = road == null ? "" : road;
                // On entry the whole candidate period is credited at once, since it was not
                // counted while pending.
                secOver += (t - candStart) / 1000.0;
                // Alerta si la anterior fue hace al menos ALERT_GAP.
                if (t - lastAlert >= ALERT_GAP) raise(t, mph, limit);
                // This is set on entry even when no alert fired because of the 60 s gap. Later
                // alerts are measured from it.
                alertedOver = mph - limit; // umbral del siguiente +10 sobre la ÚLTIMA alertada
            } else if (on) {
                secOver += dt;
                // Severe time requires an excess of at least tolerance plus 10 mph.
                if (mph - limit >= tol + SEVERE_EXTRA) secSevere += dt;
                if (mph - limit > cur.value) { cur.value = mph - limit; cur.mph = mph; cur.limit = limit; cur.lat = lat; cur.lon = lon; cur.src = src == null ? "" : src; cur.road = road == null ? "" : road; }
                // Si vuelve a subir 10 mph más sobre la última alertada → otra.
                if (mph - limit >= alertedOver + SEVERE_EXTRA && t - lastAlert >= ALERT_GAP) { raise(t, mph, limit); alertedOver = mph - limit; }
            }
        } else {
            if (belowSince < 0) belowSince = t;
            // The event ends at belowSince, so the 4 s spent below are not part of its duration.
            if (on && t - belowSince >= END_MS) close(belowSince);
            else if (!on && candStart >= 0 && t - belowSince >= DIP_MS) candStart = -1;
        }
        return new ArrayList<>(out);
    }

    private void raise(long at, double m, double lim) { alert = true; alertMph = m; alertLimit = lim; lastAlert = at; }

    private void close(long end) {
        on = false; candStart = -1;
        // The duration is never reported below MIN_MS.
        cur.dur = Math.max(MIN_MS, end - cur.t);
        cur.severe = cur.value >= tol + SEVERE_EXTRA;
        // Limits from sources that Osm.estimated() flags mark the event as estimated.
        cur.kind = Osm.estimated(cur.src) ? "estimado" : "";
        out.add(cur);
        cur = null;
    }

    /**
     * Closes an open event with t as its end and returns it; with no open event the list is empty.
     */
    public List<Ev> flush(long t) { out.clear(); if (on) close(t); return new ArrayList<>(out); }
}
