package com.brimeno.ui.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Tells whether the device can give a location, gives the last known one, and offers to open the location
 * settings when there is none.
 */
public class GPSTracker {

    private final Context mContext;

    public GPSTracker(Context context) {
        mContext = context;
    }

    /** True when the GPS or the network location provider is enabled. */
    public boolean canGetLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The last known location of an enabled provider, or null. */
    public Location getLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // location permission withdrawn
        }
        return null;
    }

    /** Shows a dialog that offers to open the location settings (needs an Activity context). */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Location settings")
                .setMessage("Location is not enabled. Do you want to open the settings?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
