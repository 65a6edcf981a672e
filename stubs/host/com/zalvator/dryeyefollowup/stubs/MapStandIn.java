/*
 * Stand-in for the map that Google Play services draws, which these machines lack. It hands an
 * activity (an OnMapReadyCallback) a GoogleMap whose delegate records the calls made on it:
 * the markers added (position, title, colour, tag), the camera moves, and the camera position it
 * answers. It also gives CameraUpdateFactory and BitmapDescriptorFactory the delegates that the
 * maps library otherwise gets from Play services, so that the activity's own code runs. Nothing
 * is drawn.
 */
package com.zalvator.dryeyefollowup.stubs;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MapStandIn
{
    /** A marker as the map holds it. */
    public static final class RecordedMarker
    {
        public LatLng position;
        public final String title;
        public final Float hue;
        public Object tag;

        RecordedMarker(MarkerOptions options)
        {
            position = options.getPosition();
            title = options.getTitle();
            Object icon = options.getIcon() == null ? null : ObjectWrapper.unwrap(options.getIcon().zzb());
            hue = icon instanceof Float ? (Float) icon : null;
        }
    }

    public final List<RecordedMarker> markers = new ArrayList<>();
    public final List<String> cameraMoves = new ArrayList<>();
    public boolean myLocationEnabled;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    public final GoogleMap map;

    private MapStandIn()
    {
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, (self, method, args) -> {
            switch (method.getName())
            {
                // Bearing and tilt are always 0, and the zoom is never clamped to a range as it is
                // on a real map.
                case "getCameraPosition": return new CameraPosition(target, zoom, 0f, 0f);
                case "moveCamera":
                case "animateCamera":
                case "animateCameraWithCallback":
                // Animations take effect at once and their callback is never called, unlike Google
                // Maps, which calls onFinish when an animation ends.
                case "animateCameraWithDurationAndCallback": move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) args[0])); return null;
                case "addMarker": return addMarker((MarkerOptions) args[0]);
                case "clear": markers.clear(); return null;
                // Only the flag is recorded here; Google Maps throws a SecurityException when the
                // app lacks location permission.
                case "setMyLocationEnabled": myLocationEnabled = (Boolean) args[0]; return null;
                default: return defaultValue(method.getReturnType());
            }
        }));
    }

    /** Sets up the maps library's factories and hands the activity a recording map. */
    public static MapStandIn handTo(OnMapReadyCallback callback)
    {
        // A camera update carries its factory call (name and arguments) for the map to apply.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (self, method, args) ->
                method.getReturnType() == IObjectWrapper.class ? ObjectWrapper.wrap(call(method.getName(), args)) : defaultValue(method.getReturnType())));
        // A marker colour is kept as its hue; other descriptors as their factory call.
        BitmapDescriptorFactory.zza(proxy(zze.class, (self, method, args) ->
                ObjectWrapper.wrap(args != null && args.length == 1 && args[0] instanceof Float ? args[0] : call(method.getName(), args))));
        MapStandIn standIn = new MapStandIn();
        callback.onMapReady(standIn.map);
        return standIn;
    }

    public LatLng getTarget()
    {
        return target;
    }

    public float getZoom()
    {
        return zoom;
    }

    private void move(Object[] update)
    {
        String name = (String) update[0];
        Object[] args = (Object[]) update[1];
        cameraMoves.add(name + Arrays.toString(args));
        switch (name)
        {
            case "newLatLng": target = (LatLng) args[0]; break;
            case "newLatLngZoom": target = (LatLng) args[0]; zoom = (Float) args[1]; break;
            case "zoomTo": zoom = (Float) args[0]; break;
            case "zoomBy": zoom += (Float) args[0]; break;
            case "zoomIn": zoom += 1f; break;
            case "zoomOut": zoom -= 1f; break;
            case "newCameraPosition": target = ((CameraPosition) args[0]).target; zoom = ((CameraPosition) args[0]).zoom; break;
            // Other updates, such as a scroll or a fit to bounds, are logged but leave the camera
            // unmoved, unlike on a real map.
            default: break;
        }
    }

    private zzt addMarker(MarkerOptions options)
    {
        RecordedMarker marker = new RecordedMarker(options);
        markers.add(marker);
        return proxy(zzt.class, (self, method, args) -> {
            switch (method.getName())
            {
                case "getPosition": return marker.position;
                case "setPosition": marker.position = (LatLng) args[0]; return null;
                case "getTitle": return marker.title;
                // The ID follows the marker's index in the list, so it shifts when an earlier
                // marker is removed, whereas Google Maps keeps each marker's ID fixed.
                case "getId": return "m" + markers.indexOf(marker);
                case "zze": marker.tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]); return null;
                case "zzk": return ObjectWrapper.wrap(marker.tag);
                case "remove": markers.remove(marker); return null;
                case "zzj": return method.getReturnType() == boolean.class ? self == args[0] : System.identityHashCode(self);
                default: return defaultValue(method.getReturnType());
            }
        });
    }

    private static Object[] call(String name, Object[] args)
    {
        return new Object[] {name, args == null ? new Object[0] : args};
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler)
    {
        return (T) Proxy.newProxyInstance(MapStandIn.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class)
            {
                switch (method.getName())
                {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            return handler.invoke(self, method, args);
        });
    }

    private static Object defaultValue(Class<?> type)
    {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0;
        return null;
    }
}
