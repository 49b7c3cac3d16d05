/*
 * Stands in for the phone. It runs the real MainActivity under Robolectric (the host) and shows
 * its page in a browser at http://127.0.0.1:PORT: the page's MS calls go to the real Bridge, the
 * activity's js() calls come back to the page, and every request the page makes is passed
 * through the activity's WebViewClient (so map tiles come through TileCache). Location
 * permissions are granted, and the fixes of stubs/data/route.csv are replayed through the
 * LocationManager each time DriveService leaves OFF. The servers the app names are the
 * stand-ins of this folder. Start it with
 *   mvn test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8080] [-Dspeed=4]
 * (speed replays the route faster than real time) and stop it with Ctrl-C.
 */
package com.selsalix.drivescope.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsalix.drivescope.DriveService;
import com.selsalix.drivescope.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Page.class)
public class Device {
    /** What the activity's js() hands to the WebView, waiting for the browser to fetch it. */
    static final BlockingQueue<String> SCRIPTS = new LinkedBlockingQueue<>();
    /** Work for the main thread, which is this test's thread under Robolectric. */
    final BlockingQueue<FutureTask<?>> main = new LinkedBlockingQueue<>();

    /** The WebView's evaluateJavascript, collected for the browser. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Only queues the script: cb is never called, unlike Android's WebView, which passes the
         * callback the script's result.
         */
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> cb) { SCRIPTS.add(script); }
    }

    /** Put before the page's own script: MS by synchronous calls, js() by polling, requests through the WebViewClient. */
    static final String SHIM = "<script>\n"
            + "var MS = new Proxy({}, { get: function (o, name) { return function () {\n"
            + "  var x = new XMLHttpRequest(); x.open('POST', '/ms/' + name, false);\n"
            + "  x.send(JSON.stringify(Array.prototype.slice.call(arguments))); return x.responseText; }; } });\n"
            + "(function poll() { fetch('/js').then(function (r) { return r.text(); }).then(function (t) {\n"
            + "  if (t) (0, eval)(t); setTimeout(poll, t ? 0 : 300); }, function () { setTimeout(poll, 1000); }); })();\n"
            + "function viaClient(i) { var s = i.getAttribute('src'); if (/^https?:/.test(s)) i.setAttribute('src', '/req?u=' + encodeURIComponent(s)); }\n"
            + "new MutationObserver(function (ms) { ms.forEach(function (m) { m.addedNodes.forEach(function (n) {\n"
            + "  if (n.tagName == 'IMG') viaClient(n); if (n.querySelectorAll) n.querySelectorAll('img').forEach(viaClient); }); }); })\n"
            + "  .observe(document.documentElement, { childList: true, subtree: true });\n"
            + "document.addEventListener('click', function (e) { var a = e.target.closest('a'); if (!a) return; e.preventDefault();\n"
            + "  fetch('/nav?u=' + encodeURIComponent(a.href)); window.open(a.href); });\n"
            + "</script>\n";

    MainActivity act;
    WebViewClient client;

    @Test public void run() throws Exception {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
        Object ms = shadowOf(web).getJavascriptInterface("MS");

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("port", 8080)), 0);
        http.createContext("/", x -> serve(x, ms));
        http.start();
        System.out.println("DriveScope en http://127.0.0.1:" + http.getAddress().getPort() + "/");

        List<String[]> route = new ArrayList<>();
        for (String l : Files.readAllLines(Stubs.DATA.resolve("route.csv"))) if (!l.startsWith("#")) route.add(l.split(","));
        double speed = Double.parseDouble(System.getProperty("speed", "1"));
        long replayFrom = 0;
        int next = 0;
        while (true) {
            FutureTask<?> task = main.poll(100, TimeUnit.MILLISECONDS);
            if (task != null) task.run();
            shadowOf(Looper.getMainLooper()).idle();
            Services.run();
            shadowOf(Looper.getMainLooper()).idle();
            long now = System.currentTimeMillis();
            if (DriveService.mode == DriveService.Mode.OFF) { replayFrom = 0; continue; }
            if (replayFrom == 0) { replayFrom = now; next = 0; }
            while (next < route.size() && replayFrom + Long.parseLong(route.get(next)[0]) * 1000 / speed <= now) {
                String[] r = route.get(next++);
                long t = replayFrom + Long.parseLong(r[0]) * 1000;
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setTime(t); l.setElapsedRealtimeNanos(t * 1_000_000);
                l.setLatitude(Double.parseDouble(r[1])); l.setLongitude(Double.parseDouble(r[2]));
                l.setSpeed(Float.parseFloat(r[3])); l.setBearing(Float.parseFloat(r[4])); l.setAccuracy(Float.parseFloat(r[5]));
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
            }
        }
    }

    /** Runs on the main thread and waits for the result. */
    <T> T onMain(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        main.add(f);
        return f.get();
    }

    void serve(HttpExchange x, Object ms) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = Stubs.query(x);
            if (path.startsWith("/ms/")) {
                JSONArray args = new JSONArray(Stubs.read(x.getRequestBody()));
                Object r = onMain(() -> call(ms, path.substring(4), args));
                Stubs.reply(x, 200, "text/plain; charset=utf-8", String.valueOf(r == null ? "" : r).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/js")) {
                String s = SCRIPTS.poll(5, TimeUnit.SECONDS);
                Stubs.reply(x, 200, "text/javascript; charset=utf-8", (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/nav")) {
                // A null view is passed where Android's WebView passes itself to its client, here
                // and for shouldInterceptRequest below.
                onMain(() -> client.shouldOverrideUrlLoading(null, request(q.get("u"))));
                Stubs.reply(x, 204, "text/plain", new byte[0]);
            } else {
                String url = path.equals("/req") ? q.get("u") : "file:///android_asset" + (path.equals("/") ? "/index.html" : path);
                WebResourceResponse r = onMain(() -> client.shouldInterceptRequest(null, request(url)));
                if (r == null && url.startsWith("file:///android_asset/")) {
                    String asset = URLDecoder.decode(url.substring(22), StandardCharsets.UTF_8);
                    try (InputStream in = act.getAssets().open(asset)) {
                        byte[] b = in.readAllBytes();
                        if (asset.equals("index.html")) b = new String(b, StandardCharsets.UTF_8).replace("<head>", "<head>\n" + SHIM).getBytes(StandardCharsets.UTF_8);
                        Stubs.reply(x, 200, asset.endsWith(".html") ? "text/html; charset=utf-8" : asset.endsWith(".webp") ? "image/webp" : "application/octet-stream", b);
                    }
                } else if (r == null) Stubs.reply(x, 404, "text/plain", new byte[0]);
                else Stubs.reply(x, 200, r.getMimeType(), r.getData().readAllBytes());
            }
        } catch (Exception e) {
            try { Stubs.reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
    }

    /** A bridge method by name, with the page's arguments turned into its parameter types. */
    static Object call(Object ms, String name, JSONArray args) throws Exception {
        for (Method m : ms.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()) continue;
            Object[] a = new Object[args.length()];
            for (int i = 0; i < a.length; i++) a[i] = m.getParameterTypes()[i] == int.class ? args.getInt(i) : args.isNull(i) ? null : args.getString(i);
            m.setAccessible(true);
            return m.invoke(ms, a);
        }
        throw new NoSuchMethodException(name);
    }

    /** A GET request for the WebViewClient. */
    public static WebResourceRequest request(String url) {
        // Every request reports GET, no headers, not the main frame, no redirect and no gesture,
        // whatever the page sent. A real WebView fills these from the actual request.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
