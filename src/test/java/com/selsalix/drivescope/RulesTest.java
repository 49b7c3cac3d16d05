/*
 * Unit checks of the pure rules that the trip jobs use. Detectors are fed hand-stepped millisecond
 * clocks and samples, and the tests also cover LimitKeeper, Osm tag parsing and way matching,
 * TomTom reply parsing with its Throttle, Trip JSON round trips with Score, and the Fmt, Vehicle
 * and Geo helpers. Small builders (fix, brake, match, way) make the inputs, placed near latitude
 * 28.48 so that the distances in degrees stay comparable across the tests.
 */
package com.selsalix.drivescope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsalix.drivescope.TripDetector.Act;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the trip jobs rest on: detectors, limits, score and formats. */
public class RulesTest {

    /**
     * Builds a fix at latitude 28.48 from time, longitude, speed in m/s and acc, with the fifth
     * Fix argument left at 0.
     */
    static Fix fix(long t, double lon, double mps, double acc) { return new Fix(t, 28.48, lon, mps, 0, acc); }

    @Test public void tripDetectorOpensOnSustainedPaceAndEndsOnStopsAndLoss() {
        TripDetector d = new TripDetector(30_000);               // clamped to one minute
        // These five fixes are fast but have acc 100, and none of them begins a trip.
        for (int i = 1; i <= 5; i++) assertEquals(Act.NONE, d.feed(fix(i * 1000, -81.45 + i * 0.0005, 10, 100)));
        assertEquals(Act.NONE, d.feed(fix(10_000, -81.44, 2, 5)));
        assertEquals(Act.NONE, d.feed(fix(11_000, -81.4395, 10, 5)));
        assertEquals(Act.NONE, d.feed(fix(12_000, -81.4390, 10, 5)));
        assertEquals(Act.NONE, d.feed(fix(13_000, -81.4385, 10, 5)));   // three fast, but under 120 m
        // The fourth fast fix starts the trip. It is dated from the 10 s fix, and the five fixes
        // from 10 s to 14 s come back as the backlog.
        assertEquals(Act.START, d.feed(fix(14_000, -81.4380, 10, 5)));
        assertEquals(10_000, d.startT());                                  // rewound to the first moving fix
        assertEquals(5, d.takeBacklog().size());
        // Standing at 73 s is 59 s after the last moving fix, at 14 s. At 74 s the gap is 60 000
        // ms, the clamped minute, so the trip stops and ends at 14 s.
        assertEquals(Act.NONE, d.feed(fix(73_000, -81.4380, 0, 5)));
        assertEquals(Act.STOP, d.feed(fix(74_000, -81.4380, 0, 5)));
        assertEquals(14_000, d.endT());

        // A manual trip does not take the one-minute stop: standing at 19 min still gives NONE.
        d.manualStart(0);
        assertEquals(Act.NONE, d.feed(fix(19 * 60_000, -81.4380, 0, 5)));
        assertEquals(Act.STOP, d.tick(20 * 60_000));                    // a manual trip waits 20 min
        d.manualStart(0);
        assertEquals(Act.STOP, d.tick(TripDetector.LOST_MS));            // no fix for 10 min
    }

    @Test public void speedingNeedsFiveSecondsOverToleranceAndEndsAfterFourBelow() {
        SpeedingDetector s = new SpeedingDetector(5);
        for (long t = 0; t <= 4000; t += 1000) { s.feed(t, 55, 45, "osm", "A", 0, 0); assertFalse(s.alert); }
        // Speed 55 against a limit of 45 is 10 over a tolerance of 5. The sixth such sample, 5 s
        // after the first at t=0, raises the alert.
        s.feed(5000, 55, 45, "osm", "A", 0, 0);
        assertTrue(s.alert && s.speeding());
        s.feed(6000, 70, 45, "osm", "A", 0, 0);
        assertFalse(s.alert);                                               // alerts stay 60 s apart
        List<Ev> out = null;
        for (long t = 7000; t <= 11000; t += 1000) out = s.feed(t, 40, 45, "osm", "A", 0, 0);
        // The run goes from t=0 to the first slow sample at 7000, so dur is 7000. value is the
        // worst excess, 70 − 45 = 25, and the event is severe. It comes out at 11000, after four
        // seconds below the limit.
        Ev e = out.get(0);
        assertEquals(0, e.t);
        assertEquals(7000, e.dur);
        assertEquals(25, e.value, 0);
        assertTrue(e.severe);
        // The over-limit seconds add up to 6 over the samples from 0 to 6000, and one of those
        // seconds counts as severe.
        assertEquals(6, s.secOver, 0);
        assertEquals(1, s.secSevere, 0);

        SpeedingDetector dip = new SpeedingDetector(5);
        dip.feed(0, 55, 45, "clase", "", 0, 0);
        dip.feed(1000, 40, 45, "clase", "", 0, 0);                        // a short dip keeps the run
        for (long t = 2000; t <= 5000; t += 1000) dip.feed(t, 55, 45, "clase", "", 0, 0);
        assertTrue(dip.speeding());
        // flush closes the run that is still open at 6000. With the limit source "clase", the
        // event's kind is "estimado".
        assertEquals("estimado", dip.flush(6000).get(0).kind);

        SpeedingDetector none = new SpeedingDetector(5);
        // With no limit (NaN), even 90 never counts as speeding, and no second counts as having a
        // known limit.
        for (long t = 0; t <= 9000; t += 1000) none.feed(t, 90, Double.NaN, "", "", 0, 0);
        assertFalse(none.speeding());
        assertEquals(0, none.secKnown, 0);
    }

    static List<Ev> brake(MotionDetector m, double sensorG, boolean handled) {
        // Speed falls 4 m/s each second twice, from 20 to 12. The brake value is that 4 m/s²
        // divided by Geo.G (about 0.41), reported with the 20 m/s speed from before the drop.
        double[] v = {20, 20, 20, 16, 12, 12};
        List<Ev> out = null;
        for (int i = 0; i < v.length; i++) out = m.feed(new Fix(i * 1000, 28.48, -81.45, v[i], 0, 5), sensorG, handled);
        return out;
    }

    @Test public void motionTurnsASpeedDropIntoABrakeUnlessTheSensorCallsItAGlitch() {
        List<Ev> out = brake(new MotionDetector(1), Double.NaN, false);
        assertEquals(1, out.size());
        assertEquals(Ev.BRAKE, out.get(0).type);
        assertEquals(4 / Geo.G, out.get(0).value, 1e-9);
        assertFalse(out.get(0).severe);
        assertEquals(Geo.mph(20), out.get(0).mph, 1e-9);
        // A sensor value of 0.05 removes the brake when handled is false. With handled true, the
        // drop seen by GPS stays an event.
        assertTrue(brake(new MotionDetector(1), 0.05, false).isEmpty());
        assertEquals(1, brake(new MotionDetector(1), 0.05, true).size());
        // With 1.5 instead of 1, the same 0.41 drop gives no event.
        assertTrue(brake(new MotionDetector(1.5), Double.NaN, false).isEmpty());
    }

    @Test public void phoneUseNeedsThreeSecondsAndAHandWhenMounted() {
        PhoneUseDetector p = new PhoneUseDetector(false);
        p.feed(0, 20, true, true, false, 0, 0, 0);
        p.feed(1000, 20, true, true, false, 0, 0, 0);
        assertTrue(p.feed(7000, 20, true, false, false, 0, 0, 0).isEmpty());     // 2 s: dropped
        for (long t = 10_000; t <= 13_000; t += 1000) p.feed(t, 20, true, true, false, 0, 0, 0);
        // The next sample, 6 s later at speed 5, ends the run that began at 10 s and gives its
        // screen event.
        Ev e = p.feed(19_000, 5, true, true, false, 0, 0, 0).get(0);
        assertEquals("pantalla", e.kind);
        assertEquals(4, p.sec, 0);

        PhoneUseDetector mounted = new PhoneUseDetector(true);
        mounted.feed(0, 20, true, true, false, 0, 0, 0);
        assertFalse(mounted.active);                                      // the screen alone is the mount's
        // When mounted, the fifth flag (a hand, by the test's name) is what makes the use count.
        mounted.feed(1000, 20, true, true, true, 0, 0, 0);
        assertTrue(mounted.active);
        PhoneUseDetector unlocked = new PhoneUseDetector(true);
        // An unlock time of 2000 while moving is enough for a mounted phone to count as active,
        // and it counts one unlock while moving.
        unlocked.feed(5000, 20, true, true, false, 2000, 0, 0);
        unlocked.feed(6000, 20, true, true, false, 2000, 0, 0);
        assertTrue(unlocked.active);
        assertEquals(1, unlocked.unlocksMoving);
    }

    static Osm.Match match(String hw, String name, double limit, String src) {
        // The way id comes from the name's hashCode, so two calls with the same name build ways
        // with equal ids.
        Osm.Way w = new Osm.Way(); w.hw = hw; w.name = name; w.id = name.hashCode();
        Osm.Match m = new Osm.Match(); m.way = w; m.limit = limit; m.src = src;
        return m;
    }

    @Test public void limitKeeperHoldsTheMotorwayLimitUntilARamp() {
        LimitKeeper k = new LimitKeeper();
        assertEquals(Osm.OSM, k.apply(0, 65, 0, 65, match("motorway", "I-4", 70, Osm.OSM), "").src);
        // The I-4 match with no posted limit keeps the 70 seen a second earlier and marks its
        // source as PUB.
        Osm.Match held = k.apply(1000, 65, 0, 65, match("motorway", "I-4", Double.NaN, Osm.CLASS), "");
        assertEquals(70, held.limit, 0);
        assertEquals(LimitKeeper.PUB, held.src);
        // On the ramp, the held 70 lasts through the samples from 2000 to 6000. It is released at
        // 7000, 5 s in, with the reason "rampa".
        for (long t = 2000; t < 7000; t += 1000) assertEquals(70, k.apply(t, 45, 0, 45, match("motorway_link", "", Double.NaN, Osm.CLASS), "").limit, 0);
        assertTrue(Double.isNaN(k.apply(7000, 45, 0, 45, match("motorway_link", "", Double.NaN, Osm.CLASS), "").limit));
        assertEquals("rampa", k.released);
        // After the release, a residential way with no posted limit gets 30 from NORMA, while the
        // primary way below gets no limit at all.
        Osm.Match res = k.apply(8000, 25, 0, 25, match("residential", "Oak", Double.NaN, Osm.CLASS), "");
        assertEquals(30, res.limit, 0);
        assertEquals(LimitKeeper.NORMA, res.src);
        assertTrue(Double.isNaN(k.apply(9000, 30, 0, 30, match("primary", "Elm", Double.NaN, Osm.CLASS), "").limit));
        assertEquals(70, k.apply(200_000, 80, 0, 80, null, "").limit, 0);   // fast with no map: highway mode
    }

    /**
     * pts alternate latitude and longitude, and each pair becomes one point of the geometry.
     */
    static JSONObject way(long id, String tags, double... pts) throws Exception {
        JSONArray g = new JSONArray();
        for (int i = 0; i < pts.length; i += 2) g.put(new JSONObject().put("lat", pts[i]).put("lon", pts[i + 1]));
        return new JSONObject().put("type", "way").put("id", id).put("tags", new JSONObject(tags)).put("geometry", g);
    }

    @Test public void osmParsesTagsAndMatchesByHeadingWithFallbacks() throws Exception {
        // 31.07 is 50 km/h in mph. A bare number therefore reads as km/h, and of "50;30" the 50 is
        // used.
        assertEquals(31.07, Osm.parseMaxspeed("50;30"), 0.01);
        assertEquals(30, Osm.parseMaxspeed("30 mph"), 0);
        assertTrue(Double.isNaN(Osm.parseMaxspeed("signals")));
        // 2020 and -186 equal floor(40.4168 × 50) and floor(-3.7038 × 50).
        assertEquals("2020_-186", Osm.key(40.4168, -3.7038));

        JSONArray els = new JSONArray()
                .put(way(1, "{\"highway\":\"secondary\",\"oneway\":\"-1\",\"maxspeed:forward\":\"30 mph\",\"maxspeed:backward\":\"50 mph\"}", 28.480, -81.450, 28.480, -81.440))
                .put(way(2, "{\"highway\":\"residential\",\"name\":\"Oak\"}", 28.4803, -81.450, 28.4803, -81.440));
        // The tile is parsed, written in the cache format and read back, so the checks below cover
        // all three conversions.
        Osm.Tile t = Osm.fromCache(Osm.toCache(Osm.parseOverpass("k", new JSONObject().put("elements", els))));
        Osm.Way w = t.ways.get(0);
        assertTrue(w.oneway);
        assertEquals(-81.440, w.lon[0], 0);                                 // drawn order reversed
        // oneway=-1 reverses the drawn points, so the old backward tag, 50 mph, becomes fwd.
        assertEquals(50, w.fwd, 0);
        List<Osm.Tile> tiles = List.of(t);
        // Heading 270 runs along the reversed one-way, so way 1 wins with its 50. Heading 90 goes
        // against it, so Oak is matched with a class limit.
        Osm.Match west = Osm.match(tiles, 28.4801, -81.445, 270, 5, -1, Double.NaN, 70, 40);
        assertEquals(1, west.way.id);
        assertEquals(50, west.limit, 0);
        Osm.Match east = Osm.match(tiles, 28.4801, -81.445, 90, 5, -1, Double.NaN, 70, 40);
        assertEquals(2, east.way.id);                                        // one-way against traffic loses
        assertEquals(Osm.CLASS, east.src);
        // With no tiles: an 80 instead of 40 in the last place gives SPEED70, a 25 in the seventh
        // place gives MANUAL, and otherwise the source is empty.
        assertEquals(Osm.SPEED70, Osm.match(List.of(), 28.49, -81.445, 90, 5, -1, Double.NaN, 70, 80).src);
        assertEquals(Osm.MANUAL, Osm.match(List.of(), 28.49, -81.445, 90, 5, -1, 25, 70, 40).src);
        assertEquals("", Osm.match(List.of(), 28.49, -81.445, 90, 5, -1, Double.NaN, 70, 40).src);
    }

    @Test public void tomTomParsesRepliesAndThrottlesCalls() throws Exception {
        JSONObject reply = new JSONObject("{\"addresses\":[{\"address\":{\"speedLimit\":\"88.00KPH\",\"streetName\":\"\",\"routeNumbers\":[\"FL-408\"]},"
                + "\"roadClass\":[{\"type\":\"Functional\",\"values\":[\"Motorway\"]}]}]}");
        // 88 km/h is 54.68 mph, which is reported as 55. Because streetName is empty, the road is
        // taken from routeNumbers.
        TomTom.Result r = TomTom.parse(reply, 28.48, -81.45, 0, 0);
        assertEquals(55, r.limit, 0);
        assertEquals("FL-408", r.road);
        assertEquals("Motorway", r.cls);
        // A reply without addresses gives null. An empty addresses array gives a Result with
        // nothing in it.
        assertNull(TomTom.parse(new JSONObject("{\"error\":\"x\"}"), 0, 0, 0, 0));
        assertFalse(TomTom.parse(new JSONObject("{\"addresses\":[]}"), 0, 0, 0, 0).has());
        // In the third part of the key, 350° falls in the same sector as 0°, and an unknown
        // heading gets its own value, 8.
        assertEquals("0", TomTom.cellKey(0, 0, 350).split("_")[2]);
        assertEquals("8", TomTom.cellKey(0, 0, Double.NaN).split("_")[2]);
        assertEquals(Osm.TOMTOM, TomTom.pick(r, null).src);

        TomTom.Throttle th = new TomTom.Throttle();
        assertFalse(th.shouldCall(28.48, -81.45, 0, 3, "", 100_000, "d"));   // standing still
        assertTrue(th.shouldCall(28.48, -81.45, 0, 30, "", 100_000, "d"));
        th.called(100_000);
        assertFalse(th.shouldCall(28.49, -81.45, 0, 30, "", 104_000, "d"));  // 5 s apart
        // After a 403 at 105 s, a call at 600 s is refused, and one at 705 s, 600 s after the
        // failure, is allowed again.
        th.failed(403, 105_000);
        assertFalse(th.shouldCall(28.49, -81.45, 0, 30, "", 600_000, "d"));
        assertTrue(th.shouldCall(28.49, -81.45, 0, 30, "", 705_000, "d"));
        r.lat = 28.49; r.lon = -81.45; r.t = 705_000;
        th.answered(r, "FL-408");
        // A point about 55 m from the answered one, on the same road, is already covered by that
        // answer.
        assertFalse(th.shouldCall(28.4905, -81.45, 0, 30, "FL-408", 720_000, "d"));   // covered
        // The day cap holds only for day "d". A new day key, "e", starts the count afresh.
        th.callsToday = TomTom.DAILY_CAP;
        assertFalse(th.shouldCall(28.60, -81.45, 0, 30, "", 800_000, "d"));
        assertTrue(th.shouldCall(28.60, -81.45, 0, 30, "", 800_000, "e"));    // a new day
    }

    @Test public void tripsKeepPointsEventsAndScoreThroughJson() throws Exception {
        Trip t = new Trip();
        // 16 093.44 m is exactly 10 miles.
        t.start = 1000; t.end = 61_000; t.meters = 16_093.44; t.movingMs = 600_000;
        t.pts.add(new Trip.Pt(2000, 28.48, -81.45, 30, Double.NaN));
        t.evs.add(new Ev(Ev.BRAKE, 3000, 28.48, -81.45, 30, 0.41, true));
        t.rescore();
        assertEquals(96, t.score.total);                                   // 2 weighted brakes in 16.1 km
        Trip back = Trip.fromJson(t.toJson());
        // A NaN limit survives the JSON round trip, and an event without a limit writes no limit
        // key.
        assertTrue(Double.isNaN(back.pts.get(0).limit));
        assertEquals(2000, back.pts.get(0).t);
        assertFalse(back.evs.get(0).toJson().has("limit"));
        assertEquals(21.3, back.score.brake, 0);
        JSONObject old = t.toJson();
        old.remove("scoreDetail"); old.remove("meters");
        // With scoreDetail and meters removed, the score is rebuilt from the stored miles and
        // comes out the same.
        assertEquals(96, Trip.fromJson(old).score.total);                  // rescored from the miles
        assertEquals("Excelente", Score.label(90));
        assertEquals("A mejorar", Score.label(54));
    }

    @Test public void textsAndVehicleRules() throws Exception {
        // 3 570 000 ms is 59.5 min, which rounds to a whole hour.
        assertEquals("1 h 0 min", Fmt.duration(3_570_000));
        // 9.96 is below 10, so it keeps one decimal and prints as 10.0. 12.4 is at or above 10 and
        // loses its decimals.
        assertEquals("10.0 mi", Fmt.miles(9.96));
        assertEquals("12 mi", Fmt.miles(12.4));
        // 67.6 is spoken rounded, as 68.
        assertEquals("Vas a 68. El límite es 65.", Fmt.speech(67.6, 65));
        assertEquals("Buenas noches", Fmt.greet(4, ""));
        // The ninth character is the VIN check digit: X matches the other characters and 1 does
        // not.
        assertTrue(Vehicle.vinValid("1M8GDM9AXKP042788"));
        assertFalse(Vehicle.vinValid("1M8GDM9A1KP042788"));
        assertEquals("scooter", Vehicle.guess("moto", "Honda", "PCX150"));
        assertEquals("suv", Vehicle.guess("carro", "Jeep", "Wrangler"));
        java.util.Set<String> files = java.util.Set.of("toyota_camry.webp", "body_sedan.webp", "body_sport.webp");
        JSONObject years = new JSONObject("{\"toyota_camry\":{\"years\":[2018,2025]}}");
        // The model image is used only when the year is inside its [2018, 2025] range. Otherwise
        // the body image is used, and since no body_suv or body_scooter file exists, the car falls
        // to body_sedan and the motorcycle to body_sport.
        assertEquals("toyota_camry.webp", Vehicle.pickImage("carro", "Toyota", "Camry", 2020, "suv", files, years));
        assertEquals("body_sedan.webp", Vehicle.pickImage("carro", "Toyota", "Camry", 2010, "suv", files, years));
        assertEquals("body_sport.webp", Vehicle.pickImage("moto", "Honda", "PCX", 2020, "scooter", files, years));
        // The space in the make becomes %20, and kind moto becomes vehicletype motorcycle.
        assertTrue(Vehicle.modelsUrl("Royal Enfield", 2020, "moto").endsWith("make/Royal%20Enfield/modelyear/2020/vehicletype/motorcycle?format=json"));
        // angDiff gives the smaller angle between two bearings, across 360 as well: 350 and 10 are
        // 20 apart.
        assertEquals(20, Geo.angDiff(350, 10), 1e-9);
        assertEquals(180, Geo.angDiff(10, 190), 1e-9);
    }
}
