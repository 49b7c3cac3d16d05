/*
 * Turns a stream of position fixes into harsh braking, acceleration and cornering events. feed
 * keeps a few seconds of recent fixes and compares the newest one with a fix about two seconds
 * older. From that pair it derives longitudinal acceleration and a heading-change value. Each
 * value goes to a Track, which opens an episode when the value crosses its threshold, follows the
 * peak and adds an Ev to the shared output list when it closes. feed and flush both clear that
 * list, let tracks close into it, and return a copy.
 */
package com.selsalix.drivescope;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class MotionDetector {
    static final long MAX_GAP = 2500L;
    static final long MAX_WIN = 3200L;
    static final long MIN_WIN = 1400L;
    static final long REFRACT = 4000L;
    static final long WIN = 2000L;
    public static final double ACC = 3.0;
    public static final double ACC_SEV = 4.0;
    public static final double BRAKE = 3.3;
    public static final double BRAKE_SEV = 4.5;
    public static final double GLITCH_G = 0.12;
    public static final double MOTO_TURN_SCALE = 1.6;
    public static final double TURN = 3.9;
    public static final double TURN_MIN_MS = 6.7;
    public static final double TURN_SEV = 5.0;
    private final Track acc;
    private final double k;
    private final double kt;
    public double lastLat;
    public double lastLong;
    private final Track turn;
    private double turnSign;
    private final ArrayDeque<Fix> buf = new ArrayDeque<>();
    private final Track brake = new Track("freno");
    private final List<Ev> out = new ArrayList<>();

    /**
     * Open or closed state for one event type: when it started, the running peak and the fix where
     * it occurred, the speed at onset, the strongest sensor reading, and whether any sample was
     * sensor-handled.
     */
    final class Track {
        Fix at;
        boolean handled;
        double mphAt;
        boolean on;
        double peak;
        long start;
        final String type;
        /**
         * Starts far in the past so the first qualifying sample always passes the 4000 ms
         * refractory check.
         */
        long lastEnd = -1000000;
        /**
         * NaN means no sensor reading arrived during the episode.
         */
        double sensor = Double.NaN;

        Track(String type) {
            this.type = type;
        }

        /**
         * While cond holds, an episode opens only if at least 4000 ms have passed since the last
         * one closed; otherwise the sample is ignored entirely. The first sample with cond false
         * closes the episode at that fix's time.
         */
        void update(boolean cond, double metric, Fix f, double mph, double mphA, double sensorG,
                boolean handled, double minG, double sevG) {
            if (cond) {
                if (!this.on) {
                    if (f.t - this.lastEnd >= REFRACT) {
                        this.on = true;
                        this.start = f.t;
                        this.peak = 0.0;
                        this.sensor = Double.NaN;
                        this.handled = false;
                        // Takes the higher of the current and earlier speed, so a brake event
                        // reports the speed before slowing.
                        this.mphAt = Math.max(mph, mphA);
                    } else {
                        return;
                    }
                }
                if (metric > this.peak) {
                    this.peak = metric;
                    this.at = f;
                }
                if (!Double.isNaN(sensorG)) {
                    this.sensor = Double.isNaN(this.sensor) ? sensorG : Math.max(this.sensor, sensorG);
                }
                this.handled |= handled;
                return;
            }
            if (this.on) {
                close(f.t, sevG);
            }
        }

        /**
         * Setting lastEnd here starts the refractory period even when the event is then dropped.
         */
        void close(long t, double sevG) {
            this.on = false;
            this.lastEnd = t;
            // Drop events that the motion sensor reported as too weak (GPS glitch)
            if (Double.isNaN(this.sensor) || this.handled || this.sensor >= GLITCH_G) {
                // Dividing by 9.80665 converts the peak from m/s² to g. Severity compares the raw
                // peak with sevG, so a 4.6 m/s² brake at k 1 exceeds 4.5 and is severe.
                Ev e = new Ev(this.type, this.at.t, this.at.lat, this.at.lon, this.mphAt, this.peak / Geo.G, this.peak >= sevG);
                e.sensorG = this.sensor;
                // Duration is floored at 1000 ms.
                e.dur = Math.max(1000L, t - this.start);
                // Turn direction comes from turnSign as last set in feed; a zero sign counts as
                // der.
                if (this.type.equals("curva") && MotionDetector.this.turnSign >= 0.0) {
                    e.kind = "der";
                } else if (this.type.equals("curva")) {
                    e.kind = "izq";
                }
                MotionDetector.this.out.add(e);
            }
        }
    }

    /**
     * Non-positive scales fall back to 1, and kt multiplies both scales. With kG 1.2 and ktScale
     * MOTO_TURN_SCALE 1.6, kt is 1.92 and the turn threshold is 3.9 × 1.92 ≈ 7.49.
     */
    public MotionDetector(double kG, double ktScale) {
        kG = kG <= 0.0 ? 1.0 : kG;
        this.k = kG;
        this.kt = kG * (ktScale <= 0.0 ? 1.0 : ktScale);
        this.acc = new Track("acel");
        this.turn = new Track("curva");
        this.turnSign = 0.0;
        this.lastLong = Double.NaN;
        this.lastLat = Double.NaN;
    }

    public MotionDetector(double kG) {
        this(kG, 1.0);
    }

    /**
     * Returns only the events closed by this fix, so most calls return an empty list.
     */
    public List<Ev> feed(Fix f, double sensorG, boolean sensorHandled) {
        this.out.clear();
        Fix last = this.buf.peekLast();
        // A gap over 2500 ms, or a timestamp that doesn't advance, restarts the buffer. Until
        // about 1.4 s of fresh fixes accumulate, pick finds no partner and ok stays false.
        if (last != null && (f.t - last.t > MAX_GAP || f.t <= last.t)) {
            this.buf.clear();
        }
        this.buf.addLast(f);
        // Keeps at most 3700 ms of history, which covers pick's 3200 ms upper bound.
        while (this.buf.size() > 1 && f.t - this.buf.peekFirst().t > 3700) {
            this.buf.removeFirst();
        }
        Fix near = pick(f);
        double v = Fix.speedOf(f, last);
        // ok requires a comparison fix, both fixes passing precise(20.0), and a known current
        // speed.
        boolean ok = near != null && f.precise(20.0) && near.precise(20.0) && !Double.isNaN(v);
        double a = 0.0;
        double v0 = Double.NaN;
        double yaw = 0.0;
        if (ok) {
            // prev ends as the fix just before near, so v0 is the speed at near's time, measured
            // the same way v is measured for f.
            Fix prev = null;
            for (Fix q : this.buf) {
                if (q == near) {
                    break;
                }
                prev = q;
            }
            v0 = Fix.speedOf(near, prev);
            if (!Double.isNaN(v0)) {
                double ddt = (f.t - near.t) / 1000.0;
                // Example: v 10 and v0 16 over 2.0 s give a = -3.0, which crosses BRAKE at k 1.
                a = (v - v0) / ddt;
                double h0 = near.hasBearing() ? near.bearing : Double.NaN;
                double h1 = f.hasBearing() ? f.bearing : Double.NaN;
                if (v >= TURN_MIN_MS && v0 >= TURN_MIN_MS && !Double.isNaN(h0) && !Double.isNaN(h1)) {
                    double d = Geo.angDiff(h0, h1);
                    // Angular change times mean speed over the interval. A 30° heading change with
                    // both speeds 15 over 2 s gives 0.524 × 15 / 2 ≈ 3.93, just above TURN at kt
                    // 1.
                    yaw = Math.toRadians(Math.abs(d)) * ((v + v0) / 2.0) / ddt;
                    // The sign follows the strongest sample of the open turn, so close labels the
                    // turn by its peak direction.
                    if (yaw >= this.kt * TURN && (!this.turn.on || yaw > this.turn.peak)) {
                        this.turnSign = Math.signum(d);
                    }
                }
                // Below Geo.ms(5.0), slowing from a near stop and speeding up into one are
                // ignored, which keeps crawling noise from firing events.
                if (v0 < Geo.ms(5.0) && a < 0.0) {
                    a = 0.0;
                }
                if (v < Geo.ms(5.0) && a > 0.0) {
                    a = 0.0;
                }
            } else {
                ok = false;
            }
        }
        // Exposed for callers, and NaN when this fix had no valid comparison.
        this.lastLong = ok ? a : Double.NaN;
        this.lastLat = ok ? yaw : Double.NaN;
        double mph = Double.isNaN(v) ? 0.0 : Geo.mph(v);
        double mphA = Double.isNaN(v0) ? mph : Geo.mph(v0);
        // Braking passes -a so its peak is positive. acc passes mph twice, so acceleration reports
        // the current speed rather than the starting one.
        this.brake.update(ok && (-a) >= this.k * BRAKE, -a, f, mph, mphA, sensorG, sensorHandled, this.k * BRAKE, this.k * BRAKE_SEV);
        this.acc.update(ok && a >= this.k * ACC, a, f, mph, mph, sensorG, sensorHandled, this.k * ACC, this.k * ACC_SEV);
        this.turn.update(ok && yaw >= this.kt * TURN, yaw, f, mph, mphA, sensorG, sensorHandled, this.kt * TURN, this.kt * TURN_SEV);
        if (!ok) {
            if (this.brake.on) {
                this.brake.close(f.t, this.k * BRAKE_SEV);
            }
            if (this.acc.on) {
                this.acc.close(f.t, this.k * ACC_SEV);
            }
            if (this.turn.on) {
                this.turn.close(f.t, this.kt * TURN_SEV);
            }
        }
        // Returns a copy because out is cleared on the next call.
        return new ArrayList<>(this.out);
    }

    /**
     * Closes any open episodes at t without a new fix, for example when recording ends.
     */
    public List<Ev> flush(long t) {
        this.out.clear();
        if (this.brake.on) {
            this.brake.close(t, this.k * BRAKE_SEV);
        }
        if (this.acc.on) {
            this.acc.close(t, this.k * ACC_SEV);
        }
        if (this.turn.on) {
            this.turn.close(t, this.kt * TURN_SEV);
        }
        return new ArrayList<>(this.out);
    }

    /**
     * Picks the buffered fix aged 1400–3200 ms whose age is closest to 2000 ms, or null. On ties
     * the oldest wins, because iteration runs oldest first and only a strictly smaller distance
     * replaces the choice.
     */
    private Fix pick(Fix now) {
        Fix best = null;
        long bd = Long.MAX_VALUE;
        for (Fix q : this.buf) {
            long dt = now.t - q.t;
            if (dt >= MIN_WIN && dt <= MAX_WIN) {
                long d = Math.abs(dt - WIN);
                if (d < bd) {
                    bd = d;
                    best = q;
                }
            }
        }
        return best;
    }
}
