/*
 * Turns a stream of GPS fixes into trip start and stop decisions. While idle, feed keeps the sharp
 * fixes from the last 45 s in recent. It opens a trip once enough of them are fast and far enough
 * from the newest fix, then moves the fixes from the rewound start onward into backlog for the
 * caller to drain with takeBacklog. During a trip, feed only refreshes lastMovingT, so tick must
 * be called periodically to notice a stop or a lost signal when no fixes arrive.
 */
package com.selsalix.drivescope;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects when a drive begins and ends from GPS speed. A trip starts when at least
 * 3 sharp fixes inside a 45 s window show a speed of at least START_MPH and the
 * first of them lies at least 120 m from the latest fix. The start time is then
 * moved back to the first fix in the window moving at MOVE_MPH or more.
 *
 * <p>On start, fixes already seen in the detection window are kept as a backlog
 * so the recorder keeps the route before the detection point. A trip ends after
 * {@code stopMs} without movement (at least {@link #MANUAL_STOP_MS} for a manual
 * trip); a fix gap of {@link #LOST_MS} or more during a trip also ends it.
 */
public final class TripDetector {
    public static final double MOVE_MPH  = 4.0;    // below this counts as stopped
    public static final double START_MPH = 10.0;   // sustained pace that opens a trip
    public static final long   WINDOW_MS = 45_000;
    public static final long   LOST_MS   = 10 * 60_000;
    public static final long   MANUAL_STOP_MS = 20 * 60_000;

    public enum Act { NONE, START, STOP }

    private final ArrayDeque<Fix> recent = new ArrayDeque<>();
    private final List<Fix> backlog = new ArrayList<>();
    private Fix prev;
    private boolean inTrip, manual;
    private long startT, endT, lastMovingT, lastFixT;
    private long stopMs;

    /**
     * Both the constructor and setStopMs clamp the timeout to at least one minute, so 30_000
     * becomes 60_000.
     */
    public TripDetector(long stopMs) { this.stopMs = Math.max(60_000, stopMs); }

    public void setStopMs(long ms) { this.stopMs = Math.max(60_000, ms); }

    public boolean inTrip()        { return inTrip; }
    public boolean manual()        { return manual; }
    public long    startT()        { return startT; }
    public long    endT()          { return endT; }
    public long    lastMovingT()   { return lastMovingT; }

    /** Fixes buffered during detection; valid only once right after {@link Act#START}. */
    public List<Fix> takeBacklog() {
        // Copies and then clears the backlog, so a second call returns an empty list.
        List<Fix> b = new ArrayList<>(backlog);
        backlog.clear();
        return b;
    }

    /** Begin a trip on demand (user hit start). */
    public void manualStart(long now) {
        inTrip = true; manual = true;
        startT = now; lastMovingT = now; lastFixT = now; endT = 0;
        recent.clear(); backlog.clear();
    }

    /** End the trip on demand (user hit stop). */
    public void manualStop(long now) {
        if (!inTrip) return;
        // The end is the last moving time rather than now, which leaves out a stationary tail; the
        // max keeps it no earlier than startT.
        endT = Math.max(lastMovingT, startT);
        inTrip = false;
    }

    public void reset() {
        inTrip = false; manual = false;
        recent.clear(); backlog.clear(); prev = null;
    }

    public Act feed(Fix f) {
        // Speed is measured against the previous fix of any accuracy, and prev is updated even for
        // fixes that cannot open a trip.
        double v = Fix.speedOf(f, prev);
        prev = f;
        lastFixT = f.t;
        boolean sharp = f.precise(50);
        double mph = Double.isNaN(v) ? Double.NaN : Geo.mph(v);

        if (inTrip) {
            // Only a sharp fix with a known speed can push lastMovingT forward, so an imprecise
            // fix cannot hold a trip open.
            if (sharp && !Double.isNaN(mph) && mph >= MOVE_MPH) lastMovingT = f.t;
            return checkStop(f.t);
        }

        if (!sharp) return Act.NONE;      // only a sharp fix may open a trip
        recent.addLast(f);
        while (!recent.isEmpty() && f.t - recent.peekFirst().t > WINDOW_MS) recent.removeFirst();

        int count = 0;
        Fix first = null;
        Fix pv = null;
        for (Fix g : recent) {
            // Speeds here are recomputed between consecutive sharp fixes in the window, so the
            // oldest fix is paired with null.
            double vv = Geo.mph(Fix.speedOf(g, pv));
            if (!Double.isNaN(vv) && vv >= START_MPH) {
                count++;
                if (first == null) first = g;
            }
            pv = g;
        }
        if (count >= 3 && first != null
                && Geo.dist(first.lat, first.lon, f.lat, f.lon) >= 120) {
            pv = null;
            // MOVE_MPH is below START_MPH, so this rewind lands on the first fast fix or on an
            // earlier one.
            for (Fix g : recent) {
                double vv = Geo.mph(Fix.speedOf(g, pv));
                if (!Double.isNaN(vv) && vv >= MOVE_MPH) { first = g; break; }
                pv = g;
            }
            inTrip = true; manual = false;
            startT = first.t; lastMovingT = f.t; endT = 0;
            backlog.clear();
            for (Fix g : recent) if (g.t >= first.t) backlog.add(g);
            recent.clear();
            return Act.START;
        }
        return Act.NONE;
    }

    /** Await a stop even when no fix arrives during a long stationary period. */
    public Act tick(long now) {
        if (!inTrip) return Act.NONE;
        if (now - lastFixT >= LOST_MS) {
            endT = Math.max(lastMovingT, startT);
            inTrip = false;
            return Act.STOP;
        }
        return checkStop(now);
    }

    private Act checkStop(long now) {
        // A manual trip waits at least 20 minutes: with stopMs at 5 minutes it waits 20, and with
        // stopMs at 30 minutes it waits 30.
        long limit = manual ? Math.max(stopMs, MANUAL_STOP_MS) : stopMs;
        if (now - lastMovingT >= limit) {
            endT = Math.max(lastMovingT, startT);
            inTrip = false;
            return Act.STOP;
        }
        return Act.NONE;
    }
}
