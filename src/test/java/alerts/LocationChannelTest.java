/*
 * Robolectric tests that drive the "ervox/location" method channel of a launched MainActivity
 * through the support App helpers. Each test sets up the shadow LocationManager first: granted
 * permissions, enabled providers, last known fixes and simulated live fixes. Replies come back as
 * Reply objects. A reply whose fix is still pending fills in only after the main looper runs,
 * either through App.idle or by advancing time. Each test holds a Backend open in
 * try-with-resources for its whole run.
 */
package alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.*;
import android.os.Looper;
import android.provider.Settings;
import com.jallerex.ervox.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class LocationChannelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's own LocationManager, so any state set here is what the
     * channel code reads.
     */
    private final ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
    private static final String GPS = "gps";

    /**
     * Builds a GPS fix at the given latitude with a fixed longitude and accuracy, timestamped
     * ageMs before now; 60_000 gives a one-minute-old fix that is served from the cache, while
     * 360_000 gives a six-minute-old one that makes the channel wait.
     */
    private static Location fix(double lat, long ageMs) {
        Location l = new Location(GPS);
        l.setLatitude(lat);
        l.setLongitude(-46.6);
        l.setAccuracy(12f);
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    /** GPS as Android before 12 answers an app holding coarse location only: it refuses. */
    @Implements(LocationManager.class)
    public static class GpsNeedsFine extends ShadowLocationManager {
        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long t, float d, LocationListener l, Looper looper) {
            // Only a GPS request from an app without fine permission throws; every other request
            // goes to the normal shadow, so simulateLocation still reaches its listener.
            if (provider.equals(GPS) && RuntimeEnvironment.getApplication().checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("gps requires ACCESS_FINE_LOCATION");
            }
            super.requestLocationUpdates(provider, t, d, l, looper);
        }
    }

    /**
     * Sends the call without idling, so the Reply can still be empty when it is returned and fill
     * in later.
     */
    private static Reply get(MainActivity a) {
        return App.dart(a).callMethod("ervox/location", "getCurrentLocation", null);
    }

    /** Status, settings screen and a recent cached fix as the map Flutter reads. */
    @Test
    public void currentLocation() throws Exception {
        try (Backend b = new Backend()) {
            // Fine permission, location on, GPS enabled and a fix one minute old: the channel
            // should answer at once from the cached fix.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            lm.setLocationEnabled(true);
            lm.setProviderEnabled(GPS, true);
            Location l = fix(-23.5, 60_000);
            lm.setLastKnownLocation(GPS, l);
            MainActivity a = App.launch();
            assertEquals(Map.of("ligada", true), App.call(a, "ervox/location", "status", null).value);
            assertEquals("ligada", App.call(a, "ervox/location", "ativar", null).value);
            // The map mirrors the fix: accuracy 12f becomes the double 12.0, time is the fix's own
            // timestamp, and simulada is false because the fix was never marked as mock.
            assertEquals(Map.of("lat", -23.5, "lng", -46.6, "accuracy", 12.0, "time", l.getTime(), "simulada", false),
                    get(a).value);
            assertEquals(true, App.call(a, "ervox/location", "openLocationSettings", null).value);
            // The call only reports true; the started intent is what shows that the system
            // location-source settings screen was opened.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    /** Errors: no activity, permission, provider; a stale fix waits for a live one or the 25 s timeout. */
    @Test
    public void errorsAndLiveFix() throws Exception {
        try (Backend b = new Backend()) {
            Reply r = new Reply();
            // Called directly with a null activity, the channel answers no_activity before any
            // permission check.
            LocationChannel.INSTANCE.getCurrentLocation(null, r);
            assertEquals("no_activity", r.errorCode);
            MainActivity a = App.launch();
            // No location permission has been granted yet at this point.
            assertEquals("permission_denied", get(a).errorCode);
            // Coarse permission alone is enough to pass the permission check, so with both GPS and
            // network disabled the error becomes no_provider.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            lm.setProviderEnabled(GPS, false);
            lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            assertEquals("no_provider", get(a).errorCode);

            lm.setProviderEnabled(GPS, true);
            // A six-minute-old cached fix is not returned at once; the reply stays pending until
            // the live fix at -22.9 arrives and the looper runs.
            lm.setLastKnownLocation(GPS, fix(-23.5, 360_000));
            r = get(a);
            lm.simulateLocation(fix(-22.9, 0));
            App.idle();
            assertEquals(-22.9, ((Map<?, ?>) r.value).get("lat"));

            lm.setLastKnownLocation(GPS, fix(-24.0, 360_000));
            r = get(a);
            // With no live fix, advancing the main looper by 25 seconds ends the wait, and the
            // reply falls back to the stale cached fix at -24.0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
            assertEquals(-24.0, ((Map<?, ?>) r.value).get("lat"));
        }
    }

    /** Coarse location only, GPS refusing it: the network provider gives the fix. */
    @Test
    @Config(shadows = GpsNeedsFine.class)
    public void coarseOnlyUsesNetwork() throws Exception {
        try (Backend b = new Backend()) {
            // Only coarse is granted, so the GpsNeedsFine shadow makes the GPS request throw; the
            // reply still fills from the network fix, so the channel does not stop at the refused
            // provider.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            lm.setProviderEnabled(GPS, true);
            lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Reply r = get(App.launch());
            Location l = fix(-22.9, 0);
            l.setProvider(LocationManager.NETWORK_PROVIDER);
            lm.simulateLocation(l);
            App.idle();
            assertEquals(-22.9, ((Map<?, ?>) r.value).get("lat"));
        }
    }
}
