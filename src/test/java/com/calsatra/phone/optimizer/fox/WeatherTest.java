/*
 * Tests the weather card shown at launch against a local WeatherStub server: each test starts it
 * on a free port, stores its address as the app's weather URL and enables GPS before the activity
 * launches. A simulated GPS fix makes the app ask for the weather at that point, and the server
 * answers with the nearest place in its file, so the expected city, temperature and description
 * come from that file. at waits through Host.await, which sleeps in real time, until the weather
 * card shows. The permission tests deliver the permission result to the activity directly, and the
 * last test checks that with no provider the card leads to location settings.
 */
package com.calsatra.phone.optimizer.fox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.calsatra.phone.optimizer.fox.Activity.DrawerActivity;
import com.calsatra.phone.optimizer.fox.Fragments.BatteryFragmentWithCache;
import com.calsatra.phone.optimizer.fox.Utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.file.Paths;

import weather.WeatherStub;

import static com.calsatra.phone.optimizer.fox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Both location permissions, in the order answer gives results for.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private Host host = new Host();
    private ShadowLocationManager locations = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    private HttpServer stub;
    private DrawerActivity activity;

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the system pick a free port; the relative path means tests must run from the
        // directory that holds stubs.
        stub = WeatherStub.start(0, Paths.get("stubs/weather/places.csv"));
        // Stored before launch, so the app's first request already goes to this server.
        Utils.saveToPreference(host.app, Utils.WEATHER_URL_KEY, "http://127.0.0.1:" + stub.getAddress().getPort());
        // GPS is on by default; the last test turns it off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopStub() {
        // stop(0) closes at once, without waiting for exchanges in progress.
        stub.stop(0);
    }

    private void at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        locations.simulateLocation(location);
        // Returns only once weather_layout shows, so its texts can be read straight after;
        // otherwise fails as timed out after about ten seconds.
        host.await(() -> activity.findViewById(R.id.weather_layout).getVisibility() == View.VISIBLE);
    }

    private int visibleCard() {
        // Returns the first visible card in this order, or 0 when none is.
        for (int id : new int[]{R.id.weather_loading_layout, R.id.weather_permission_layout, R.id.weather_layout}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) return id;
        }
        return 0;
    }

    /** The system's answer to the permission request, as it reaches the activity. */
    private void answer(int result) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // The "@android:requestPermissions:" prefix makes Activity route this to
        // onRequestPermissionsResult with code 106, the code the app asks with, carrying both
        // permissions and results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 106, Activity.RESULT_OK, data);
    }

    @Test
    public void theCardShowsTheWeatherOfTheNearestPlace() throws Exception {
        shadowOf(host.app).grantPermissions(LOCATION);
        activity = host.launch();
        host.run(2);
        // Madrid's entry is the nearest to this point in the places file.
        at(40.38, -3.72);
        assertEquals("25°C - Madrid", text(activity, R.id.weather_temp));
        assertEquals("clear sky", text(activity, R.id.weather_desc));
        ImageView icon = (ImageView) activity.findViewById(R.id.weather_icon);
        // This icon code has a bundled drawable, so a resource image is shown.
        assertEquals(R.drawable.weather_sun, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ((BatteryFragmentWithCache) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).loadWeatherData(activity);
        // Reloading shows the loading card until the next fix arrives.
        assertEquals(R.id.weather_loading_layout, visibleCard());
        at(19.1, 72.9);
        assertEquals("29°C - Mumbai", text(activity, R.id.weather_temp));
        assertEquals("light rain", text(activity, R.id.weather_desc));
        // no bundled image for 10d: the service's icon shows
        assertEquals(50, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withoutPermissionTheCardAsksForItAndAGrantLoadsTheWeather() throws Exception {
        activity = host.launch();
        host.run(2);
        // asked as the screen opens; a denial shows the permission card, whose tap asks again
        assertEquals(106, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(R.id.weather_permission_layout, visibleCard());
        // A tap on the permission card asks again with the same code.
        activity.findViewById(R.id.weather_permission_layout).performClick();
        assertEquals(106, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granted first, so the app's own permission check agrees with the result answered next.
        shadowOf(host.app).grantPermissions(LOCATION);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(R.id.weather_loading_layout, visibleCard());
        at(51.4, -0.2);
        assertEquals("11°C - London", text(activity, R.id.weather_temp));
    }

    @Test
    public void withNoLocationProviderTheCardOpensLocationSettings() throws Exception {
        shadowOf(host.app).grantPermissions(LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, granted permission still leaves the permission card showing.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = host.launch();
        host.run(2);
        assertEquals(R.id.weather_permission_layout, visibleCard());
        activity.findViewById(R.id.weather_permission_layout).performClick();
        // The tap opens location settings instead of asking for permission.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
