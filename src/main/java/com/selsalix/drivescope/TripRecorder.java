/*
 * Accumulates one trip from time-ordered fixes. feed updates distance, moving time and a
 * median-filtered top speed, and passes each fix to the motion, speeding and phone-use detectors,
 * collecting their events into trip. It also tallies moving time per limit source and thins the
 * route into points. finish flushes the detectors' open events, trims anything after the end and
 * copies their counters into trip. snapshot copies the counters into a JSON copy of trip instead
 * and keeps recording.
 */
package com.selsalix.drivescope;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * Drives one trip's analysis. Pure logic over fixes.
 *
 * <p>It accumulates route points, distance/speeds, hard-driving events and over-the-limit
 * time, and remembers live state (current limit source/road, the live alert
 * state, when the last event happened) for callers to display.
 */
public final class TripRecorder {

    /** Live per-fix context the tracker supplies alongside the fix. */
    public static final class Ctx {
        /**
         * limit stays NaN and src stays empty when no limit is known; the speeding detector only
         * sees the limit if LimitKeeper.countable accepts src.
         */
        public double limit = Double.NaN; public String src = ""; public String road = "";
        public double sensorG = Double.NaN;
        public boolean handling;
        public boolean screenOn;
        public boolean unlocked;
        public long lastUnlockT;
    }

    public final Trip trip = new Trip();
    private final MotionDetector mot;
    private final SpeedingDetector spd;
    private final PhoneUseDetector ph;
    private Fix prev;
    private Trip.Pt lastPt;
    private double lastPtBrg = Double.NaN;
    private final ArrayDeque<Double> lastSpeeds = new ArrayDeque<>();
    // moving time behind each limit source, weighted by how long each fix represents (≤5 s)
    private double secOsm, secTt, secEst;   // raw traces / TomTom / modelled estimates

    // ── live state ─────
    public boolean alert;                     // speeding alert on
    public double  alertMph, alertLimit;      // when alert is on
    public double  liveMph, liveLimit = Double.NaN;
    public String  liveSrc = "", liveRoad = "";         // limit source + road name
    public Ev      lastEv;                              // most recent event, any kind
    public long    lastEvAt;                            // fix time when it was first seen
    public long    lastT;

    /**
     * When moto is set, the motion detector gets 1.6 instead of 1.0 as its second argument.
     */
    public TripRecorder(long start, boolean manual, double motionSev, double speedSev,
                        boolean mount, boolean moto) {
        trip.start = start;
        trip.manual = manual;
        trip.moto = moto;
        mot = new MotionDetector(motionSev, moto ? MotionDetector.MOTO_TURN_SCALE : 1.0);
        spd = new SpeedingDetector(speedSev);
        ph = new PhoneUseDetector(mount);
    }

    public TripRecorder(long start, boolean manual, double motionSev, double speedSev, boolean mount) {
        this(start, manual, motionSev, speedSev, mount, false);
    }

    public boolean speeding()    { return spd.speeding(); }
    public boolean phoneActive() { return ph.active; }

    /** Accept one fix, in time order, together with its live context. */
    public void feed(Fix f, Ctx c) {
        if (prev != null && f.t <= prev.t) return;        // ignore repeated or older fixes
        double v = Fix.speedOf(f, prev);
        double mph = Double.isNaN(v) ? 0 : Geo.mph(v);
        // dt is in seconds and is 0 for the first fix, which therefore adds no distance or moving
        // time.
        double dt = prev == null ? 0 : (f.t - prev.t) / 1000.0;

        // Distance only between fixes at most 10 s apart and both accurate to 30 m,
        // and only while moving or past 25 m, so stationary wander does not add up.
        if (prev != null && dt <= 10 && f.precise(30) && prev.precise(30)) {
            double d = Geo.dist(prev.lat, prev.lon, f.lat, f.lon);
            if (mph >= 2.0 || d > 25) trip.meters += d;
        }
        if (prev != null && mph >= TripDetector.MOVE_MPH)
            trip.movingMs += (long) (Math.min(dt, 5.0) * 1000.0);

        // max speed: only over a 3-fix median, so one bad fix cannot set it
        if (f.precise(20) && !Double.isNaN(v)) {
            lastSpeeds.addLast(mph);
            while (lastSpeeds.size() > 3) lastSpeeds.removeFirst();
            if (lastSpeeds.size() == 3) {
                Double[] sv = lastSpeeds.toArray(new Double[0]);
                Arrays.sort(sv);
                // Example: speeds 30, 95, 32 sort to 30, 32, 95, so 32 counts and the 95 spike is
                // ignored. Imprecise fixes are skipped rather than clearing the buffer.
                trip.maxMph = Math.max(trip.maxMph, sv[1]);
            }
        }

        // events
        List<Ev> me = mot.feed(f, c.sensorG, c.handling);
        // Motion events are stamped with the current limit whether or not its source is countable.
        for (Ev e : me) { e.limit = c.limit; trip.evs.add(e); }

        double lim = LimitKeeper.countable(c.src) ? c.limit : Double.NaN;
        List<Ev> se = spd.feed(f.t, mph, lim, c.src, c.road, f.lat, f.lon);
        for (Ev e : se) trip.evs.add(e);

        // moving time under each limit source, for the shares in finish/snapshot
        if (mph >= TripDetector.MOVE_MPH && ("osm".equals(c.src) || "pub".equals(c.src)))
            secOsm += prev == null ? 1.0 : Math.min(dt, 5.0);
        if (mph >= TripDetector.MOVE_MPH && "tomtom".equals(c.src))
            secTt += prev == null ? 1.0 : Math.min(dt, 5.0);
        // modelled limits (clase, vel70, norma)
        if (mph >= TripDetector.MOVE_MPH && ("clase".equals(c.src) || "vel70".equals(c.src)
                || "norma".equals(c.src)))
            secEst += prev == null ? 1.0 : Math.min(dt, 5.0);
        if (!trip.evs.isEmpty()) {
            Ev last = trip.evs.get(trip.evs.size() - 1);
            // Events are compared by reference, so lastEvAt marks when a new event first became
            // the latest. Phone events appended below are only seen here on a later fix.
            if (last != lastEv) { lastEv = last; lastEvAt = f.t; }
        }

        alert = spd.alert; alertMph = spd.alertMph; alertLimit = spd.alertLimit;
        // phone-use
        List<Ev> pe = ph.feed(f.t, mph, c.screenOn, c.unlocked, c.handling, c.lastUnlockT,
                f.lat, f.lon);
        for (Ev e : pe) trip.evs.add(e);

        addPoint(f, mph, c.limit);

        liveMph = mph; liveLimit = c.limit; liveSrc = c.src; liveRoad = c.road;
        lastT = f.t; prev = f;
    }

    /** Thin the route polyline by time, distance, and heading change. */
    private void addPoint(Fix f, double mph, double lim) {
        if (!f.precise(50)) return;
        // A point is kept on the first precise fix, after 5 s, after 80 m, or when the heading
        // turns 20 degrees or more from the last segment.
        boolean on = lastPt == null
                || f.t - lastPt.t >= 5000;                                  // time gap
        if (!on) {
            double d = Geo.dist(lastPt.lat, lastPt.lon, f.lat, f.lon);
            // A bearing is taken only across 10 m or more, so shorter moves leave the heading
            // unknown and cannot trigger a point.
            double brg = d >= 10 ? Geo.bearing(lastPt.lat, lastPt.lon, f.lat, f.lon) : Double.NaN;
            on = d >= 80                                                    // distance
                    || (!Double.isNaN(brg)
                        && !Double.isNaN(lastPtBrg)
                        && Math.abs(Geo.angDiff(lastPtBrg, brg)) >= 20);    // heading change
        }
        if (on) {
            // Example: the last segment ran at 90 degrees and a fix 30 m away lies at 115. The
            // 25-degree turn adds a point, and 115 becomes the new reference.
            if (lastPt != null && Geo.dist(lastPt.lat, lastPt.lon, f.lat, f.lon) >= 10)
                lastPtBrg = Geo.bearing(lastPt.lat, lastPt.lon, f.lat, f.lon);
            lastPt = new Trip.Pt(f.t, f.lat, f.lon, mph, lim);
            trip.pts.add(lastPt);
        }
    }

    /** Close out the trip at the given end time. */
    public Trip finish(long end, boolean interrupted) {
        final long stop = Math.max(end, trip.start);
        for (Ev e : mot.flush(stop)) trip.evs.add(e);
        for (Ev e : spd.flush(stop)) trip.evs.add(e);
        for (Ev e : ph.flush()) trip.evs.add(e);
        // Points and events more than 1 s past stop are dropped, which trims a tail of fixes
        // recorded after an end that is earlier than the last fix.
        trip.pts.removeIf(p -> p.t > stop + 1000);
        trip.evs.removeIf(e -> e.t > stop + 1000);
        // Flushed events and phone events are appended after the per-fix ones, so the list is
        // sorted by time here.
        trip.evs.sort((a, b) -> Long.compare(a.t, b.t));
        trip.end = stop;
        trip.interrupted = interrupted;
        trip.secOver = spd.secOver;
        trip.secSevere = spd.secSevere;
        trip.secKnown = spd.secKnown;
        trip.phoneSec = ph.sec;
        trip.unlocks = ph.unlocksMoving;
        // each limit source's share of the moving time
        trip.limitShare = spd.secMoving > 0.0
                ? Math.min(1.0, (secOsm + secTt) / spd.secMoving) : 0;
        trip.ttShare = spd.secMoving > 0.0
                ? Math.min(1.0, secTt / spd.secMoving) : 0;
        trip.estShare = spd.secMoving > 0.0
                ? Math.min(1.0, secEst / spd.secMoving) : 0;
        trip.rescore();
        return trip;
    }

    public Trip snapshot(long end) {
        // The JSON round trip yields a separate Trip, so marking it interrupted leaves the
        // recording trip untouched. Open detector events are not flushed into the copy.
        Trip live = Trip.fromJson(trip.toJson());
        live.end = end;
        live.interrupted = true;
        live.secOver = spd.secOver;
        live.secSevere = spd.secSevere;
        live.secKnown = spd.secKnown;
        live.phoneSec = ph.sec;
        live.unlocks = ph.unlocksMoving;
        live.limitShare = spd.secMoving > 0.0
                ? Math.min(1.0, (secOsm + secTt) / spd.secMoving) : 0;
        live.ttShare = spd.secMoving > 0.0
                ? Math.min(1.0, secTt / spd.secMoving) : 0;
        live.estShare = spd.secMoving > 0.0
                ? Math.min(1.0, secEst / spd.secMoving) : 0;
        live.rescore();
        return live;
    }
}
