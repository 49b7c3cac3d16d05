/*
 * Stands in for an Overpass API interpreter (OsmClient.SERVERS). It answers the query that
 * Osm.query builds, sent as POST data=..., with the ways of stubs/data/roads.json whose highway
 * tag matches the query's regex and whose extent meets the query's bbox, each with its id, tags
 * and geometry as Overpass's "out tags geom" gives them.
 */
package com.selsalix.drivescope.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Overpass implements Stubs.Handler {
    static final Pattern BBOX = Pattern.compile("\\((-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+)\\)");
    static final Pattern HIGHWAY = Pattern.compile("\\[\"highway\"~\"([^\"]+)\"\\]");

    @Override public void handle(HttpExchange x) throws Exception {
        String body = Stubs.read(x.getRequestBody());
        String q = URLDecoder.decode(body.startsWith("data=") ? body.substring(5) : body, StandardCharsets.UTF_8);
        Matcher b = BBOX.matcher(q), h = HIGHWAY.matcher(q);
        if (!b.find() || !h.find()) { Stubs.json(x, 400, new JSONObject().put("remark", "runtime error: bad query")); return; }
        double s = Double.parseDouble(b.group(1)), w = Double.parseDouble(b.group(2));
        double n = Double.parseDouble(b.group(3)), e = Double.parseDouble(b.group(4));
        Pattern hw = Pattern.compile(h.group(1));
        JSONArray roads = Stubs.roads(), out = new JSONArray();
        for (int i = 0; i < roads.length(); i++) {
            JSONObject way = roads.getJSONObject(i);
            if (!hw.matcher(way.getJSONObject("tags").optString("highway")).matches()) continue;
            JSONArray g = way.getJSONArray("geometry");
            double ws = 90, ww = 180, wn = -90, we = -180;
            for (int j = 0; j < g.length(); j++) {
                double la = g.getJSONObject(j).getDouble("lat"), lo = g.getJSONObject(j).getDouble("lon");
                ws = Math.min(ws, la); wn = Math.max(wn, la); ww = Math.min(ww, lo); we = Math.max(we, lo);
            }
            if (ws <= n && wn >= s && ww <= e && we >= w) out.put(way);
        }
        Stubs.json(x, 200, new JSONObject().put("version", 0.6).put("elements", out));
    }
}
