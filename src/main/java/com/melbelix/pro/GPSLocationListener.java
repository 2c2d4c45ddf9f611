/*
 * Wraps the system GPS provider as an Observable: it requests fixes every 1000 ms with no minimum
 * distance and records each one. It keeps the newest fix and the first fix ever seen, and passes
 * each new fix to observers as the notify argument. Construction subscribes at once. disable and
 * enable remove and re-add the subscription, and GPS being switched back on in settings
 * re-subscribes.
 */
package com.melbelix.pro;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;

public class GPSLocationListener extends Observable implements LocationListener {

	private LocationManager locationManager;
	private Location gpsLocation;
	/**
	 * Set once and never replaced; it may come from the cached last known location, so it can be
	 * stale.
	 */
	private Location firstLocation;

	public GPSLocationListener(Application context) {
		locationManager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		enableLocationListening();
	}

	public void disableLocationListening() {
		locationManager.removeUpdates(this);
	}

	public void enableLocationListening() {
		initBestProvider();
	}

	public Location getInaccurateLocation() {
		return firstLocation;
	}

	public Location getLatestLocation() {
		return gpsLocation;
	}

	public void onLocationChanged(Location location) {

		gpsLocation = location;
		if (firstLocation == null) {
			firstLocation = gpsLocation;
		}
		notifyAboutUpdatedLocation();
	}

	public void onProviderDisabled(String provider) {
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// disabling gps
		}

	}

	public void onProviderEnabled(String provider) {
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// enabling gps
			initBestProvider();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Re-registering the same listener replaces the earlier request. Only while no fix is known,
	 * the cached last known GPS fix is published right away, so observers need not wait for a live
	 * update.
	 */
	private void initBestProvider() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				1000, 0, this);
		if (firstLocation == null) {
			gpsLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (gpsLocation != null) {
				notifyAboutUpdatedLocation();
			}
			firstLocation = gpsLocation;
		}
	}

	private void notifyAboutUpdatedLocation() {
		// notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers(gpsLocation);
	}
}
