/*
 * Provides stateless geometry on a sphere of radius R metres: great-circle distance, initial
 * bearing, destination point, distance from a point to a segment, and signed heading difference.
 * It also converts between m/s and mph with the MPH factor. Angles go in and come out in degrees,
 * and distances are in metres.
 */
package com.selsalix.drivescope;

/**
 * Geometría esférica y conversiones de unidades.
 */
public final class Geo {

    /**
     * Sphere radius in metres shared by dist, move and segDist, so changing it rescales all three.
     */
    public static final double R = 6371008.8;
    /**
     * Number of mph per m/s: mph multiplies by it and ms divides by it.
     */
    public static final double MPH = 2.2369362920544;
    public static final double G = 9.80665;

    private Geo() {
    }

    /** Distancia a través de la esfera, en metros. */
    public static double dist(double aLat, double aLon, double bLat, double bLon) {
        double p1 = Math.toRadians(aLat), p2 = Math.toRadians(bLat);
        double dLat = p2 - p1;
        double dLon = Math.toRadians(bLon - aLon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Capping sqrt(h) at 1 keeps asin in its domain when rounding pushes it just above 1 for
        // nearly opposite points.
        return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Rumbo inicial de a → b, grados 0-360 desde el norte. */
    public static double bearing(double aLat, double aLon, double bLat, double bLon) {
        double p1 = Math.toRadians(aLat), p2 = Math.toRadians(bLat);
        double dLon = Math.toRadians(bLon - aLon);
        double y = Math.sin(dLon) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLon);
        // atan2 returns -180..180 degrees, and adding 360 before the modulo maps that to 0..360,
        // so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Punto a meters de distancia siguiendo bearing desde (lat, lon). */
    public static double[] move(double lat, double lon, double bearing, double meters) {
        // Angular distance in radians: arc length divided by the radius.
        double ad = meters / R;
        double brg = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat), l1 = Math.toRadians(lon);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(ad)
                + Math.cos(p1) * Math.sin(ad) * Math.cos(brg));
        double l2 = l1 + Math.atan2(Math.sin(brg) * Math.sin(ad) * Math.cos(p1),
                Math.cos(ad) - Math.sin(p1) * Math.sin(p2));
        return new double[]{Math.toDegrees(p2), Math.toDegrees(l2)};
    }

    /**
     * Distancia de (lat0, lon0) al punto más cercano del segmento a→b y
     * rumbo del segmento. Todo en metros frente a (lat0, lon0), con una
     * proyección plana local.
     */
    public static double[] segDist(double lat0, double lon0,
                                   double aLat, double aLon, double bLat, double bLon) {
        // Metres per degree of longitude shrink with cos(lat0), while metres per degree of
        // latitude stay fixed. The flat projection is therefore only close for points near lat0.
        double kx = Math.cos(Math.toRadians(lat0)) * Math.PI / 180 * R, ky = Math.PI / 180 * R;
        double ax = (aLon - lon0) * kx, ay = (aLat - lat0) * ky;
        double bx = (bLon - lon0) * kx, by = (bLat - lat0) * ky;
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // t is the foot of the perpendicular from the origin onto a→b, clamped to 0..1 so the
        // nearest point stays on the segment. A zero-length segment uses a.
        double t = len2 <= 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
        double px = ax + t * dx, py = ay + t * dy;
        // With x pointing east and y north, atan2(dx, dy) measures clockwise from north.
        double brg = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
        return new double[]{Math.sqrt(px * px + py * py), brg};
    }

    /** Diferencia de rumbos en -180..180. */
    public static double angDiff(double a, double b) {
        // Java's % keeps the sign, so 540 is added first. For a=350 and b=10: (-340 + 540) % 360 −
        // 180 = 20.
        double d = ((b - a) % 360 + 540) % 360 - 180;
        // -180 and 180 are the same direction, and folding one into the other keeps the range at
        // (-180, 180].
        return d == -180 ? 180 : d;
    }

    public static double mph(double ms) {
        return ms * MPH;
    }

    public static double ms(double mph) {
        return mph / MPH;
    }
}
