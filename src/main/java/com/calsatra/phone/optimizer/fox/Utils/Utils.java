/*
 * Holds static helpers for the default shared preferences and for formatting, plus an
 * instance-based weather fetch. getWetherData reads the service address from preferences, then
 * downloads the weather JSON and its icon on a new thread. It posts every field back to the main
 * thread, where the listener set through setFinishListener receives them. The listener is read
 * only when the result is posted, so it can be set or replaced while a download is running.
 */
package com.calsatra.phone.optimizer.fox.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calsatra.phone.optimizer.fox.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Preferences (the default shared preferences, which the settings screen writes too), two-digit
 * padding, and the current-weather download.
 */
public class Utils {

    /** The preference that holds the weather service's address. */
    public static final String WEATHER_URL_KEY = "weather_url";

    public interface OnFinishListener {
        void onFinished(String cityname, String iconcode, Bitmap icon, String weathermain, String description, String temparature);
    }

    private OnFinishListener finishListener;

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Reads key as Integer, Boolean or String, as type says.
     */
    public static Object getValueFromPreference(Context context, Class type, String key, Object defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (type == Integer.class) {
            // defaultValue must have the class named by type, or the cast throws
            // ClassCastException; any type other than Integer or Boolean is read as a String.
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (type == Boolean.class) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        }
        return preferences.getString(key, (String) defaultValue);
    }

    public static void saveToPreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Other types are stored as text, so a Long 5 is saved as "5" and must be read back
            // with String.class.
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /** 5 gives "05", 12 gives "12". */
    public static String DigitPad(int value) {
        // Locale.US keeps the digits ASCII in every locale. Width 2 only pads and never cuts, so
        // 123 gives "123", and -5 gives "-5" because the sign counts toward the width.
        return String.format(Locale.US, "%02d", value);
    }

    public static boolean checkGPSEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Fetches the current weather for latlang ("lat=..&lon=..") and then its icon, off the main
     * thread, and hands them to the finish listener on the main thread. What could not be read is
     * handed on as null.
     */
    public void getWetherData(final String latlang) {
        Context context = OBS.getInstance();
        // Read on the calling thread; a saved preference overrides the address from resources.
        final String address = (String) getValueFromPreference(context, String.class, WEATHER_URL_KEY, context.getString(R.string.weather_url));
        final String key = context.getString(R.string.weather_key);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // All fields start as null, and a failure part way leaves everything not yet read
                // null: if the icon download fails the texts still arrive, while a missing weather
                // array leaves every field null because it is read first.
                String cityname = null, iconcode = null, weathermain = null, description = null, temparature = null;
                Bitmap icon = null;
                try {
                    JSONObject json = new JSONObject(new String(download(address + "/data/2.5/weather?" + latlang + "&units=metric&appid=" + key), "UTF-8"));
                    JSONObject weather = json.getJSONArray("weather").getJSONObject(0);
                    cityname = json.getString("name");
                    weathermain = weather.getString("main");
                    description = weather.getString("description");
                    // Math.round rounds half up, so 21.5 gives "22°C" and -0.4 gives "0°C"; the
                    // request's metric units make the value Celsius.
                    temparature = Math.round(json.getJSONObject("main").getDouble("temp")) + "°C";
                    iconcode = weather.getString("icon");
                    byte[] image = download(address + "/img/w/" + iconcode + ".png");
                    // decodeByteArray returns null for bytes that are not an image, so icon can be
                    // null even without an exception.
                    icon = BitmapFactory.decodeByteArray(image, 0, image.length);
                } catch (Exception e) {
                    Log.e("Utils", "weather download failed", e);
                }
                final String[] result = {cityname, iconcode, weathermain, description, temparature};
                final Bitmap iconResult = icon;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (finishListener != null) {
                            finishListener.onFinished(result[0], result[1], iconResult, result[2], result[3], result[4]);
                        }
                    }
                });
            }
        }).start();
    }

    private static byte[] download(String address) throws Exception {
        InputStream in = new URL(address).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; 0 could only come from an empty buffer,
            // which this 4096-byte buffer never is.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
