/*
 * Started service that reads the last known location, GPS first and then network. On a background
 * thread it reverse-geocodes that location to a province and city and stores them through
 * ConfigUtils. It asks for no fresh fix, so when there is no cached location or no permission
 * nothing is saved and earlier values stay. It cannot be bound.
 */
package com.mellador.teaching.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * 定位服务：取设备最后已知位置，解析出省份和城市，存入 ConfigUtils（登录时作为 addr 上传）。
 */
public class MapService extends Service
{
    private static final String TAG = "MapService";

    private Geocoder geocoder;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // With the Chinese locale, the geocoder returns address names in Chinese where they are
        // available.
        geocoder = new Geocoder(this, Locale.CHINA);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final Location location = getLastLocation();
        if (location != null)
        {
            // Geocoder may do network I/O, so it runs off the main thread.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    saveAddress(location);
                }
            }, TAG).start();
        }
        else
        {
            Log.w(TAG, "no last known location");
        }
        // START_NOT_STICKY means the system does not restart the service after killing it; each
        // start does one lookup.
        return START_NOT_STICKY;
    }

    private Location getLastLocation()
    {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try
        {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
            {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        }
        catch (SecurityException e)
        {
            Log.w(TAG, "location permission denied", e);
            return null;
        }
    }

    private void saveAddress(Location location)
    {
        try
        {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty())
            {
                Log.w(TAG, "no address for " + location);
                return;
            }
            Address address = addresses.get(0);
            String city = address.getLocality();
            if (TextUtils.isEmpty(city))
            {
                // Some addresses have no locality, so the sub-administrative area then stands in
                // as the city; both may still be empty.
                city = address.getSubAdminArea();
            }
            ConfigUtils config = ConfigUtils.getInstance(this);
            // objectToString turns a null area into an empty string before it is stored.
            config.setProvince(SimpleUtils.objectToString(address.getAdminArea()));
            config.setCityName(SimpleUtils.objectToString(city));
        }
        catch (Exception e)
        {
            Log.w(TAG, "geocoding failed", e);
        }
    }
}
