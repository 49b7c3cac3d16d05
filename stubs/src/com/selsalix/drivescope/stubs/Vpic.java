/*
 * Stands in for NHTSA's vPIC vehicle API (Vehicle.BASE): GetMakesForVehicleType/{type},
 * GetModelsForMakeYear/make/{make}/modelyear/{year}[/vehicletype/motorcycle] and
 * DecodeVinValues/{vin}, answered from the make, model and WMI tables of stubs/data/vpic.json.
 * A VIN's make and model come from its first three characters, its model year from the tenth.
 */
package com.selsalix.drivescope.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers three vPIC paths from stubs/data/vpic.json, re-read on each request: makes by vehicle
 * type, models by make and year, and VIN decodes through the WMI table, with 404 for anything
 * else. Unlike vPIC, a models query without /vehicletype/motorcycle leaves motorcycles out.
 */
final class Vpic implements Stubs.Handler {
    static final Pattern MAKES = Pattern.compile(".*/GetMakesForVehicleType/([^/]+)");
    static final Pattern MODELS = Pattern.compile(".*/GetModelsForMakeYear/make/([^/]+)/modelyear/(\\d+)(/vehicletype/([^/]+))?");
    static final Pattern VIN = Pattern.compile(".*/DecodeVinValues/([^/]+)");
    /** Model-year codes from 2010 on, and 1-9 for 2001-2009. */
    static final String YEARS = "ABCDEFGHJKLMNPRSTVWXY";

    @Override public void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        JSONObject db = new JSONObject(Stubs.data("vpic.json"));
        JSONArray models = db.getJSONArray("models"), out = new JSONArray();
        Matcher m;
        if ((m = MAKES.matcher(path)).matches()) {
            JSONArray makes = db.getJSONObject("makes").optJSONArray(m.group(1).toLowerCase());
            // MakeId counts up from 400 in list order rather than giving vPIC's own make ids.
            for (int i = 0; makes != null && i < makes.length(); i++)
                out.put(new JSONObject().put("MakeId", 400 + i).put("MakeName", makes.getString(i)).put("VehicleTypeName", m.group(1)));
        } else if ((m = MODELS.matcher(path)).matches()) {
            String make = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            int year = Integer.parseInt(m.group(2));
            for (int i = 0; i < models.length(); i++) {
                JSONObject r = models.getJSONObject(i);
                JSONArray yr = r.getJSONArray("years");
                boolean moto = r.getString("type").equals("motorcycle");
                if (r.getString("make").equalsIgnoreCase(make) && year >= yr.getInt(0) && year <= yr.getInt(1)
                        && moto == "motorcycle".equalsIgnoreCase(m.group(4)))
                    out.put(new JSONObject().put("Make_Name", r.getString("make")).put("Model_Name", r.getString("model")));
            }
        } else if ((m = VIN.matcher(path)).matches()) {
            out.put(decode(db, m.group(1).toUpperCase()));
        } else { Stubs.json(x, 404, new JSONObject().put("Message", "Not found")); return; }
        Stubs.json(x, 200, new JSONObject().put("Count", out.length()).put("Results", out));
    }

    static JSONObject decode(JSONObject db, String vin) throws Exception {
        JSONObject wmi = vin.length() == 17 ? db.getJSONObject("wmi").optJSONObject(vin.substring(0, 3)) : null;
        JSONObject row = new JSONObject().put("Make", "").put("Model", "").put("ModelYear", "").put("BodyClass", "")
                .put("VehicleType", "").put("Trim", "").put("ErrorCode", "7").put("ErrorText", "7 - Manufacturer is not registered with NHTSA");
        if (wmi == null) return row;
        char c = vin.charAt(9);
        // Each letter is read only as a year from 2010 on, though the VIN standard reuses these
        // codes on a 30-year cycle.
        int year = c >= '1' && c <= '9' ? 2000 + (c - '0') : YEARS.indexOf(c) < 0 ? 0 : 2010 + YEARS.indexOf(c);
        JSONArray models = db.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            JSONObject r = models.getJSONObject(i);
            if (r.getString("make").equals(wmi.getString("make")) && r.getString("model").equals(wmi.getString("model")))
                row.put("Make", r.getString("make")).put("Model", r.getString("model")).put("BodyClass", r.getString("body"))
                        .put("VehicleType", db.getJSONObject("types").getString(r.getString("type")));
        }
        return row.put("ModelYear", year > 0 ? String.valueOf(year) : "").put("ErrorCode", "0").put("ErrorText", "0 - VIN decoded clean");
    }
}
