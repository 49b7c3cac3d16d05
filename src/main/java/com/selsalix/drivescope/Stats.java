/*
 * Sums the trip summaries of the last days for the Resumen screen. A trip counts when its start
 * falls on one of the last `days` calendar days in the given zone, today included. Totals, the
 * average score with its label and one row per day (for the chart) come back as one JSONObject.
 */
package com.selsalix.drivescope;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resumen de los últimos días. */
public final class Stats {

    private Stats() {
    }

    public static JSONObject compute(JSONArray index, long now, int days, ZoneId zone) {
        try {
            LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
            LocalDate from = today.minusDays(days - 1);
            int trips = 0, scoreSum = 0, brake = 0, accel = 0, turn = 0, speed = 0, phone = 0;
            double miles = 0, minutes = 0;
            int[] dayTrips = new int[days], dayScore = new int[days];
            double[] dayMiles = new double[days];
            for (int i = 0; i < index.length(); i++) {
                JSONObject s = index.optJSONObject(i);
                if (s == null) continue;
                LocalDate d = Instant.ofEpochMilli(s.optLong("start")).atZone(zone).toLocalDate();
                if (d.isBefore(from) || d.isAfter(today)) continue;
                int k = (int) (d.toEpochDay() - from.toEpochDay());
                trips++; scoreSum += s.optInt("score");
                miles += s.optDouble("miles", 0); minutes += s.optDouble("movingMin", 0);
                brake += s.optInt("brake"); accel += s.optInt("accel"); turn += s.optInt("turn");
                speed += s.optInt("speed"); phone += s.optInt("phone");
                dayTrips[k]++; dayScore[k] += s.optInt("score"); dayMiles[k] += s.optDouble("miles", 0);
            }
            JSONArray perDay = new JSONArray();
            for (int k = 0; k < days; k++) {
                perDay.put(new JSONObject().put("date", from.plusDays(k).toString()).put("trips", dayTrips[k])
                        .put("miles", Trip.r(dayMiles[k], 10))
                        .put("score", dayTrips[k] == 0 ? JSONObject.NULL : Math.round((double) dayScore[k] / dayTrips[k])));
            }
            // Sin viajes no hay puntaje medio.
            int avg = trips == 0 ? 0 : (int) Math.round((double) scoreSum / trips);
            return new JSONObject().put("days", days).put("trips", trips)
                    .put("miles", Trip.r(miles, 10)).put("movingMin", Math.round(minutes))
                    .put("brake", brake).put("accel", accel).put("turn", turn).put("speed", speed).put("phone", phone)
                    .put("score", trips == 0 ? JSONObject.NULL : avg).put("label", trips == 0 ? "" : Score.label(avg))
                    .put("perDay", perDay);
        } catch (Exception e) { return new JSONObject(); }
    }
}
