/*
 * Turns per-sample readings into phone-use events. Each feed() decides whether the sample shows
 * likely handling: moving at 10 mph or more, driver seated, screen on, and either the phone in
 * hand, a recent unlock, or no mount seen during the trip. A qualifying sample opens or extends
 * the current event, and the event closes once no sample has qualified for more than GAP_MS.
 * Events shorter than MIN_MS are dropped, and kept ones add their seconds to sec. flush() closes
 * any open event at trip end.
 */
package com.selsalix.drivescope;

import java.util.ArrayList;
import java.util.List;

/**
 * Uso probable del celular: celular en la mano o pantalla/desbloqueo
 * con conductor en el asiento. NO lo marca solo por estar encendida o estar anclado.
 * Si NUNCA hubo ByDrive (mount=false) la "pantalla" durante movimiento basta,
 * porque no se puede atribuir a un soporte.
 */
public final class PhoneUseDetector {
    public static final double MOVING_MPH = 10.0;
    /** Ventana de desbloqueo reciente, hueco máximo entre lecturas y duración mínima del evento (ms). */
    public static final long UNLOCK_MS = 20000, GAP_MS = 5000, MIN_MS = 3000;

    private final boolean mount; // hubo evidencia de ByDrive en algún momento del viaje
    public boolean active;
    /** Desbloqueos que cayeron con el coche en movimiento. */
    public int unlocksMoving;
    private long lastCond = -1, lastT = -1, prevUnlockSeen = -1;
    public double sec;
    private Ev cur;
    private final List<Ev> out = new ArrayList<>();

    public PhoneUseDetector(boolean anyByDriveSession) { this.mount = anyByDriveSession; }

    public List<Ev> feed(long t, double mph, boolean driverSeated, boolean screenOn, boolean inHand,
                          long unlockSeenT, double lat, double lon) {
        out.clear();
        // Seconds since the previous sample, clamped to 0–5; the first sample counts as 1 s.
        double dt = lastT < 0 ? 1 : Math.min(5, Math.max(0, (t - lastT) / 1000.0)); lastT = t;
        // Desbloqueo con coche en movimiento = evidencia de manipulación.
        boolean moving = mph >= MOVING_MPH;
        boolean unlockRecent = unlockSeenT > 0 && t - unlockSeenT <= UNLOCK_MS && t >= unlockSeenT;
        // Each distinct unlock timestamp is counted once, and only when it is seen within 5 s of
        // the unlock while moving.
        if (moving && unlockSeenT > 0 && unlockSeenT != prevUnlockSeen && t - unlockSeenT <= GAP_MS && t >= unlockSeenT) { unlocksMoving++; prevUnlockSeen = unlockSeenT; }
        // Evidencia explícita de manipulación.
        boolean evidence = inHand || unlockRecent;
        String kind = inHand ? "en la mano" : unlockRecent ? "desbloqueo" : "pantalla";
        /* Activo si va en movimiento, con conductor sentado y pantalla encendida, y además:
           en la mano, desbloqueo reciente, o no hubo soporte en el viaje. */
        boolean cond = moving && driverSeated && screenOn && (evidence || !mount);
        active = cond;
        if (cond) {
            if (cur == null) { cur = new Ev("celular", t, lat, lon, mph, 0, false); cur.kind = kind; }
            else if (inHand) cur.kind = "en la mano"; // escala si luego toma el celular
            // Example: qualifying samples at 0, 1 and 2 s add 1 + 1 + 1. A sample more than 5 s
            // after the last qualifying one adds 1 instead of the long gap.
            cur.value += (lastCond >= 0 && t - lastCond <= GAP_MS) ? dt : 1; // contiguo→dt; salto tras gap→1s
            if (mph > cur.mph) cur.mph = mph;
            lastCond = t;
        } else if (cur != null && t - lastCond > GAP_MS) close();
        return new ArrayList<>(out);
    }

    private void close() {
        // The duration runs from the first to the last qualifying sample plus 1 s. Example: 0 to
        // 2000 ms gives 3000 ms, which is kept; 15 s or more marks the event severe.
        long dur = (lastCond - cur.t) + 1000;
        if (dur >= MIN_MS) {
            cur.dur = dur; cur.value = Math.round(cur.value); cur.severe = dur >= 15000;
            sec += cur.value;
            out.add(cur);
        }
        cur = null;
    }

    public List<Ev> flush() { out.clear(); if (cur != null) close(); return new ArrayList<>(out); }
}
