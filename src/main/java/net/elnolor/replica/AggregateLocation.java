/*
 * Acts as a LocationListener that passes only the first location fix to
 * LocationService.geocodeForward, together with the context and messenger given at construction.
 * This class never clears the stored location, so later fixes are ignored.
 */
package net.elnolor.replica;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Messenger;

import net.elnolor.replica.services.LocationService;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateLocation implements LocationListener {

	protected Context context;
	protected Messenger messenger;
	protected Location location;

	private static final Logger logger = LoggerFactory.getLogger (S.log.locationService);

	public AggregateLocation(Context c, Messenger m) {
		context = c;
		messenger = m;
	}
	
	public void onLocationChanged(Location l) {
		// The null check lets the first callback win; later updates change neither the stored
		// location nor the geocode request.
		if (location == null) {
			location = l;
		    LocationService.geocodeForward (context, messenger, l);
		}
	}
	
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
