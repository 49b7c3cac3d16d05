/*
 * Helpers that turn free text or a VIN into make, model, year and body style, using the public
 * vPIC vehicle API with a local fallback. Network calls go through get(), and the JSON is parsed
 * by mergeMakes, parseModels or parseVin. makes() and models() keep disk caches that are reused
 * for 90 days, and they fall back to a stale copy when a request fails. When vPIC gives no body
 * class, or gives one the code cannot map, body style is guessed from the model name through
 * keyword lists. pickImage then uses make, model, year and body to choose a resting-chassis image.
 */
package com.selsalix.drivescope;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Datos de vehículos a partir de vPIC de la NHTSA.
 *
 *   https://vpic.nhtsa.dot.gov/api/vehicles/GetMakesForVehicleType/car?format=json
 *   https://vpic.nhtsa.dot.gov/api/vehicles/GetModelsForMakeYear/make/MARCA/modelyear/AÑO[/vehicletype/motorcycle]?format=json
 *   https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValues/VIN?format=json
 *
 * Incluye URLs, mezcla de marcas, parseo de modelos, decodificación de VIN, dígito de control,
 * heurística de carrocería, imagen del chasis en reposo, transporte y caché en disco.
 * Todo opcional: el usuario siempre puede escribir marca/modelo a mano.
 */
public final class Vehicle {

    /** Carrocerías a elegir en INICIO (y las que usa el chasis en reposo). */
    public static final String[] BODIES = {"suv", "sedan", "pickup", "hatchback", "minivan", "coupe"};
    /** Carrocerías de MOTOS. */
    public static final String[] MOTO_BODIES = {"sport", "cruiser", "scooter", "touring"};

    /**
     * The L suffix keeps the product in long arithmetic: 90 × 24 × 3600 × 1000 = 7,776,000,000 ms,
     * which would overflow an int. makes() and models() both use it as their cache lifetime.
     */
    public static final long MAKES_TTL = 90L * 24 * 3600 * 1000;   // 90 días
    public static final String BASE = "https://vpic.nhtsa.dot.gov/api/vehicles/";

    // Marcas habituales (vPIC trae cientos): orden preferente arriba.
    static final String[] POPULAR = {"TOYOTA", "HONDA", "FORD", "CHEVROLET", "NISSAN", "JEEP",
            "HYUNDAI", "KIA", "RAM", "GMC", "SUBARU", "VOLKSWAGEN", "MAZDA", "DODGE", "TESLA",
            "BMW", "MERCEDES-BENZ", "LEXUS", "AUDI", "CHRYSLER", "BUICK", "CADILLAC", "MITSUBISHI",
            "ACURA", "INFINITI", "VOLVO", "LINCOLN"};

    // Marcas de moto habituales.
    static final String[] POPULAR_MOTO = {"HONDA", "YAMAHA", "KAWASAKI", "SUZUKI", "HARLEY-DAVIDSON",
            "BMW", "DUCATI", "KTM", "TRIUMPH", "INDIAN", "ROYAL ENFIELD", "VESPA", "PIAGGIO",
            "CAN-AM", "APRILIA", "KYMCO", "GENUINE SCOOTER", "ZERO", "HUSQVARNA", "MOTO GUZZI"};

    // Heurística de carrocería/categoría a partir del nombre del modelo.
    static final String[] PICKUPS = {"f-150", "f150", "f-250", "f-350", "silverado", "sierra",
            "ram 1500", "ram 2500", "1500", "2500", "tacoma", "tundra", "ranger", "colorado", "canyon",
            "frontier", "titan", "gladiator", "ridgeline", "maverick", "santa cruz", "cybertruck",
            "lightning", "r1t"};
    /**
     * Matched as plain substrings anywhere in the padded model name. guessBody checks this list
     * only after PICKUPS, so a name matching both counts as a pickup.
     */
    static final String[] MINIVANS = {"odyssey", "sienna", "pacifica", "carnival", "sedona",
            "caravan", "quest", "voyager", "transit connect", "metris", "promaster", "transit"};
    /**
     * guessBody matches these as whole words, by wrapping each trimmed entry in spaces. The entry
     * " z" therefore matches a model word that is exactly "z", and "86" does not match inside
     * "1986".
     */
    static final String[] COUPES = {"mustang", "camaro", "corvette", "challenger", "86", "brz", "supra",
            "miata", "mx-5", "370z", "400z", " z", "911"};
    /**
     * A hit on "crosstrek" is the one entry that guessBody turns into "suv" instead of
     * "hatchback".
     */
    static final String[] HATCHES = {"golf", "fit", "versa note", "yaris", "mirage", "spark", "bolt",
            "leaf", "prius", "mini", "veloster", "rio 5", "impreza wagon", "crosstrek"};

    // Categorías de moto, buscadas al inicio de palabras del nombre del modelo.
    static final String[] SCOOTERS = {"vespa", "ruckus", "metropolitan", "forza", "pcx", "adv", "zuma",
            "nmax", "xmax", "burgman", "like", "agility", "people", "dio", "elite", "primavera", "sprint", "gts"};
    static final String[] CRUISERS = {"rebel", "shadow", "fury", "vulcan", "bolt", "v star", "boulevard",
            "sportster", "softail", "fat boy", "street bob", "low rider", "heritage", "breakout",
            "scout", "chief", "iron", "forty-eight", "nightster", "intruder", "bobber", "meteor"};
    /**
     * guessMoto matches entries only at the start of a word or after "(", so short entries such as
     * "gs" or "rt" need a word beginning with them. Scooters are checked before tourers, and
     * tourers before cruisers.
     */
    static final String[] TOURERS = {"gold wing", "glide", "road king", "ultra", "africa twin", "gs",
            "tenere", "versys", "v-strom", "tiger", "adventure", "nc700x", "nc750x", "concours", "fjr",
            "st1300", "k 1600", "rt", "multistrada", "klr", "dr650", "xr650", "himalayan", "spyder", "ryker"};

    /**
     * The class only holds static helpers, so it is never instantiated.
     */
    private Vehicle() {}

    // ---- sesión/defaults ----

    public static boolean isMoto(String vehicleKind) { return "moto".equals(vehicleKind); }

    /**
     * Checks against the moto list when the kind is "moto" and against the car list for any other
     * kind, including null. A null body never equals an entry, so it returns false.
     */
    public static boolean validBody(String vehicleKind, String body) {
        for (String b : isMoto(vehicleKind) ? MOTO_BODIES : BODIES) if (b.equals(body)) return true;
        return false;
    }

    // ---- URLs ----

    public static String makesUrl(String vpicType) {
        return BASE + "GetMakesForVehicleType/" + vpicType + "?format=json";
    }
    public static String modelsUrl(String make, int year) { return modelsUrl(make, year, "carro"); }
    /**
     * The three-argument form treats any kind other than "moto" as a car. Only "moto" adds the
     * motorcycle vehicle-type segment to the path.
     */
    public static String modelsUrl(String make, int year, String vehicleKind) {
        try {
            // URLEncoder turns spaces into "+", which is only valid in query strings, so each "+"
            // is rewritten as %20 for the path segment. For example, "ROYAL ENFIELD" becomes
            // ROYAL%20ENFIELD. If encoding throws, the method returns an empty string.
            return BASE + "GetModelsForMakeYear/make/"
                    + URLEncoder.encode(make.trim(), "UTF-8").replace("+", "%20")
                    + "/modelyear/" + year + (isMoto(vehicleKind) ? "/vehicletype/motorcycle" : "")
                    + "?format=json";
        } catch (Exception e) { return ""; }
    }
    /**
     * The VIN is trimmed and upper-cased but not validated here. decodeVin checks its shape before
     * building this URL.
     */
    public static String vinUrl(String vin) {
        return BASE + "DecodeVinValues/" + vin.trim().toUpperCase(Locale.US) + "?format=json";
    }

    // ---- parseo ----

    /**
     * Une los batches de makes en una sola lista ordenada: primero las populares en su orden,
     * luego el resto alfabético. Se deduplican por nombre en mayúsculas.
     */
    public static JSONArray mergeMakes(List<JSONObject> batches) { return mergeMakes(batches, POPULAR); }

    /**
     * Takes one vPIC response per vehicle type. Null batches, and batches without a Results array,
     * are skipped.
     */
    public static JSONArray mergeMakes(List<JSONObject> batches, String[] popular) {
        // The key and the value are both the upper-cased name, so "Toyota" and "TOYOTA" from
        // different batches collapse into one entry. The TreeMap keeps the remaining keys in
        // alphabetical order.
        TreeMap<String, String> seen = new TreeMap<>();   // clave mayúscula → nombre en mayúsculas
        for (JSONObject b : batches) {
            JSONArray rows = b == null ? null : b.optJSONArray("Results");
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                String name = rows.optJSONObject(i).optString("MakeName", "").trim();
                if (!name.isEmpty()) seen.put(name.toUpperCase(Locale.US), name.toUpperCase(Locale.US));
            }
        }
        JSONArray out = new JSONArray();
        // Popular makes are emitted in the order of the popular array, and only if some batch
        // returned them. Each one is removed from the map so it is not repeated in the
        // alphabetical tail. For example, with TOYOTA, ACURA and ZERO returned, the output is
        // "Toyota", "Acura", "Zero".
        for (String p : popular) {
            if (seen.containsKey(p)) { out.put(nice(p)); seen.remove(p); }
        }
        for (String rest : seen.values()) out.put(nice(rest));
        return out;
    }

    /** Extrae los nombres de modelo (Model_Name), sin duplicados, ordenados. */
    public static JSONArray parseModels(JSONObject payload) {
        // A null payload, or one without Results, yields an empty array rather than an error.
        JSONArray rows = payload == null ? null : payload.optJSONArray("Results");
        List<String> names = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                String n = rows.optJSONObject(i).optString("Model_Name", "").trim();
                // Duplicates are dropped by exact, case-sensitive text after trimming, keeping the
                // first occurrence.
                if (!n.isEmpty() && !names.contains(n)) names.add(n);
            }
        }
        // Sorting ignores case, so "bZ4X" sorts among the other b-models instead of after every
        // upper-case name.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        JSONArray out = new JSONArray();
        for (String n : names) out.put(n);
        return out;
    }

    /** {ok, make, model, year, trim, bodyClass, kind, body, warning?} desde el JSON de vPIC. */
    public static JSONObject parseVin(JSONObject payload) {
        JSONObject out = new JSONObject();
        try {
            JSONArray rows = payload == null ? null : payload.optJSONArray("Results");
            // When there are no rows, the result is just {ok:false} with no other fields.
            if (rows == null || rows.length() == 0) return out.put("ok", false);
            JSONObject row = rows.optJSONObject(0);
            String make = row.optString("Make", "").trim();
            String model = row.optString("Model", "").trim();
            String bodyClass = row.optString("BodyClass", "").trim();
            int year = 0;
            // A missing or non-numeric ModelYear leaves year at 0, which alone makes ok false.
            try { year = Integer.parseInt(row.optString("ModelYear", "").trim()); } catch (Exception ignored) {}
            String errCode = row.optString("ErrorCode", "");
            boolean ok = !make.isEmpty() && !model.isEmpty() && year > 0;
            // A record counts as a motorcycle if VehicleType mentions MOTORCYCLE in any case, or
            // if BodyClass starts with "motorcycle". This choice decides between motoBody and
            // bodyFromClass.
            boolean moto = row.optString("VehicleType", "").toUpperCase(Locale.US).contains("MOTORCYCLE")
                    || bodyClass.toLowerCase(Locale.US).startsWith("motorcycle");
            out.put("ok", ok).put("make", nice(make)).put("model", model).put("year", year)
                    .put("trim", row.optString("Trim", "").trim()).put("bodyClass", bodyClass)
                    .put("kind", moto ? "moto" : "carro")
                    .put("body", moto ? motoBody(bodyClass, model)
                            : bodyFromClass(bodyClass, row.optString("VehicleType", ""), model));
            // ErrorCode "0" means a clean decode. Any other non-empty code copies ErrorText into
            // "warning" without changing ok, so a partly decoded VIN can still be ok.
            if (!errCode.isEmpty() && !errCode.equals("0")) out.put("warning", row.optString("ErrorText", ""));
            return out;
        } catch (Exception e) { return out; }
    }

    /** Traduce BodyClass de vPIC a una carrocería del selector. */
    public static String bodyFromClass(String bodyClass, String vehicleType, String model) {
        // Checks run in a fixed order and the first match wins. "van" is tested before the SUV
        // terms, and "hatchback" before "sedan", so a class naming several shapes takes the
        // earlier one.
        String c = bodyClass == null ? "" : bodyClass.toLowerCase(Locale.US);
        if (c.contains("pickup")) return "pickup";
        if (c.contains("minivan") || c.contains("van")) return "minivan";
        if (c.contains("sport utility") || c.contains("suv") || c.contains("crossover")
                || c.contains("cuv")) return "suv";
        if (c.contains("hatchback") || c.contains("liftback") || c.contains("wagon")) return "hatchback";
        if (c.contains("coupe") || c.contains("convertible") || c.contains("cabriolet")
                || c.contains("roadster")) return "coupe";
        if (c.contains("sedan") || c.contains("saloon")) return "sedan";
        // When no body-class keyword matches, including for an empty or null class, the choice
        // falls back to model-name keywords and then to VehicleType.
        return guessBody(model, vehicleType);
    }

    /** Carrocería de moto a partir de la categoría vPIC. */
    public static String motoBody(String bodyClass, String model) {
        // The appended space and the order matter. "dual sport" is tested in the touring group
        // before the bare "sport" test, so a dual-sport class becomes "touring", not "sport".
        String c = (bodyClass == null ? "" : bodyClass.toLowerCase(Locale.US)) + " ";
        if (c.contains("scooter") || c.contains("moped")) return "scooter";
        if (c.contains("touring") || c.contains("adventure") || c.contains("dual sport")
                || c.contains("enduro") || c.contains("off-road") || c.contains("trike")) return "touring";
        if (c.contains("cruiser") || c.contains("custom") || c.contains("chopper")) return "cruiser";
        if (c.contains("sport") || c.contains("street") || c.contains("standard") || c.contains("naked")) return "sport";
        return guessMoto(model);
    }

    /** Categoría de moto por palabras del modelo. */
    public static String guessMoto(String model) {
        // The model is padded and lower-cased so each keyword can be tested at a word start. For
        // example, "PCX150" becomes " pcx150 ", which contains " pcx", so it is a scooter.
        String n = " " + (model == null ? "" : model.toLowerCase(Locale.US)) + " ";
        for (String k : SCOOTERS) if (n.contains(" " + k) || n.contains("(" + k)) return "scooter";
        for (String k : TOURERS) if (n.contains(" " + k) || n.contains("(" + k)) return "touring";
        for (String k : CRUISERS) if (n.contains(" " + k) || n.contains("(" + k)) return "cruiser";
        // With no keyword match, including a null model, the default is "sport".
        return "sport";
    }

    /** Carrocería a partir del nombre del modelo y, como último recurso, del tipo de vehículo. */
    public static String guessBody(String model, String vehicleType) {
        // Padding the name with spaces lets COUPES use whole-word tests at the first and last
        // word. The other lists are plain substring tests, so "ram 1500" and "f-150" match
        // anywhere in the name.
        String m = " " + (model == null ? "" : model.toLowerCase(Locale.US)) + " ";
        for (String k : PICKUPS) if (m.contains(k)) return "pickup";
        for (String k : MINIVANS) if (m.contains(k)) return "minivan";
        for (String k : COUPES) if (m.contains(" " + k.trim() + " ")) return "coupe";
        for (String k : HATCHES) if (m.contains(k)) return k.equals("crosstrek") ? "suv" : "hatchback";
        // VehicleType is consulted only after every model keyword fails. "truck" gives pickup,
        // "multipurpose" or "mpv" gives SUV, and anything else gives sedan.
        String vt = vehicleType == null ? "" : vehicleType.toLowerCase(Locale.US);
        if (vt.contains("truck")) return "pickup";
        if (vt.contains("multipurpose") || vt.contains("mpv")) return "suv";
        return "sedan";
    }

    /** Carrocería según el tipo de vehículo: motos por categoría, coches por marca+modelo. */
    public static String guess(String vehicleKind, String make, String model) {
        // Motorcycles ignore the make entirely, while cars go through the make-biased guess below.
        return isMoto(vehicleKind) ? guessMoto(model) : guess(make, model);
    }

    /** Carrocería final con algunos sesgos por marca. */
    public static String guess(String make, String model) {
        // An empty vehicle type is passed, so the result can only come from the model name or be
        // the "sedan" default.
        String body = guessBody(model, "");
        String mk = make == null ? "" : make.trim().toUpperCase(Locale.US);
        // The make bias applies only when the model gave nothing better than the sedan default.
        // For example, make "Jeep" with model "Wrangler" matches no list and becomes "suv", while
        // a Jeep Gladiator stays a pickup.
        if (body.equals("sedan")) {
            if (mk.equals("JEEP") || mk.equals("LAND ROVER") || mk.equals("HUMMER") || mk.equals("RIVIAN")) return "suv";
            if (mk.equals("RAM")) return "pickup";
        }
        return body;
    }

    // ---- VIN ----

    /** Dígito de control ISO 3779 (peso por posición) del VIN normalizado. */
    public static boolean vinValid(String vin) {
        // The shape test uses the same pattern as vinShape: 17 characters, digits and letters
        // except I, O and Q.
        if (vin == null) return false;
        String v = vin.trim().toUpperCase(Locale.US);
        if (!v.matches("[A-HJ-NPR-Z0-9]{17}")) return false;
        // valor de cada letra de "ABCDEFGHJKLMNPRSTUVWXYZ", en ese orden
        int[] values = {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 7, 9, 2, 3, 4, 5, 6, 7, 8, 9};
        // The weight at position 9 is 0, so the check digit itself never contributes to the sum it
        // is compared against.
        int[] weights = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char ch = v.charAt(i);
            // Digits count as their face value. Letters are looked up by their index in the letter
            // string, which lines up one-to-one with the values array.
            int value = Character.isDigit(ch) ? ch - '0' : values["ABCDEFGHJKLMNPRSTUVWXYZ".indexOf(ch)];
            sum += value * weights[i];
        }
        // The weighted sum is reduced modulo 11, giving 0–10. A remainder of 10 is written as 'X',
        // and 0–9 as the matching digit, which must equal the ninth character.
        int rest = sum % 11;
        char check = rest == 10 ? 'X' : (char) ('0' + rest);
        return v.charAt(8) == check;
    }

    /** ¿El texto tiene FORMA de VIN (17, alfanumérico sin I/O/Q)? */
    public static boolean vinShape(String vin) {
        // This only checks the format, not the check digit, so a mistyped but well-formed VIN
        // still passes.
        if (vin == null) return false;
        return vin.trim().toUpperCase(Locale.US).matches("[A-HJ-NPR-Z0-9]{17}");
    }

    /** Nombre de marca legible: siglas tal cual, el resto con mayúscula inicial por palabra. */
    public static String nice(String s) {
        if (s == null) return "";
        // The input is upper-cased first, so the result does not depend on how vPIC cased the
        // make.
        String t = s.trim().toUpperCase(Locale.US);
        // The listed acronyms and short names are returned upper-case, except FIAT, which comes
        // back as "Fiat".
        if (t.equals("BMW") || t.equals("GMC") || t.equals("RAM") || t.equals("MINI")
                || t.equals("FIAT") || t.equals("AM GENERAL")) return t.equals("FIAT") ? "Fiat" : t;
        StringBuilder sb = new StringBuilder();
        // The first letter, and each letter after a space, hyphen or slash, is capitalised. For
        // example, "MERCEDES-BENZ" becomes "Mercedes-Benz" and "LAND ROVER" becomes "Land Rover".
        boolean cap = true;
        for (char ch : t.toLowerCase(Locale.US).toCharArray()) {
            sb.append(cap ? Character.toUpperCase(ch) : ch);
            cap = (ch == ' ' || ch == '-' || ch == '/');
        }
        return sb.toString();
    }

    /**
     * Joins whichever parts are present with single spaces and skips blanks and a non-positive
     * year. For example, (null, "Civic", 2019) gives "Civic 2019" and ("Honda", "", 0) gives
     * "Honda".
     */
    public static String label(String make, String model, int year) {
        StringBuilder sb = new StringBuilder();
        if (make != null && !make.trim().isEmpty()) sb.append(make.trim());
        if (model != null && !model.trim().isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(model.trim());
        if (year > 0) sb.append(sb.length() > 0 ? " " : "").append(year);
        return sb.toString();
    }

    // ---- transporte + caché ----

    /** GET síncrono con UA propio. */
    public static String get(String url) throws Exception {
        // The call blocks, so it must run off any UI thread. It throws on any failure, and callers
        // turn that into an offline result.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // The connect timeout is 10 s and the read timeout is 20 s, which bounds how long a
        // stalled vPIC request can hold the caller.
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        con.setRequestProperty("User-Agent",
                "DriveScope/1.0.5 (Android; com.selsalix.drivescope; local driving score app)");
        try {
            // Any status other than 200, redirects included, is raised as an exception instead of
            // being parsed.
            if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Reading stops with an exception once more than 4,000,000 bytes have arrived,
                    // so a runaway response cannot fill memory.
                    if (out.size() > 4000000) throw new Exception("too big");
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { con.disconnect(); }
    }

    /**
     * Returns the file's text if it exists and is younger than ttl. A ttl of 0 or less accepts any
     * age, which the stale fallbacks rely on. It returns null when the file is missing, too old or
     * unreadable.
     */
    static String cached(File f, long ttl) {
        try {
            if (f.exists() && (ttl <= 0 || System.currentTimeMillis() - f.lastModified() < ttl))
                return new String(OsmClient.Files.read(f), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        return null;
    }

    /** makes con caché en disco (90 días). Devuelve JSONObject {ok, makes:[...]} o {ok:false}. */
    public static JSONObject makes(File cacheDir) {
        return makes(cacheDir, "carro");
    }

    /** makes() por tipo de vehículo: lista de coches/SUV/camionetas o de marcas de MOTO, en cachés separadas. */
    public static JSONObject makes(File cacheDir, String vehicleKind) {
        // Car and motorcycle make lists use separate cache files, so switching kind never serves
        // the wrong list.
        boolean moto = isMoto(vehicleKind);
        File cache = new File(cacheDir, moto ? "makes_moto.json" : "makes.json");
        try {
            String hit = cached(cache, MAKES_TTL);
            // A fresh cache hit skips the network completely.
            if (hit != null) return new JSONObject().put("ok", true).put("makes", new JSONArray(hit));
            List<JSONObject> batches = new ArrayList<>();
            // Cars merge three vPIC vehicle types (car, mpv, truck), while motorcycles need one.
            // Any failed request aborts the whole merge into the stale-cache fallback.
            for (String t : moto ? new String[]{"motorcycle"} : new String[]{"car", "mpv", "truck"})
                batches.add(new JSONObject(get(makesUrl(t))));
            JSONArray makes = mergeMakes(batches, moto ? POPULAR_MOTO : POPULAR);
            // An empty result is not written, so a bad response cannot replace a good cached list.
            if (makes.length() > 0)
                OsmClient.Files.write(cache, makes.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("ok", makes.length() > 0).put("makes", makes);
        } catch (Exception e) {
            // After any failure, whether network, HTTP or JSON, a cached list of any age is
            // returned as ok. Only when no file exists does the result carry offline:true.
            String old = cached(cache, 0);   // caché vieja si no hay red
            try {
                return old != null ? new JSONObject().put("ok", true).put("makes", new JSONArray(old))
                        : new JSONObject().put("ok", false).put("offline", true);
            } catch (Exception ex) { return new JSONObject(); }
        }
    }

    /** Modelos de una marca+año, con caché por combinación (90 días). */
    public static JSONObject models(File cacheDir, String make, int year) {
        return models(cacheDir, make, year, "carro");
    }

    public static JSONObject models(File cacheDir, String make, int year, String vehicleKind) {
        // The cache key is derived from kind, make and year. For example, moto "Harley-Davidson"
        // 2021 gives "moto_harley_davidson_2021". The make must not be null, because it is trimmed
        // before the try block.
        String key = (isMoto(vehicleKind) ? "moto_" : "") + make.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_") + "_" + year;
        File cache = new File(cacheDir, "models_" + key + ".json");
        try {
            String hit = cached(cache, MAKES_TTL);
            if (hit != null) return new JSONObject().put("ok", true).put("models", new JSONArray(hit));
            // Unlike makes(), this returns ok:true even when vPIC lists no models for that make
            // and year.
            JSONArray models = parseModels(new JSONObject(get(modelsUrl(make, year, vehicleKind))));
            if (models.length() > 0)
                OsmClient.Files.write(cache, models.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("ok", true).put("models", models);
        } catch (Exception e) {
            String old = cached(cache, 0);
            try {
                return old != null ? new JSONObject().put("ok", true).put("models", new JSONArray(old))
                        : new JSONObject().put("ok", false).put("offline", true);
            } catch (Exception ex) { return new JSONObject(); }
        }
    }

    /** Decodifica un VIN contra vPIC (sin caché). */
    public static JSONObject decodeVin(String vin) {
        try {
            // A malformed VIN is rejected before any request, with a user-facing message.
            if (!vinShape(vin)) return new JSONObject().put("ok", false)
                    .put("error", "El VIN tiene 17 caracteres (sin I, O ni Q).");
            // Results are never cached, so every decode hits the network.
            JSONObject out = parseVin(new JSONObject(get(vinUrl(vin))));
            // El dígito de control no bloquea, solo advierte.
            if (!vinValid(vin) && !out.has("warning"))
                out.put("warning", "El dígito de control no coincide; revisa el VIN.");
            return out;
        } catch (Exception e) {
            // Every exception here, including a bad JSON reply, is reported as offline, pointing
            // the user to manual entry.
            try { return new JSONObject().put("ok", false).put("offline", true)
                    .put("error", "Sin conexión: escribe marca y modelo a mano."); }
            catch (Exception ex) { return new JSONObject(); }
        }
    }

    // ---- chasis en reposo (imagen) ----

    public static String slug(String s) {
        // NFD splits accented letters into base letter plus mark, and the marks are then removed.
        // Runs of other characters become one underscore, with edge underscores trimmed. For
        // example, "Citroën C4" becomes "citroen_c4".
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /** Imagen del chasis en reposo. Orden fijo:
     *  1) {marca}_{modelo}.webp si existe y el año cae en su rango "years" (sin año o sin
     *     rango gana la coincidencia del nombre);
     *  2) body_{tipo}.webp, o la genérica del tipo de vehículo si esa no existe. */
    public static String pickImage(String vehicleKind, String make, String model, int year,
            String body, Collection<String> existing, JSONObject years) {
        String key = slug(make) + "_" + slug(model);
        // A model-specific image is tried only when both slugs are non-empty and the exact file
        // name is in the existing set.
        if (!slug(make).isEmpty() && !slug(model).isEmpty() && existing.contains(key + ".webp")) {
            JSONObject entry = years == null ? null : years.optJSONObject(key);
            JSONArray yr = entry == null ? null : entry.optJSONArray("years");
            // Missing range bounds default to 0 and 9999. For example, years [2015, 2020] accepts
            // 2018 but rejects 2022, which then falls through to the generic body image.
            boolean fits = yr == null || year <= 0
                    || (year >= yr.optInt(0, 0) && year <= yr.optInt(1, 9999));
            if (fits) return key + ".webp";   // sin fecha → el nombre manda
        }
        // An unknown body for the kind is replaced by that kind's default, "sport" or "sedan",
        // before the generic name is built.
        if (!validBody(vehicleKind, body)) body = isMoto(vehicleKind) ? "sport" : "sedan";
        String gen = "body_" + body + ".webp";
        // If the body image is missing, the result is still a fixed default file name. That file
        // is not checked against the existing set.
        if (!existing.contains(gen)) gen = isMoto(vehicleKind) ? "body_sport.webp" : "body_sedan.webp";
        return gen;
    }

    /** Colores elegibles por el usuario (nombre → hex). */
    public static Map<String, String> colors() {
        // LinkedHashMap keeps insertion order, so callers list the colors in this order. Each call
        // builds a new map, so callers can change their copy freely.
        Map<String, String> c = new LinkedHashMap<>();
        c.put("Blanco", "#E9EEF5"); c.put("Negro", "#1A1F2B"); c.put("Gris", "#6B7685");
        c.put("Plata", "#B8C2CE"); c.put("Rojo", "#E0303F"); c.put("Azul", "#2F6BFF");
        c.put("Verde", "#2FA36B"); c.put("Café", "#7A5236"); c.put("Beige", "#CDB894");
        c.put("Naranja", "#FF8A2B"); c.put("Amarillo", "#FFD23F");
        return c;
    }
}
