/*
 * Gets a single location fix from the GPS and network providers and reports exactly one result per
 * accepted request through LocationListener. A GPS fix is reported at once. A network fix is held
 * during a 10 s GPS window and reported when that window ends. After 20 s, the last cached fix is
 * reported, or an error if there is none. Timer threads and provider callbacks share the fields,
 * so every path ends through the synchronized reset(), and only the caller that sees it return
 * true reports.
 */
package uy.com.zalrolio.icbanking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

class LocationManagerHelper {
	/**
	 * After 20 s, LastKnownLocationTask ends the request with a cached fix, unless another path
	 * has already reported.
	 */
	private static final long _LastKnownLocationTriggerTime = 20000;
	/**
	 * Within 10 s of the start, network fixes are only held. A GPS fix arriving in that time
	 * replaces them.
	 */
	private static final long _GpsWaitTime = 10000;

	/**
	 * Static, so it is shared by all instances. It is fetched once, from the first requesting
	 * instance's context.
	 */
	private static LocationManager _LocationManager;

	private final Context _context;
	private final LocationListener _locationListener;
	
	private Timer _lastKnownLocationTimer;
	private Timer _gpsTimeoutTimer;
	private GpsLocationListener _gpsLocationListener;
	private NetworkLocationListener _networkLocationListener;
	/**
	 * The latest network fix received during the GPS window. Each new fix overwrites it, and reset
	 * clears it.
	 */
	private Location _networkTemporaryLocation;
	
	/**
	 * True from registration until reset. A request made while it is true is dropped, not queued.
	 */
	private boolean _isListening;

	public LocationManagerHelper(Context context, LocationListener listener) {
		_context = context;
		_locationListener = listener;
	}

	public void requestLocationOnce() {
		if (_LocationManager == null) {
			_LocationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		}

		if (_isListening) {
			return;
		}

		boolean isGpsAvailable = false;
		boolean isNetworkAvailable = false;

		// A provider check that throws is logged and counts as disabled.
		try {
			isGpsAvailable = _LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		try {
			isNetworkAvailable = _LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Reported on the caller's thread, and _isListening stays false, so the caller can try
		// again later.
		if (!isGpsAvailable && !isNetworkAvailable) {
			onLocationUnavailable("locationServicesDisabled");
			return;
		}

		_isListening = true;

		if (isGpsAvailable) {
			_gpsLocationListener = new GpsLocationListener();
			_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _gpsLocationListener);

			// Example: GPS is on, a network fix arrives at 3 s and no GPS fix has come by 10 s, so
			// GpsTimeoutTask reports the 3 s network fix.
			_gpsTimeoutTimer = new Timer();
			_gpsTimeoutTimer.schedule(new GpsTimeoutTask(), _GpsWaitTime);
		}

		if (isNetworkAvailable) {
			_networkLocationListener = new NetworkLocationListener();
			_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _networkLocationListener);
		}

		// Started even when GPS is on, as the final deadline. Whichever path reports first cancels
		// it through reset.
		_lastKnownLocationTimer = new Timer();
		_lastKnownLocationTimer.schedule(new LastKnownLocationTask(), _LastKnownLocationTriggerTime);
	}

	/**
	 * Every delivery path calls this before notifying, and notifies only when it returns true. It
	 * stops the other timers and listeners, so one request reports one result.
	 */
	private synchronized boolean reset() {
		boolean wasListening = _isListening;

		if (_lastKnownLocationTimer != null) {
			_lastKnownLocationTimer.cancel();
			_lastKnownLocationTimer = null;
		}

		if (_gpsTimeoutTimer != null) {
			_gpsTimeoutTimer.cancel();
			_gpsTimeoutTimer = null;
		}

		if (_gpsLocationListener != null) {
			_LocationManager.removeUpdates(_gpsLocationListener);
			_gpsLocationListener = null;
		}

		if (_networkLocationListener != null) {
			_LocationManager.removeUpdates(_networkLocationListener);
			_networkLocationListener = null;
		}

		_networkTemporaryLocation = null;

		_isListening = false;
		return wasListening;
	}

	private void onLocationAvailable(Location location) {
		_locationListener.onLocationAvailable(location.getLatitude(), location.getLongitude());
	}

	private void onLocationUnavailable(String errorMessageId) {
		_locationListener.onLocationUnavailable(errorMessageId);
	}

	private class LastKnownLocationTask extends TimerTask {
		@Override
		public void run() {
			// Resetting first unregisters both listeners before the caches are read, and it stops
			// this fallback if a fix was already reported.
			if (!reset()) {
				return;
			}

			Location location = null;

			try {
				location = _LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// A cached GPS fix is preferred. The network cache is read only when GPS has none, and
			// "generic" is reported when neither has one.
			if (location == null) {
				try {
					location = _LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (location != null) {
				onLocationAvailable(location);
			}
			else {
				onLocationUnavailable("generic");
			}
		}
	}

	private class GpsTimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (LocationManagerHelper.this) {
				Location location = _networkTemporaryLocation;

				// With no network fix held yet, the GPS wait ends here, and a later network fix is
				// reported as it arrives.
				if (location != null) {
					// A non-null held fix proves no reset has run since it was stored, because
					// reset clears it under this same lock. So the result of reset needs no check
					// here.
					reset();
					onLocationAvailable(location);
				}
				else if (_gpsTimeoutTimer != null) {
					// A null _gpsTimeoutTimer is what switches NetworkLocationListener to
					// reporting fixes directly.
					_gpsTimeoutTimer.cancel();
					_gpsTimeoutTimer = null;
				}
			}
		}
	}

	private class GpsLocationListener implements android.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// A GPS fix wins at any time. The reset also discards any held network fix.
			if (location != null && reset()) {
				onLocationAvailable(location);
			}
		}

		@Override public void onProviderDisabled(String provider) { }
		@Override public void onProviderEnabled(String provider) { }
		@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
	}

	private class NetworkLocationListener implements android.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			synchronized (LocationManagerHelper.this) {
				if (location != null) {
					// Until the GPS wait ends, the network fix is only held for GpsTimeoutTask. It is
					// reported directly when GPS was never started or its wait has ended.
					if (_gpsTimeoutTimer != null) {
						_networkTemporaryLocation = location;
					}
					else if (reset()) {
						onLocationAvailable(location);
					}
				}
			}
		}

		@Override public void onProviderDisabled(String provider) { }
		@Override public void onProviderEnabled(String provider) { }
		@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
	}

	public interface LocationListener {
		void onLocationAvailable(double latitude, double longitude);
		void onLocationUnavailable(String errorMessageId);
	}
}
