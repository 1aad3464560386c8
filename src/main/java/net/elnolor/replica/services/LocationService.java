/*
 * Resolves a device location into a news zone on the IntentService worker thread. geocodeForward
 * packs a command code, a Location and a reply Messenger into an Intent, and onHandleIntent
 * reverse-geocodes that location into up to five addresses and collects their postal and country
 * codes. It then filters the bundled zones XML against those codes, stores the first zone found
 * through the RSSManager obtained in onCreate, and answers with a Message whose what field is a
 * DownloaderMessage state. startTrackingLocation and stopTrackingLocation register and remove an
 * AggregateLocation listener with the system LocationManager.
 */
package net.elnolor.replica.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elnolor.replica.AggregateLocation;
import net.elnolor.replica.RSSManager;
import net.elnolor.replica.callbacks.DownloaderMessage;
import net.elnolor.replica.parser.ZoneParser;
import net.elnolor.utils.Resource;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService extends IntentService {
	private static final Logger logger = LoggerFactory.getLogger(S.log.locationService) ;
	public static final boolean debug = false ;
	
	/**
	 * Extra keys and command codes shared by geocodeForward, which writes them, and
	 * onHandleIntent, which reads them back.
	 */
	public interface Command {
		int GEOCODE_FORWARD = 1 ;
		// parameters
		String COMMAND = "COMMAND" ;
		// Location in
		String LOCATION = "LOCATION" ;
		// Messenger in
		String REPLY_TO = "REPLY_TO" ;
	}
	
	RSSManager rssMng ;
	@Override
	public void onCreate ( ) {
		super.onCreate();
		// IntentService calls onCreate before it delivers any intent, so rssMng is set before
		// onHandleIntent can use it.
		rssMng = RSSManager.getInstance(this) ;
	}
	
	public LocationService ( ) {
		super(LocationService.class.getName());
	}

	/**
	 * The Message carries only the state code in what. A RemoteException, for example when the
	 * receiving process has died, is logged and swallowed so that the worker goes on.
	 */
	protected void send ( Messenger replyTo, int state ) {
		Message msg = Message.obtain() ;
		msg.what = state ;
		try {
			replyTo.send(msg);
		} catch (RemoteException e) {
			logger.warn( "", e );
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
    	// An intent without a COMMAND extra yields -1, which matches no case, so the intent is
    	// ignored.
    	final int command = intent.getIntExtra(Command.COMMAND, -1) ;
	    
		switch(command){
		case Command.GEOCODE_FORWARD:
			Geocoder geocoder = new Geocoder(this) ;
			Location loc = intent.getParcelableExtra(Command.LOCATION) ;
			Messenger replyTo = intent.getParcelableExtra(Command.REPLY_TO) ;
			try {
				// The call asks for at most five results and may block on the network. An
				// IOException from it is reported as a failed selection in the catch below.
				final List<Address> addresses = geocoder.getFromLocation(
						loc.getLatitude(), loc.getLongitude(),
						5) ;
				
				final List<String> postalCodes = new ArrayList<String>() ;
				final List<String> countryCodes = new ArrayList<String>() ;
				
				// A null list or null entries are skipped, and null or empty codes are dropped.
				// Duplicates are kept.
				if ( null != addresses )
				for ( Address adr: addresses ){
					if ( null == adr ) continue ;
					final String code = adr.getPostalCode() ;
					final String country = adr.getCountryCode() ;
					if ( !TextUtils.isEmpty(code) )
						postalCodes.add(code) ;
					if ( !TextUtils.isEmpty(country) )
						countryCodes.add(country) ;
				}
				
				logger.trace( "addresses={}", addresses );

				// With neither code list filled, no zone can match, so failure is sent without
				// opening the zones XML.
				if ( 0 >= postalCodes.size()
						&& 0 >= countryCodes.size() ) {
					send( replyTo, DownloaderMessage.SELECTING_ZONE_IS_FAILED ) ;
				} else {
					// Parses the zones XML from the ZONES raw resource with a Filter that answers,
					// for a postal code or country code, whether it fits the geocoded codes. The
					// resulting zones are read back through getZones.
					final ZoneParser parser = ZoneParser.parseZonesXml(
							getResources().openRawResource(
									Resource.ZONES.getIdentifier(this)
									),
							new ZoneParser.Filter() {
								@Override
								public boolean applyOnPostalCode(String postalCode) {
									logger.trace( "{}={}", "postalCode", postalCode );
									if ( 0 == postalCodes.size() ) return false ;
									for ( String postalCodePattern: postalCodes ) {
										// The code from the zones file becomes the regex and the
										// geocoded code is the tested string. For example, "75###"
										// becomes "75[\d][\d][\d].*", so a geocoded "75008"
										// matches. String.matches must match the whole string, so
										// the match is anchored at the start and any suffix is
										// allowed.
										String pattern = postalCode.replace("#", "[\\d]")+".*" ;
										if ( postalCodePattern.matches(pattern) ) return true ;
									}
									return false ;
								}
							
								@Override
								public boolean applyOnCountryCode(String countryCode) {
									logger.trace( "{}={}", "countryCode", countryCode );
									if ( 0 == countryCodes.size() ) return false ;
									for ( String countryCodePattern: countryCodes ){
										// Here too the code passed in acts as the regex and each
										// geocoded code is the input. The match is whole-string
										// and case-sensitive, so "FR" matches "FR" but not "fr".
										if ( countryCodePattern.matches(countryCode) )
											return true ;
									}
									return false ;
								}
							});

					// Only the first zone in the parser's order is used, even when several match.
					if ( null != parser && 0 < parser.getZones().size() ){
						ZoneParser.Zone zone = parser.getZones().get(0) ;
						rssMng.setZone( zone.getName() ) ;
						send( replyTo, DownloaderMessage.SELECTING_ZONE_IS_SUCCEEDED ) ;
					} else {
						send( replyTo, DownloaderMessage.SELECTING_ZONE_IS_FAILED ) ;
					}
				}
			} catch (IOException e) {
				logger.warn( "Can't get addresses", e );
				send( replyTo, DownloaderMessage.SELECTING_ZONE_IS_FAILED ) ;
			}
			break ;
		}
	}
	
	/**
	 * Fire-and-forget entry point. callback receives exactly one of the SELECTING_ZONE states
	 * unless the worker fails outside the IOException path. callback is used without a null check,
	 * so it must be set.
	 */
	public static void geocodeForward ( Context context, Messenger callback, Location location ){
		Intent intent = new Intent( context, LocationService.class ) ;
		intent.putExtra( Command.COMMAND, Command.GEOCODE_FORWARD ) ;
		intent.putExtra( Command.LOCATION, location ) ;
		intent.putExtra( Command.REPLY_TO, callback ) ;
		context.startService( intent ) ;
	}
	
	/**
	 * Both the coarse and the fine permission are needed, despite the single flag name. Each
	 * enabled provider is registered with 0 ms and 0 m minimums, so every fix is delivered. The
	 * method returns false only when a permission is missing, and still returns true when neither
	 * provider is enabled and nothing was registered.
	 */
	public static boolean startTrackingLocation ( Context context, AggregateLocation loc ) {
		boolean res = true ;
		
		boolean hasGSM = context.checkCallingOrSelfPermission(
				android.Manifest.permission.ACCESS_COARSE_LOCATION
				) == PackageManager.PERMISSION_GRANTED ;
		hasGSM = hasGSM && context.checkCallingOrSelfPermission(
				android.Manifest.permission.ACCESS_FINE_LOCATION
				) == PackageManager.PERMISSION_GRANTED ;
		
		if ( hasGSM ) {
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE) ;
			if ( lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, loc );
				logger.debug( "register a gsp listener" );
			}
			if ( lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ){
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, loc);
				logger.debug( "register a network listener" );
			}
		} else {
			logger.warn( "access denied to location manager" );
			res = false ;
		}
		
		return res ;
	}
	
	/**
	 * removeUpdates detaches loc from every provider it was registered with. A null listener
	 * returns at once.
	 */
	public static void stopTrackingLocation ( Context context, AggregateLocation loc ) {
		if ( null == loc ) return ;
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE) ;
		lm.removeUpdates(loc);
		logger.debug( "cancel a location listener" );
	}
}
