/*
 * Runs the app's whole interface as a bundled HTML page in one WebView and gives it a JavaScript
 * bridge, named MS, for reading state and triggering native actions. The page's web requests are
 * intercepted: map tiles are served by TileCache, any other http or https request gets an empty
 * response, and link navigation never leaves the page. Bridge methods are called off the main
 * thread, so UI, permission and DriveService work is posted to the main-thread Handler. Slow work
 * reports back by calling a named page function through js(). The manualAfterPerm flag, set by
 * startTrip, decides whether a location grant starts a manual trip or automatic watching.
 */
package com.selsalix.drivescope;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.time.ZoneId;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request codes for requestPermissions; only RQ_LOC drives logic in onRequestPermissionsResult,
   * while every code still refreshes the page.
   */
  static final int RQ_LOC=1, RQ_BG=2, RQ_POST=3;
  /**
   * The Handler is bound to the main looper, so js() and toast() can be called from bridge or
   * worker threads and still run on the UI thread.
   */
  private WebView web; private TileCache tiles; private final Handler ui=new Handler(Looper.getMainLooper());
  /**
   * Set by startTrip when it had to ask for location first, so a grant starts a MANUAL trip
   * instead of WATCH; cleared after every location result.
   */
  private boolean manualAfterPerm;

  @Override protected void onCreate(Bundle b){ super.onCreate(b);
    getWindow().setStatusBarColor(0xFF070B14); getWindow().setNavigationBarColor(0xFF070B14);
    // Channels are registered and Store.recover runs before the WebView exists, so both are done
    // before the page can make its first bridge call.
    DriveService.channels(this); Store.recover(this);
    tiles=new TileCache(Store.tilesDir(this));
    // JavaScript and DOM storage are required because the page is the whole UI and reaches native
    // code only through the bridge.
    web=new WebView(this); web.setBackgroundColor(0xFF070B14); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    // block file and content access from the webview
    s.setAllowContentAccess(false); s.setAllowFileAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
    // The Bridge object becomes the global MS in the page's JavaScript.
    web.addJavascriptInterface(new Bridge(),"MS");
    web.setWebViewClient(new WebViewClient(){
      @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
        String u=r.getUrl().toString();
        if(TileCache.isTile(u)) return tiles.get(u);          // map tiles go through the tile cache
        // any other web request gets an empty response, not loaded:
        if(u.startsWith("http://")||u.startsWith("https://")) return TileCache.empty();
        return null; // app assets load normally
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
        // the OpenStreetMap copyright link opens in the system browser, never inside the app
        if(r.getUrl().toString().startsWith("https://www.openstreetmap.org/copyright")){
          // A failure to start the browser is swallowed; either way the WebView stays on its page.
          try{ startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); }catch(Exception ignored){}
        }
        return true;  // never navigate the webview away from the local page
      }
    });
    setContentView(web);
    // A "trip" extra above 0 opens that trip directly, e.g. 42 loads index.html#trip=42; 0, a
    // missing extra or a null intent loads the plain page.
    long open=getIntent()==null?0:getIntent().getLongExtra("trip",0);
    web.loadUrl("file:///android_asset/index.html"+(open>0?"#trip="+open:""));
  }

  /**
   * When the activity is already running, a trip id arrives here instead of onCreate, and openTrip
   * is only called if the page has defined it.
   */
  @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); long id=i.getLongExtra("trip",0); if(id>0) js("window.openTrip&&openTrip("+id+")"); }
  @Override protected void onResume(){ super.onResume();
    // Watching starts on resume only with auto mode on, fine location granted, the service OFF and
    // a name set; otherwise resume just refreshes the page.
    if(Store.auto(this)&&locOk()&&DriveService.mode==DriveService.Mode.OFF&&!Store.name(this).isEmpty())
      DriveService.start(this,"com.selsalix.drivescope.WATCH");
    js("window.refresh&&refresh()");
  }
  @Override protected void onDestroy(){ if(web!=null)web.destroy(); super.onDestroy(); }

  /**
   * evaluateJavascript must run on the UI thread, hence the post.
   */
  void js(final String s){ ui.post(()->{ if(web!=null)web.evaluateJavascript(s,null); }); }
  void toast(final String m){ ui.post(()->Toast.makeText(this,m,Toast.LENGTH_LONG).show()); }
  boolean locOk(){ return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED; }
  // approximate-only grant: speed can't be measured with it
  boolean coarseOnly(){ return !locOk()&&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED; }
  /**
   * Below API 29 background location needs no separate grant, and below API 33 (next line) neither
   * do notifications, so both count as granted there.
   */
  boolean bgOk(){ return Build.VERSION.SDK_INT<29||checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)==PackageManager.PERMISSION_GRANTED; }
  boolean postOk(){ return Build.VERSION.SDK_INT<33||checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED; }
  /**
   * True when the app is exempt from battery optimizations.
   */
  boolean batteryOk(){ return ((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName()); }

  @Override public void onRequestPermissionsResult(int req,String[] perms,int[] grants){
    if(req==RQ_LOC){
      if(locOk()){
        // request the notification permission once we have location
        if(Build.VERSION.SDK_INT>=33&&!postOk()) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},RQ_POST);
        // A pending manual request wins over auto mode; with neither, the grant starts nothing.
        if(manualAfterPerm) DriveService.start(this,"com.selsalix.drivescope.MANUAL");
        else if(Store.auto(this)) DriveService.start(this,"com.selsalix.drivescope.WATCH");
      } else if(coarseOnly()){
        toast("Con ubicación aproximada no se puede medir la velocidad. Elige \"Ubicación exacta\".");
      } else toast("Sin ubicación DriveScope no puede grabar viajes");
      // Reset on every outcome so a later grant via requestLocation doesn't start a manual trip by
      // mistake.
      manualAfterPerm=false;
    }
    // Refreshes the page 300 ms after any permission result so it re-reads its permission flags
    // through state().
    ui.postDelayed(()->js("window.refresh&&refresh()"),300);
  }

  /**
   * Tries the specific settings screen, falls back to a general one, and toasts only if both fail
   * to start.
   */
  void open(Intent primary, Intent fallback){ try{ startActivity(primary); }catch(Exception e){ try{ startActivity(fallback); }catch(Exception e2){ toast("No se pudo abrir ese ajuste"); } } }

  /**
   * Methods called from page JavaScript; results are JSON strings, and most catch every exception
   * and return "{}" so the page always gets something parseable.
   */
  final class Bridge {
    @JavascriptInterface public String state(){ try{
      String name=Store.name(MainActivity.this);
      // limit tile count: from the running client, else the file count on disk
      OsmClient c=DriveService.osm;
      JSONObject o=new JSONObject().put("app","DriveScope").put("by","by Example Studio").put("version","1.0.5").put("name",name).put("car",Store.car(MainActivity.this)).put("carAsked",Store.carAsked(MainActivity.this))
        .put("greeting",Fmt.greet(java.time.LocalTime.now().getHour(),name)).put("settings",Store.settings(MainActivity.this))
        .put("perms",new JSONObject().put("loc",locOk()).put("coarse",coarseOnly()).put("bg",bgOk()).put("post",postOk()).put("battery",batteryOk()))
        .put("mode",DriveService.mode.name()).put("status",DriveService.status).put("lastSaved",DriveService.lastSaved).put("sdk",Build.VERSION.SDK_INT)
        .put("limitTiles",c!=null?c.cachedTiles():Store.limitsDir(MainActivity.this).list().length)
        .put("mapMB",Math.round((double)tiles.size()/1048576*10)/10.0);
      // TomTom usage stats
      TomTomClient tt=DriveService.tt;
      // The tt block is sent only while a TomTomClient exists, with its counters read straight
      // from the client.
      if(tt!=null) o.put("tt",new JSONObject().put("calls",tt.th.callsToday).put("cap",TomTom.DAILY_CAP).put("cells",tt.cells()).put("ok",tt.ok).put("errors",tt.errors).put("http",tt.lastHttp));
      return o.toString(); }catch(Exception e){ return "{}"; } }

    // live trip state for the page
    @JavascriptInterface public String live(){ try{
      TripRecorder t=DriveService.trip;
      JSONObject o=new JSONObject().put("mode",DriveService.mode.name()).put("status",DriveService.status);
      // With no recorder only mode and status are sent, so the page must tolerate the other keys
      // being absent.
      if(t==null) return o.toString();
      Trip tr=t.trip;
      // Elapsed is clamped at 0 and miles rounded to one decimal; a NaN limit becomes JSON null
      // because JSONObject rejects NaN numbers.
      o.put("start",tr.start).put("elapsed",Math.max(0,t.lastT-tr.start))
       .put("miles",Math.round(tr.miles()*10)/10.0).put("mph",Math.round(t.liveMph))
       .put("limit",Double.isNaN(t.liveLimit)?JSONObject.NULL:Math.round(t.liveLimit))
       .put("src",t.liveSrc).put("road",t.liveRoad).put("manual",tr.manual)
       .put("speeding",t.speeding()).put("phone",t.phoneActive())
       .put("brake",tr.count("freno")).put("accel",tr.count("acel")).put("turn",tr.count("curva"))
       .put("speedEv",tr.count("velocidad")).put("phoneEv",tr.count("celular"));
      // lastEv is included only once the recorder has an event.
      if(t.lastEv!=null) o.put("lastEv",new JSONObject().put("type",t.lastEv.type).put("t",t.lastEv.t).put("at",t.lastEvAt)
        .put("value",Ev.round(t.lastEv.value,100)).put("kind",t.lastEv.kind).put("severe",t.lastEv.severe));
      return o.toString(); }catch(Exception e){ return "{}"; } }

    @JavascriptInterface public void setName(String n){ Store.setName(MainActivity.this,n); }
    @JavascriptInterface public String car(){ return Store.car(MainActivity.this).toString(); }
    /**
     * Malformed JSON is silently ignored and nothing is saved.
     */
    @JavascriptInterface public void saveCar(String j){ try{ Store.saveCar(MainActivity.this,new JSONObject(j)); }catch(Exception e){} }
    @JavascriptInterface public void skipCar(){ Store.skipCar(MainActivity.this); }
    @JavascriptInterface public String guessBody(String kind,String make,String model){ return Vehicle.guess(kind,make,model); }

    // ---- vehicle images: bundled assets + models.json, listed on every call ----
    @JavascriptInterface public String vehicleImage(String kind,String make,String model,int year,String body){
      // Any failure reading the asset list or models.json falls back to a generic body image:
      // sport for motorcycles, sedan otherwise.
      try{
        // The folder is listed on every call, and a null listing is treated as empty.
        String[] files=getAssets().list("vehicles");
        JSONObject meta=new JSONObject(Store.read(getAssets().open("vehicles/models.json")));
        return Vehicle.pickImage(kind,make,model,year,body,java.util.Arrays.asList(files==null?new String[0]:files),meta);
      }catch(Exception e){ return Vehicle.isMoto(kind)?"body_sport.webp":"body_sedan.webp"; }
    }
    @JavascriptInterface public String vehicleMeta(){ try{ return Store.read(getAssets().open("vehicles/models.json")); }catch(Exception e){ return "{}"; } }
    @JavascriptInterface public String colors(){ return new JSONObject(Vehicle.colors()).toString(); }

    // ---- vPIC lookups run off the UI thread; the result goes back to vpicDone ----
    @JavascriptInterface public void vpic(String op,String arg,int year,String kind,String reqId){
      // Runs on a new thread; reqId is quoted so the page can match the reply, and r is embedded
      // as a literal JSON object argument.
      new Thread(()->{ JSONObject r;
        // "makes" and "models" pick those lookups; any other op decodes a VIN, and a null arg
        // becomes empty.
        if("makes".equals(op)) r=Vehicle.makes(Store.vpicDir(MainActivity.this),kind);
        else if("models".equals(op)) r=Vehicle.models(Store.vpicDir(MainActivity.this),arg==null?"":arg,year,kind);
        else r=Vehicle.decodeVin(arg==null?"":arg);
        js("window.vpicDone&&vpicDone("+JSONObject.quote(reqId)+","+r.toString()+")"); }).start();
    }

    @JavascriptInterface public void saveSettings(String j){ try{
      JSONObject o=new JSONObject(j); Store.saveSettings(MainActivity.this,o);
      // Acts only when the payload has "auto", reading the saved value: on starts WATCH if fine
      // location is granted, off stops only WATCH or PROBE, so a MANUAL trip keeps running.
      if(o.has("auto")) ui.post(()->{ if(Store.auto(MainActivity.this)){ if(locOk()) DriveService.start(MainActivity.this,"com.selsalix.drivescope.WATCH"); }
        else if(DriveService.mode==DriveService.Mode.WATCH||DriveService.mode==DriveService.Mode.PROBE) DriveService.start(MainActivity.this,"com.selsalix.drivescope.OFF"); });
    }catch(Exception e){} }

    /**
     * Without fine location it returns "need_loc" and sets manualAfterPerm, so the trip starts
     * from onRequestPermissionsResult if the grant comes.
     */
    @JavascriptInterface public String startTrip(){ if(!locOk()){ manualAfterPerm=true; ui.post(()->requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},RQ_LOC)); return "need_loc"; }
      ui.post(()->DriveService.start(MainActivity.this,"com.selsalix.drivescope.MANUAL")); return "ok"; }
    @JavascriptInterface public void stopTrip(){ ui.post(()->DriveService.start(MainActivity.this,"com.selsalix.drivescope.STOP_TRIP")); }
    @JavascriptInterface public String trips(){ return Store.index(MainActivity.this).toString(); }
    /**
     * A non-numeric id or a missing trip gives "{}"; otherwise the trip JSON is extended with the
     * stored tol value.
     */
    @JavascriptInterface public String trip(String id){ try{ Trip t=Store.trip(MainActivity.this,Long.parseLong(id)); return t==null?"{}":t.toJson().put("tol",Store.tol(MainActivity.this)).toString(); }catch(Exception e){ return "{}"; } }
    /**
     * Any days other than 30 is treated as 7.
     */
    @JavascriptInterface public String stats(int days){ return Stats.compute(Store.index(MainActivity.this),System.currentTimeMillis(),days==30?30:7,ZoneId.systemDefault()).toString(); }
    @JavascriptInterface public void deleteTrip(String id){ try{ Store.deleteTrip(MainActivity.this,Long.parseLong(id)); }catch(Exception e){} }
    @JavascriptInterface public void deleteAll(){ Store.deleteAll(MainActivity.this); }
    /**
     * Clears this activity's tile cache and, if the service has them, the OSM and TomTom client
     * caches.
     */
    @JavascriptInterface public void clearMap(){ tiles.clear(); if(DriveService.osm!=null) DriveService.osm.clear(); if(DriveService.tt!=null) DriveService.tt.clear(); }

    // ---- TomTom key: validate and store ----
    @JavascriptInterface public String setTomTomKey(String key){ try{
      // A null key becomes empty; an empty key skips the plausibility check and erases the stored
      // key.
      String k=key==null?"":key.trim();
      if(!k.isEmpty()&&!TomTom.plausibleKey(k)) return new JSONObject().put("ok",false).put("msg","Esa clave no parece de TomTom (32 letras y números)").toString();
      Store.setTtKey(MainActivity.this,k);
      // A running client gets the new key only when online mode is on; otherwise its key is
      // blanked.
      if(DriveService.tt!=null) DriveService.tt.key=Store.online(MainActivity.this)?k:"";
      return new JSONObject().put("ok",true).put("msg",k.isEmpty()?"Clave borrada":"Clave guardada").put("mask",TomTom.mask(k)).toString();
    }catch(Exception e){ return "{\"ok\":false}"; } }
    /**
     * With no stored key no network test runs, and the reply is ok false with a prompt message.
     */
    @JavascriptInterface public void testTomTom(){ String k=Store.ttKey(MainActivity.this);
      new Thread(()->{ JSONObject r=k.isEmpty()?new JSONObject():TomTomClient.test(k,null);
        try{ if(k.isEmpty()) r.put("ok",false).put("msg","Primero pega tu clave"); }catch(Exception e){}
        js("window.ttDone&&ttDone("+r.toString()+")"); }).start(); }

    // ---- plays a sample speeding alert ----
    @JavascriptInterface public void testAlert(){
      String mode=Store.alert(MainActivity.this);
      Alerts a=new Alerts(MainActivity.this);
      // "off" is replaced by "ambos" so the sample still plays when alerts are disabled.
      a.speeding(mode.equals("off")?"ambos":mode,58,45);           // example speed and limit
      // The Alerts instance is shut down after 8 seconds, giving the sample time to play.
      ui.postDelayed(a::shutdown,8000);
    }

    // ---- permission requests and settings screens ----
    @JavascriptInterface public void requestLocation(){ ui.post(()->requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},RQ_LOC)); }
    /**
     * Requested only on API 29+, matching bgOk, which treats older versions as granted.
     */
    @JavascriptInterface public void requestBackground(){ if(Build.VERSION.SDK_INT>=29) ui.post(()->requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},RQ_BG)); }
    @JavascriptInterface public void requestPost(){ if(Build.VERSION.SDK_INT>=33) ui.post(()->requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},RQ_POST)); }
    /**
     * Opens this app's details screen, falling back to the general settings screen.
     */
    @JavascriptInterface public void openAppDetails(){ ui.post(()->open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())),new Intent(Settings.ACTION_SETTINGS))); }
    @JavascriptInterface public void openBattery(){ ui.post(()->open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getPackageName())),new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))); }
    @JavascriptInterface public void openLocationSettings(){ ui.post(()->open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),new Intent(Settings.ACTION_SETTINGS))); }
  }
}
