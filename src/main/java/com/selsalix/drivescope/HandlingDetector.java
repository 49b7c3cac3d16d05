/*
 * Detects a sustained change in the direction of a 3-axis sample. feed normalizes each sample,
 * measures its angle to a slowly adapting reference, and reports handling once that angle has
 * stayed at or above ANGLE for HOLD_MS. All state carries over between calls, so samples must
 * arrive in time order from one source.
 */
package com.selsalix.drivescope;

/**
 * Detecta que el teléfono se manipula: la dirección del vector medido se
 * aparta ANGLE grados o más de su referencia durante HOLD_MS. La
 * referencia sigue lentamente la orientación con constante TAU_S.
 */
public final class HandlingDetector {

    public static final double ANGLE = 35.0;
    public static final long HOLD_MS = 1500;
    public static final double TAU_S = 60.0;

    private double bx, by, bz;
    private boolean init;
    private long lastT = -1, overSince = -1;
    private boolean handling;
    /**
     * Most recent angle in degrees between the sample and the reference.
     */
    public double angle;

    public boolean handling() {
        return handling;
    }

    public boolean feed(long t, double x, double y, double z) {
        double n = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector has no direction, so it is skipped and the state is left untouched.
        if (n < 1e-6) return handling;
        x /= n;
        y /= n;
        z /= n;
        // The first usable sample becomes the reference and never counts as handling.
        if (!init) {
            bx = x;
            by = y;
            bz = z;
            init = true;
            lastT = t;
            return handling = false;
        }
        // Elapsed seconds are clamped to 0..5, so a long pause or a clock going backwards cannot
        // swing the reference in one step.
        double dt = Math.max(0, Math.min(5, (t - lastT) / 1000.0));
        lastT = t;
        double dot = Math.max(-1, Math.min(1, bx * x + by * y + bz * z));
        angle = Math.toDegrees(Math.acos(dot));
        if (angle >= ANGLE) {
            // overSince marks when the angle first crossed the threshold. Any sample below the
            // threshold resets it, so the hold must be continuous.
            if (overSince < 0) overSince = t;
        } else {
            overSince = -1;
        }
        handling = overSince >= 0 && t - overSince >= HOLD_MS;
        // Exponential smoothing: with 1 s between samples, the reference moves 1/60 of the way
        // toward the sample. Renormalizing keeps it a unit vector for the next dot product.
        double a = dt / TAU_S;
        bx += a * (x - bx);
        by += a * (y - by);
        bz += a * (z - bz);
        double bn = Math.sqrt(bx * bx + by * by + bz * bz);
        bx /= bn;
        by /= bn;
        bz /= bn;
        return handling;
    }
}
