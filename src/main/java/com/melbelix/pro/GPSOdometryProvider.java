/*
 * Turns the shared GPS listener's fixes into odometry samples. update receives each fix, measures
 * the distance from the last kept fix, and publishes distance and speed through volatile fields.
 * waitForOdometryData polls every 100 ms and returns a sample only when a new one has arrived
 * since the last poll, and null otherwise. The fields are written on the location callback thread
 * and read on the polling thread.
 */
package com.melbelix.pro;

import android.location.Location;

import java.util.Observable;
import java.util.Observer;

public class GPSOdometryProvider implements Observer,
		OdometerService.IOdometryProvider {

	/**
	 * Moves under 10 m report zero and leave the anchor fix in place, so small steps add up until
	 * the total from the anchor reaches 10 m.
	 */
	private final static double MIN_ACCUMULATED_DISTANCE = 0.01; // in kilometers
	private static GPSOdometryProvider instance = null;

	GPSLocationListener locListener;
	private Location lastLocation = null;

	volatile double distance = 0;
	volatile double speed = 0;
	/**
	 * Set by update and cleared by the poll; if two fixes arrive between polls, only the later
	 * sample is returned.
	 */
	volatile boolean updated = false;

	public static OdometerService.IOdometryProvider getInstance(OdometerService context) {
		if (instance == null) {
			instance = new GPSOdometryProvider(context);
		}
		return instance;

	}

	private GPSOdometryProvider(OdometerService context) {
		locListener = ((NavigatorApplication) context.getApplication()).locListener;
		locListener.addObserver(this);
	}

	@Override
	protected void finalize() {
		locListener.deleteObserver(this);
	}

	public OdometryData waitForOdometryData() throws InterruptedException {
		OdometryData result = null;
		Thread.sleep(100);
		if (updated) {
			updated = false;
			result = new OdometryData();
			result.distance = distance;
			result.speed = speed;
		}
		return result;
	}

	public void stop() {
		// Clearing the anchor makes the next fix only set a new start point, so no distance covers
		// the stopped period.
		lastLocation = null;
	}

	public void update(Observable observable, Object data) {
		Location currentLocation = (Location) data;

		if (lastLocation == null) {
			lastLocation = currentLocation;
		} else {
			// For example, 25 m gives 0.025 km, which is kept, and the anchor moves; 6 m gives
			// 0.006, which is below 0.01, so it reports 0.
			distance = currentLocation.distanceTo(lastLocation) / 1000.0;
			if (distance < MIN_ACCUMULATED_DISTANCE) {
				distance = 0;
			} else {
				lastLocation = currentLocation;
			}
			// Converts m/s to km/h; speed is reported even when distance was zeroed.
			speed = currentLocation.getSpeed() * 3.6;
			updated = true;
		}
	}

}
