/*
 * Stands in for TomTom's Search API reverseGeocode (TomTom.HOST). For a key listed in
 * stubs/data/tomtom.json it finds the way of stubs/data/roads.json nearest to the point within
 * the radius and answers its speed limit ("NN MPH" or "NN KPH" from the maxspeed tag), street
 * name or route number and functional road class; no way in reach gives no addresses. Any
 * other key gets 403, as TomTom gives for a key without the Search API.
 */
package com.selsalix.drivescope.stubs;

import com.selsalix.drivescope.Geo;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class TomTomSearch implements Stubs.Handler {
    static final Pattern PATH = Pattern.compile("/search/2/reverseGeocode/(-?[\\d.]+),(-?[\\d.]+)\\.json");

    @Override public void handle(HttpExchange x) throws Exception {
        Matcher m = PATH.matcher(x.getRequestURI().getPath());
        if (!m.matches()) { Stubs.json(x, 400, new JSONObject().put("errorText", "Bad request")); return; }
        Map<String, String> q = Stubs.query(x);
        JSONArray keys = new JSONObject(Stubs.data("tomtom.json")).getJSONArray("keys");
        boolean known = false;
        for (int i = 0; i < keys.length(); i++) known |= keys.getString(i).equals(q.get("key"));
        if (!known) {
            Stubs.json(x, 403, new JSONObject().put("detailedError", new JSONObject().put("code", "Forbidden")
                    .put("message", "You are not allowed to access this endpoint")));
            return;
        }
        double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 10000;
        JSONObject near = null;
        JSONArray roads = Stubs.roads();
        for (int i = 0; i < roads.length(); i++) {
            JSONArray g = roads.getJSONObject(i).getJSONArray("geometry");
            for (int j = 0; j + 1 < g.length(); j++) {
                double d = Geo.segDist(lat, lon, g.getJSONObject(j).getDouble("lat"), g.getJSONObject(j).getDouble("lon"),
                        g.getJSONObject(j + 1).getDouble("lat"), g.getJSONObject(j + 1).getDouble("lon"))[0];
                if (d <= radius) { radius = d; near = roads.getJSONObject(i).getJSONObject("tags"); }
            }
        }
        JSONArray addresses = new JSONArray();
        if (near != null) {
            JSONObject a = new JSONObject().put("streetName", near.optString("name"));
            if (near.has("ref")) a.put("routeNumbers", new JSONArray().put(near.getString("ref")));
            String max = near.optString("maxspeed");
            if (!max.isEmpty()) a.put("speedLimit", max.endsWith(" mph") ? max.replace(" mph", "") + ".00MPH" : max + ".00KPH");
            String hw = near.getString("highway").replace("_link", "");
            String cls = hw.matches("motorway|trunk|primary|secondary|tertiary") ? hw.substring(0, 1).toUpperCase() + hw.substring(1) : "Street";
            addresses.put(new JSONObject().put("address", a).put("position", lat + "," + lon)
                    .put("roadClass", new JSONArray().put(new JSONObject().put("type", "Functional").put("values", new JSONArray().put(cls)))));
        }
        Stubs.json(x, 200, new JSONObject().put("summary", new JSONObject().put("numResults", addresses.length())).put("addresses", addresses));
    }
}
