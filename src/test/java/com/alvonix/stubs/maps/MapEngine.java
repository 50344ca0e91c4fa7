// Stand-in for the map engine that Google Play services hands to a MapView (the delegates behind
// com.google.android.gms.maps.GoogleMap, its Projection, UiSettings and Markers, and the engine's camera-update and
// bitmap-descriptor factories that MapsInitializer installs). No machine here has Play services, so a MapView never
// calls back; a test hands this engine's GoogleMap to the screen as MapView.getMapAsync would, then pans, zooms and
// taps it as a person would. It keeps a Web-Mercator camera over a screen of the display's size, answers the visible
// region from it, holds the markers the app adds, and reports camera moves, idles and taps to the app's listeners.
package com.alvonix.stubs.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class MapEngine {
    /**
     * The world's width in dp at zoom 0. Times density and 2^zoom it gives pixels; example:
     * density 2 at zoom 2 gives 2048 px.
     */
    private static final double TILE_SIZE_DP = 256;
    /**
     * The Web-Mercator latitude limit; the camera and screen points are clamped to it.
     */
    private static final double MAX_LATITUDE = 85.05112878;

    private final int _widthPx;
    private final int _heightPx;
    private final float _density;
    /**
     * Camera events are posted to the main looper, so they reach the app only when the test lets
     * that looper run.
     */
    private final Handler _main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by setter name, for example "setOnCameraIdleListener". A later call to the same setter
     * replaces the listener, and a null listener makes call() do nothing.
     */
    private final Map<String, Object> _listeners = new HashMap<>();
    /**
     * The setter's parameter type, kept so call() can find the listener's method by reflection.
     */
    private final Map<String, Class<?>> _listenerTypes = new HashMap<>();
    /**
     * Map and UI settings share this map, keyed by their setter names.
     */
    private final Map<String, Object> _settings = new HashMap<>();
    private final List<Pin> _pins = new ArrayList<>();
    private final GoogleMap _map;
    /**
     * The first camera looks at 0,0 from zoom 2.
     */
    private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int _nextPinId = 0;

    /** An engine whose map fills a screen of the display's size. */
    public MapEngine(DisplayMetrics display) {
        _widthPx = display.widthPixels;
        _heightPx = display.heightPixels;
        _density = display.density;
        // MapsInitializer: the model factories ask the engine for camera updates and bitmap descriptors
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, this::cameraUpdate));
        BitmapDescriptorFactory.zza(proxy(zzk.class, this::bitmapDescriptor));
        _map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::map));
    }

    /** Hands the map to the screen, as MapView.getMapAsync does once the engine is up. */
    public GoogleMap mapReady(OnMapReadyCallback callback) {
        // Runs the callback at once on the caller's thread.
        callback.onMapReady(_map);
        return _map;
    }

    public CameraPosition camera() {
        return _camera;
    }

    /** The part of the world on screen. */
    public LatLngBounds visibleArea() {
        return visibleRegion().latLngBounds;
    }

    /** A person pans and zooms the map: the camera moves, then comes to rest. */
    public void moveTo(double latitude, double longitude, float zoom) {
        // Latitude is clamped in setCamera; the move and idle listeners run later, on the main
        // looper.
        setCamera(new CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0));
    }

    /** A person taps the map where there is no marker. */
    public void tapMap(LatLng point) {
        // Runs the click listener at once on this thread; no listener means nothing happens.
        call("setOnMapClickListener", point);
    }

    /** A person taps the marker with this title; false when no such marker is shown. */
    public boolean tapMarker(String title) {
        // The first shown marker with the title, in the order they were added. The stored listener
        // gets the engine's Pin, and it returns true even when no listener is set.
        for (Pin pin : shownMarkers()) {
            if (title.equals(pin.title)) {
                call("setOnMarkerClickListener", pin);
                return true;
            }
        }
        return false;
    }

    /** The markers on the map that a person can see. */
    public synchronized List<Pin> shownMarkers() {
        List<Pin> shown = new ArrayList<>();
        for (Pin pin : _pins) {
            if (pin.visible && pin.alpha > 0) {
                shown.add(pin);
            }
        }
        return shown;
    }

    /**
     * Takes the setter's name, for example "setZoomControlsEnabled"; null until the app has called
     * it.
     */
    public Object setting(String name) {
        return _settings.get(name);
    }

    // ---------- the delegates ----------

    private Object map(Method method, Object[] args) {
        String name = method.getName();
        // Every setOn…Listener call is recorded, whatever listener type it is.
        if (name.startsWith("setOn") && name.endsWith("Listener")) {
            _listeners.put(name, args[0]);
            _listenerTypes.put(name, method.getParameterTypes()[0]);
            return null;
        }
        switch (name) {
            case "getCameraPosition":
                return _camera;
            case "moveCamera":
            case "animateCamera":
                // Both calls take the operator built by cameraUpdate and apply it at once. There
                // is no animation, and any further arguments are ignored.
                UnaryOperator<CameraPosition> update = unwrap(args[0], UnaryOperator.class);
                setCamera(update.apply(_camera));
                return null;
            case "getProjection":
                // A new proxy on each call; every one reads the current camera.
                return proxy(IProjectionDelegate.class, this::projection);
            case "getUiSettings":
                return proxy(IUiSettingsDelegate.class, this::uiSettings);
            case "addMarker":
                // The Pin itself serves as the marker's delegate.
                return addPin((MarkerOptions) args[0]);
            case "clear":
                synchronized (this) {
                    _pins.clear();
                }
                return null;
            case "setMapType":
            case "setMyLocationEnabled":
                _settings.put(name, args[0]);
                return null;
            case "getMapType":
                return _settings.getOrDefault("setMapType", GoogleMap.MAP_TYPE_NORMAL);
            case "isMyLocationEnabled":
                return _settings.getOrDefault("setMyLocationEnabled", false);
            case "setIndoorEnabled":
                _settings.put(name, args[0]);
                // This setter is declared with a boolean result, so it reports true.
                return true;
            default:
                // Other void calls are quietly ignored; any other call that needs a result throws,
                // so a test learns of it.
                return ignore(method);
        }
    }

    private Object projection(Method method, Object[] args) {
        switch (method.getName()) {
            case "getVisibleRegion":
                return visibleRegion();
            case "toScreenLocation": {
                // The offset from the camera's centre in world pixels, moved to the screen's
                // middle; the target itself lands at (width/2, height/2). Longitude differences
                // are not wrapped at ±180.
                double[] world = toWorld((LatLng) args[0], _camera.zoom);
                double[] centre = toWorld(_camera.target, _camera.zoom);
                return ObjectWrapper.wrap(new Point((int) Math.round(world[0] - centre[0] + _widthPx / 2.0),
                        (int) Math.round(world[1] - centre[1] + _heightPx / 2.0)));
            }
            case "fromScreenLocation": {
                Point point = unwrap(args[0], Point.class);
                return atScreen(point.x, point.y);
            }
            default:
                return ignore(method);
        }
    }

    private Object uiSettings(Method method, Object[] args) {
        String name = method.getName();
        // "setX" stores its argument; "isX" reads what "setX" stored, or false. Example:
        // isZoomGesturesEnabled reads "setZoomGesturesEnabled".
        if (name.startsWith("set")) {
            _settings.put(name, args[0]);
            return null;
        }
        if (name.startsWith("is")) {
            return _settings.getOrDefault("set" + name.substring(2), false);
        }
        return ignore(method);
    }

    private Object cameraUpdate(Method method, Object[] args) {
        switch (method.getName()) {
            case "newCameraPosition": {
                CameraPosition position = (CameraPosition) args[0];
                // Ignores the current camera; setCamera still resets bearing and tilt to 0.
                return ObjectWrapper.wrap((UnaryOperator<CameraPosition>) current -> position);
            }
            case "newLatLngZoom": {
                LatLng target = (LatLng) args[0];
                float zoom = (Float) args[1];
                return ObjectWrapper.wrap((UnaryOperator<CameraPosition>) current -> new CameraPosition(target, zoom, 0, 0));
            }
            default:
                return ignore(method);
        }
    }

    private Object bitmapDescriptor(Method method, Object[] args) {
        // Only a factory call taking a single Bitmap is answered. Other descriptor requests return
        // a value, so ignore() throws for them.
        if (args != null && args.length == 1 && args[0] instanceof Bitmap) {
            return ObjectWrapper.wrap(args[0]);
        }
        return ignore(method);
    }

    private Object ignore(Method method) {
        if (method.getReturnType() == void.class) {
            return null;
        }
        // asBinder is answered with null rather than throwing, even though it returns a value.
        if (method.getName().equals("asBinder")) {
            return null;
        }
        throw new UnsupportedOperationException("map engine: " + method.getName());
    }

    // ---------- camera and projection ----------

    private void setCamera(CameraPosition position) {
        // Clamping latitude keeps the Mercator maths finite; bearing and tilt are dropped, and
        // longitude is kept as given.
        double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.latitude));
        _camera = new CameraPosition(new LatLng(latitude, position.target.longitude), position.zoom, 0, 0);
        // the engine reports the move, then the rest, once the frame is drawn
        _main.post(() -> {
            call("setOnCameraMoveListener");
            call("setOnCameraIdleListener");
        });
    }

    private VisibleRegion visibleRegion() {
        // Far is the top edge (y = 0) and near the bottom. The bounds run from the bottom-left to
        // the top-right corner.
        LatLng farLeft = atScreen(0, 0);
        LatLng farRight = atScreen(_widthPx, 0);
        LatLng nearLeft = atScreen(0, _heightPx);
        LatLng nearRight = atScreen(_widthPx, _heightPx);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private LatLng atScreen(double x, double y) {
        double[] centre = toWorld(_camera.target, _camera.zoom);
        double size = worldSize(_camera.zoom);
        double wx = centre[0] + x - _widthPx / 2.0;
        // y is clamped to the world, so latitudes stay within the Mercator limit. x is not
        // clamped, so at low zoom the longitude can pass ±180 before LatLng gets it.
        double wy = Math.max(0, Math.min(size, centre[1] + y - _heightPx / 2.0));
        double longitude = wx / size * 360 - 180;
        // The inverse of toWorld. Example: wy = size / 2 gives exp(0) = 1 and atan(1) = π/4, so
        // the latitude is 0.
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / size) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, longitude);
    }

    private double[] toWorld(LatLng point, float zoom) {
        double size = worldSize(zoom);
        double sin = Math.sin(Math.toRadians(point.latitude));
        double x = (point.longitude + 180) / 360 * size;
        // Example: latitude 0 gives sin 0, log 1 = 0, y = size / 2; longitude 0 gives x = size /
        // 2, the world's middle.
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private double worldSize(float zoom) {
        // Example: density 1 at zoom 0 gives 256 px; each zoom step doubles it.
        return TILE_SIZE_DP * _density * Math.pow(2, zoom);
    }

    // ---------- listeners ----------

    /** Calls the app's listener that was given to the named GoogleMap setter (each has one method). */
    private void call(String setter, Object... args) {
        Object listener = _listeners.get(setter);
        if (listener == null) {
            return;
        }
        // The first declared method with as many parameters as given is invoked on this thread. If
        // none matches, nothing happens.
        for (Method method : _listenerTypes.get(setter).getDeclaredMethods()) {
            if (method.getParameterCount() == args.length) {
                try {
                    method.invoke(listener, args);
                    return;
                } catch (ReflectiveOperationException e) {
                    // An exception thrown by the listener becomes the cause of this
                    // IllegalStateException, so the test fails with it.
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
    }

    // ---------- markers ----------

    private synchronized Pin addPin(MarkerOptions options) {
        // Ids run "m0", "m1" and on within this engine and are never reused after a removal.
        Pin pin = new Pin("m" + _nextPinId++, options);
        _pins.add(pin);
        return pin;
    }

    /** A marker on the map (the engine's side of com.google.android.gms.maps.model.Marker). */
    public final class Pin implements zzaj {
        public final String id;
        public LatLng position;
        public String title;
        public String snippet;
        public Bitmap icon;
        public boolean visible;
        public float alpha;
        /**
         * The tag is kept in the wrapper the app's Marker passed in.
         */
        private IObjectWrapper _tag;
        private float _zIndex;

        Pin(String id, MarkerOptions options) {
            this.id = id;
            position = options.getPosition();
            title = options.getTitle();
            snippet = options.getSnippet();
            // The descriptor holds the Bitmap that bitmapDescriptor wrapped; no icon gives null.
            icon = iconOf(options.getIcon());
            visible = options.isVisible();
            alpha = options.getAlpha();
            _zIndex = options.getZIndex();
        }

        private Bitmap iconOf(BitmapDescriptor descriptor) {
            return descriptor == null ? null : unwrap(descriptor.zza(), Bitmap.class);
        }

        @Override public float zzd() { return alpha; }                     // getAlpha
        @Override public float zze() { return 0; }                         // getRotation
        @Override public float zzf() { return _zIndex; }                   // getZIndex
        /**
         * The hash comes from the id, so it stays stable while the other fields change.
         */
        @Override public int zzg() { return id.hashCode(); }               // hashCode
        @Override public IObjectWrapper zzh() { return null; }             // (not used by Marker)
        @Override public IObjectWrapper zzi() { return _tag; }             // getTag
        @Override public LatLng zzj() { return position; }                 // getPosition
        @Override public String zzk() { return id; }                       // getId
        @Override public String zzl() { return snippet; }                  // getSnippet
        @Override public String zzm() { return title; }                    // getTitle
        @Override public void zzn() { }                                    // hideInfoWindow
        @Override public void zzo() {                                      // remove
            synchronized (MapEngine.this) {
                // The pin list is guarded by the engine's lock, like addPin and shownMarkers.
                _pins.remove(this);
            }
        }
        @Override public void zzp(float value) { alpha = value; }          // setAlpha
        @Override public void zzq(float u, float v) { }                    // setAnchor
        @Override public void zzr(boolean draggable) { }                   // setDraggable
        @Override public void zzs(boolean flat) { }                        // setFlat
        @Override public void zzt(IObjectWrapper descriptor) {             // setIcon
            icon = unwrap(descriptor, Bitmap.class);
        }
        @Override public void zzu(IObjectWrapper wrapper) { }              // (not used by Marker)
        @Override public void zzv(float u, float v) { }                    // setInfoWindowAnchor
        @Override public void zzw(LatLng value) { position = value; }      // setPosition
        @Override public void zzx(float rotation) { }                      // setRotation
        @Override public void zzy(String value) { snippet = value; }       // setSnippet
        @Override public void zzz(IObjectWrapper tag) { _tag = tag; }      // setTag
        @Override public void zzA(String value) { title = value; }         // setTitle
        @Override public void zzB(boolean value) { visible = value; }      // setVisible
        @Override public void zzC(float value) { _zIndex = value; }        // setZIndex
        @Override public void zzD() { }                                    // showInfoWindow
        @Override public boolean zzE(zzaj other) { return other == this; } // equals
        @Override public boolean zzF() { return false; }                   // isDraggable
        @Override public boolean zzG() { return false; }                   // isFlat
        @Override public boolean zzH() { return false; }                   // isInfoWindowShown
        @Override public boolean zzI() { return visible; }                 // isVisible
        @Override public android.os.IBinder asBinder() { return null; }
    }

    // ---------- helpers ----------

    private interface Answer {
        Object answer(Method method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        // Object methods are answered here, so the proxies compare by identity and can be hashed
        // or printed without reaching the Answer.
        InvocationHandler handler = (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return type.getSimpleName() + " of the map engine";
                }
            }
            return answer.answer(method, args);
        };
        return (T) Proxy.newProxyInstance(MapEngine.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @SuppressWarnings("unchecked")
    private static <T> T unwrap(Object wrapper, Class<T> type) {
        // The cast is unchecked. A wrapper holding another type fails only where the result is
        // used as T.
        return (T) ObjectWrapper.unwrap((IObjectWrapper) wrapper);
    }
}
