/*
 * Builds driver-facing texts with static helpers: cleaning a name, greeting by hour, the spoken
 * speeding sentence used by Alerts, and trip duration and distance.
 */
package com.selsalix.drivescope;

import java.util.Locale;

/** Formateo de textos para el conductor. */
public final class Fmt {

    private Fmt() {
    }

    /** Nombre sin caracteres de control ni especiales, acotado a 30 caracteres. */
    public static String cleanName(String raw) {
        if (raw == null) return "";
        // Removes control characters, angle brackets, double quotes and backslashes, then
        // collapses runs of whitespace to one space. The second trim after the 30-character cut
        // drops a trailing space.
        String s = raw.replaceAll("[\\p{Cntrl}<>\"\\\\]", "")
                .replaceAll("\\s+", " ").trim();
        if (s.length() > 30) s = s.substring(0, 30).trim();
        return s;
    }

    /** Saludo según la hora del día, con el nombre si lo hay. */
    public static String greet(int hour, String name) {
        String g;
        // Hours 5–11 map to morning and 12–18 to afternoon. Every other value, including
        // out-of-range hours, falls to night.
        if (hour >= 5 && hour < 12) g = "Buenos días";
        else if (hour >= 12 && hour < 19) g = "Buenas tardes";
        else g = "Buenas noches";
        return (name == null || name.isEmpty()) ? g : g + ", " + name;
    }

    /** Frase breve y sin decimales para el canal de voz. */
    public static String speech(double mph, double limit) {
        // Locale.US keeps plain ASCII digits whatever the device locale. For example, 67.6 and 65
        // give "Vas a 68. El límite es 65."
        return String.format(Locale.US, "Vas a %d. El límite es %d.",
                Math.round(mph), Math.round(limit));
    }

    /** Minutos redondeados; desde 60, horas y minutos. */
    public static String duration(long ms) {
        // Rounds to the nearest minute first. So 3,570,000 ms is 59.5 min, which rounds to 60 and
        // gives "1 h 0 min".
        long min = Math.round(ms / 60000.0);
        if (min < 60) return min + " min";
        return (min / 60) + " h " + (min % 60) + " min";
    }

    /** Un decimal debajo de 10 mi; luego, redondo. */
    public static String miles(double mi) {
        // The test uses the raw value while the format rounds it, so 9.96 prints as "10.0 mi".
        return mi < 10 ? String.format(Locale.US, "%.1f mi", mi)
                : Math.round(mi) + " mi";
    }
}
