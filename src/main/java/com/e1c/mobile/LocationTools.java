/*
 * Connects native code to Android location services: position updates and provider on/off events
 * come from LocationManager, and circular geofences are registered with Google Play Services.
 * Geofences are kept in memory in mGeofenceList and also stored in the SharedPreferences file
 * GEOZONE_PREFS_FILE, each as a Base64 string of a serialized SimpleGeofence keyed by its ID.
 * connectGoogleApiClient must reach onConnected before add, remove, clear or list calls do real
 * work, because that callback is what builds mGeofenceList. Every asynchronous geofence operation
 * reports back through NativeOnOperationFinished with an operation ID. Transitions arrive through
 * GeofenceTransitionsIntentService, which reads the stored geofence back from preferences and
 * either calls native code or posts a notification that can launch App.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each instance wraps one native peer, whose handle is passed back on every native callback.
 */
public class LocationTools {
	
	/**
	 * onConnected opens this same file by a literal string, so the two names must stay equal or
	 * loaded and looked-up geofences will differ.
	 */
	static final String GEOZONE_PREFS_FILE = "geofences.dat";
	static final int REQUEST_ACCESS_LOCATION_PERMISSION = 4000;
	/**
	 * Operation IDs let the native side tell which asynchronous call finished: 0 for connecting
	 * the client, 1 for any add, remove or clear of regions.
	 */
	static final int OPERATION_ID_CONNECTGOOGLEAPICLIENT = 0;
	static final int OPERATION_ID_OPERATIONWITHREGIONS = 1;
	/**
	 * Values passed as crossDirection; ENTER and DWELL map to INSIDE, EXIT maps to OUTSIDE.
	 */
	static final int LOCATION_RELATIVE_TO_GEOFENCE_INSIDE = 0;
	static final int LOCATION_RELATIVE_TO_GEOFENCE_OUTSIDE = 1;
	
	/**
	 * Static so that the static handleGeofenceBorderCrossing, run from a service without an
	 * instance, can reach the native peer; each new instance replaces it, so the latest
	 * constructed one wins.
	 */
	private static long mNativeClass;
	
	private GoogleApiClient mGoogleApiClient;
	private GeofencingRequest mGeofencingRequest;
	/**
	 * Null until onConnected runs and again after disconnectGoogleApiClient; region methods treat
	 * null as "not connected" and report failure.
	 */
	private List<SimpleGeofence> mGeofenceList;
	/**
	 * Snapshot of geofences chosen for removal, read later by the removal callback, so a second
	 * removal started before the first completes replaces it.
	 */
	private List<SimpleGeofence> mGeofenceListToRemove;
	/**
	 * Only one pending addition is tracked; the result callback reads this field, not a captured
	 * value.
	 */
	private SimpleGeofence mGeofenceToAdd;
	/**
	 * Assigned in onConnected; the add and remove callbacks write through it.
	 */
	private SharedPreferences mPrefs;
	private LocationManager mLocationManager;
	private ProviderStatusChangeHandler mProviderStatusChangeHandler;
	
	/**
	 * Requires App.sActivity to be set, since the LocationManager is taken from it.
	 */
	public LocationTools(long aNativeObject) {
		mNativeClass = aNativeObject;
		mLocationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Connect to Google API and load geofences.
	 */
	public void connectGoogleApiClient() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		// Without Play Services no client is built and failure is reported at once, leaving
		// mGeofenceList null.
		if (googleAPI.isGooglePlayServicesAvailable(App.sActivity) == ConnectionResult.SUCCESS) {
		
			mGoogleApiClient = new GoogleApiClient.Builder(App.sActivity).addApi(LocationServices.API)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

						@Override
						public void onConnectionSuspended(int cause) {
						}

						@Override
						public void onConnected(Bundle connectionHint) {
							// The list is rebuilt from preferences on every connect; entries that
							// fail to deserialize come back as null and are dropped.
							mGeofenceList = new ArrayList<>();
							mPrefs = App.sActivity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
							Map<String, ?> keys = mPrefs.getAll();
							for(Map.Entry<String, ?> entry : keys.entrySet()) {
								SimpleGeofence geofence = simpleGeofenceFromString(mPrefs.getString(entry.getKey(), null));
								if (geofence != null) {
									mGeofenceList.add(geofence);
								}
							}
							// Success is reported only after the list is loaded, so native code
							// may issue region calls from this point on.
							NativeOnOperationFinished(mNativeClass, true, OPERATION_ID_CONNECTGOOGLEAPICLIENT);
						}
					}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult result) {
							NativeOnOperationFinished(mNativeClass, false, OPERATION_ID_CONNECTGOOGLEAPICLIENT);
						}
					}).build();
			// Connection is asynchronous; the outcome arrives only through the callbacks above.
			mGoogleApiClient.connect();
		} else {
			NativeOnOperationFinished(mNativeClass, false, OPERATION_ID_CONNECTGOOGLEAPICLIENT);
		}
	}
	
	public void disconnectGoogleApiClient() {
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
		// Clearing the list makes region methods fail until the next successful connect.
		mGeofenceList = null;
	}

	/**
	 * Get all known providers.
	 * @param onlyEnabled - flag showing, if only enabled providers should be returned
	 * @return providers in array
	 */
	public Object[] getProviders(boolean onlyEnabled) {
		
		List<String> providersNames = mLocationManager.getProviders(onlyEnabled);
		// The array has one slot per provider name, in the same order as the names.
		LocationProvider[] providers = new LocationProvider[providersNames.size()];
		for (int i = 0; i < providersNames.size(); i++) {
			providers[i] = mLocationManager.getProvider(providersNames.get(i));
		}
		
		return providers;
	}
	
	/**
	 * Returns status of a location provider with given name
	 * @param providerId - provider's name
	 * @return status of a provider
	 */
	public boolean getProviderEnabled(String providerId) {
		
		return mLocationManager.isProviderEnabled(providerId);
	}
	
	/**
	 * Check if ACCESS_FINE_LOCATION permission has been granted for the App.
	 * @return true – permission is granted, false – permission is not granted
	 */
	public boolean checkLocationPermission() {
		
		if (ContextCompat.checkSelfPermission(App.sActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else  {
			return false;
        }
	}
	
	/**
	 * Returns location tools status. Checks location permission and enabled providers.
	 * @return true is Location tools are accessible, false is they are not.
	 */
	
	public boolean getEnabled() {
		// True only when the fine-location permission is granted and at least one of the GPS or
		// network providers is on.
		return checkLocationPermission() && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
	/**
	 * aMinTimePeriod is in seconds; the system is asked for fixes at least every second with no
	 * distance filter, and the returned listener applies the caller's time and distance limits
	 * itself.
	 */
	public LocationChangeHandler startProvider(long aHandler, String aProviderId, double aMinDistance, double aMinTimePeriod) {
		
		LocationChangeHandler listener = new LocationChangeHandler(aHandler);
		// The cast applies before the multiplication, so 2.5 s gives a 2000 ms filter while the
		// request below uses max(1000, 2500.0) = 2500 ms; 0 s gives a 0 ms filter and a 1000 ms
		// request. Seeding with the last known fix means the first new fix is measured against it.
		listener.start((float) aMinDistance, (long) aMinTimePeriod * 1000, mLocationManager.getLastKnownLocation(aProviderId));
		mLocationManager.requestLocationUpdates(aProviderId, (long) Math.max(1000, aMinTimePeriod * 1000), 0, listener);
		
		return listener;
	}
	
	public void stopProvider(LocationChangeHandler aLocationChangeHandler) {
		
		if (aLocationChangeHandler != null) {
			// Updates are removed first, and stop clears mStarted so any fix still in flight is
			// ignored.
			mLocationManager.removeUpdates(aLocationChangeHandler);
			aLocationChangeHandler.stop();
		}
	}

	public void startProviderStatusListener() {
		// The handler is built once and keeps the provider list read at that moment; later calls
		// only re-register it.
		if (mProviderStatusChangeHandler == null) {
			mProviderStatusChangeHandler = new ProviderStatusChangeHandler();
		}
		mProviderStatusChangeHandler.start();
	}
	
	public void stopProviderStatusListener() {
		// The handler is created only in startProviderStatusListener, so that must have been
		// called before this.
		mProviderStatusChangeHandler.stop();
	}
	
	public Location getLastLocation(String aProviderId) {
		return mLocationManager.getLastKnownLocation(aProviderId);
	}
	
	/**
	 * Asks LocationManager for the best provider with fine accuracy; aEnabled restricts the choice
	 * to enabled providers.
	 */
	public String getMostAcurateProvider(boolean aEnabled) {
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		return mLocationManager.getBestProvider(criteria, aEnabled);
	}
		
	/**
	 * Same as above but ranked by low power use instead of accuracy.
	 */
	public String getMostPowerSavingProvider(boolean aEnabled) {
		
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		
		return mLocationManager.getBestProvider(criteria, aEnabled);
	}

	/**
	 * Add geofence with given parameters to geofencing service. Store it in SharedPrefs too.
	 */
	public void addMonitoredRegion(String geofenceID, double latitude, double longitude, double radius,
			String geofenceAlias, String geofencePresentation, String infoBase) {
			
		// A non-null list means onConnected has run.
		if (mGeofenceList != null) {
			mGeofenceToAdd = new SimpleGeofence(geofenceID, latitude, longitude, (float)radius, geofenceAlias, geofencePresentation, infoBase);
			Intent intent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every addition share one PendingIntent
			// aimed at the transition service.
			PendingIntent pendingIntent = PendingIntent.getService(App.sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient,
					getAddGeofencingRequest(), pendingIntent);
			result.setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					// On success the geofence joins the in-memory list and is written under its
					// ID, so the service can find it later by the same ID; commit writes
					// synchronously before native code is told.
					if (status.isSuccess()) {
						mGeofenceList.add(mGeofenceToAdd);
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString(mGeofenceToAdd.getGeofenceID(), simpleGeofenceToString(mGeofenceToAdd));
						editor.commit();
					} else {
						mGeofenceToAdd = null;
					}
					NativeOnOperationFinished(mNativeClass, status.isSuccess(), OPERATION_ID_OPERATIONWITHREGIONS);
				}
			});
		}else {
			NativeOnOperationFinished(mNativeClass, false, OPERATION_ID_OPERATIONWITHREGIONS);
		}
	}
	
	/**
	 * Get array of geofences, sorted by their presentations.
	 * @param infoBaseID - only geofences for this ib will be in the array.
	 * @return sorted array of geofences.
	 */
	public SimpleGeofence[] getMonitoredRegions(String infoBaseID) {
		// Stays null when not connected; an empty array means connected but no geofence for this
		// info base.
		SimpleGeofence[] geofenceArray = null;
		List<SimpleGeofence> geofenceListToReturn = new ArrayList<>();
		if (mGeofenceList != null) {
			for (SimpleGeofence simpleGeofence : mGeofenceList) {
				if (simpleGeofence.getInfoBaseID().contentEquals(infoBaseID)) {
					geofenceListToReturn.add(simpleGeofence);
				}
			}
			// Ordered by presentation text, ignoring case.
			Collections.sort(geofenceListToReturn, new Comparator<SimpleGeofence>() {
				@Override
				public int compare(SimpleGeofence lhs, SimpleGeofence rhs) {
					return lhs.getGeofencePresentation().compareToIgnoreCase(rhs.getGeofencePresentation());
				};
			});
			geofenceArray = new SimpleGeofence[geofenceListToReturn.size()];
			geofenceListToReturn.toArray(geofenceArray);
		}
		return geofenceArray;
	}
	
	/**
	 * Reads preferences directly so it works from the service even when no LocationTools instance
	 * or connection exists; unknown IDs and unreadable entries both give null.
	 */
	public static SimpleGeofence getMonitoredRegion(Context context, String geofenceID) {
		SharedPreferences prefs = context.getSharedPreferences(LocationTools.GEOZONE_PREFS_FILE, Context.MODE_PRIVATE);
		return prefs.contains(geofenceID) ? simpleGeofenceFromString(prefs.getString(geofenceID, null)) : null;
	}
	
	/**
	 * Check if can add geofences without exeeding limit
	 * @param count - amount of geofences that we want to add
	 * @return true if limit won't be breached, false if it will be
	 */
	public boolean checkRegionsAddingPossibility(int count) {
		boolean result = false;
		if (mGeofenceList != null) {
			// Capacity is a fixed 100 geofences; with 97 stored, a count of 3 gives 3 <= 3 and
			// true, while 4 gives false.
			int regionsAvaliableAmount =
					100 - mGeofenceList.size();
			if (count <= regionsAvaliableAmount) {
				result = true;
			}
		}
		return result;
	}

	public void removeMonitoredRegion(String[] geofenceIDs) {
		if (mGeofenceList != null) {
			mGeofenceListToRemove = new ArrayList<>();
			List<String> geofenceIdList = new ArrayList<>();
			// Each requested ID is matched against every stored geofence; IDs with no match are
			// skipped, and if none match the request below reports failure.
			for (String geofenceID : geofenceIDs) {
				for (SimpleGeofence simpleGeofence : mGeofenceList) {
					if (geofenceID.contentEquals(simpleGeofence.getGeofenceID())) {
						geofenceIdList.add(geofenceID);
						mGeofenceListToRemove.add(simpleGeofence);
					}
				}
			}
			removeGeofencesRequest(geofenceIdList);
		}else {
			NativeOnOperationFinished(mNativeClass, false, OPERATION_ID_OPERATIONWITHREGIONS);
		}
	}

	public void clearMonitoredRegions(String infoBaseID) {
		if (mGeofenceList != null) {
			mGeofenceListToRemove = new ArrayList<>();
			List<String> geofenceIdList = new ArrayList<>();
			// Selects every stored geofence that belongs to the given info base.
			for (SimpleGeofence simpleGeofence : mGeofenceList) {
				if (simpleGeofence.getInfoBaseID().contentEquals(infoBaseID)) {
					geofenceIdList.add(simpleGeofence.getGeofenceID());
					mGeofenceListToRemove.add(simpleGeofence);
				}
			}
			removeGeofencesRequest(geofenceIdList);
		}else {
			NativeOnOperationFinished(mNativeClass, false, OPERATION_ID_OPERATIONWITHREGIONS);
		}
	}
	
	/** 
	 * A simple class for aggregating data about the area we are interested in.
	 */
	public static class SimpleGeofence implements Serializable {
		private static final long serialVersionUID = 1L;
		private String mGeofenceID;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		/**
		 * Filled from the constructor's geofenceAlias argument.
		 */
		private String mGeofenceKey;
		private String mGeofencePresentation;
		private String mInfoBaseID;
		
		/**
		 * @param geofenceId – unique identifier of a geofence
		 * @param latitude - latitude of geofence center
		 * @param longitude - longitude of geofence center
		 * @param radius - radius of geofence
		 * @param geofenceAlias - geofence alias (key in directory)
		 * @param geofencePresentation - geofence presentation (data to display on listener reference)
		 * @param ib - geofence info base
		 */
		public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius, String geofenceAlias, String geofencePresentation, String ib) {
			this.mGeofenceID = geofenceId;
			this.mLatitude = latitude;
			this.mLongitude = longitude;
			this.mRadius = radius;
			this.mGeofenceKey = geofenceAlias;
			this.mGeofencePresentation = geofencePresentation;
			this.mInfoBaseID = ib;
		}
 
		/**
		 * @return A Geofence object
		 */
		public Geofence getGeofence() {
			// The request ID is the geofence ID, which is also the preferences key that
			// handleGeofenceBorderCrossing uses to look the geofence up; only enter and exit
			// transitions are requested, with no expiry.
			return new Geofence.Builder().setRequestId(mGeofenceID).setCircularRegion(mLatitude, mLongitude, mRadius)
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
		}
		
		public String getGeofenceID() {
			return mGeofenceID;
		}

		public String getGeofenceKey() {
			return mGeofenceKey;
		}
		
		public String getGeofencePresentation() {
			return mGeofencePresentation;
		}
		
		public String getInfoBaseID() {
			return mInfoBaseID;
		}
		
		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public float getRadius() {
			return mRadius;
		}
	}
	
	/**
	 * Filters raw fixes by the caller's minimum time and distance before passing them to native
	 * code, using the last delivered fix as the reference.
	 */
	class LocationChangeHandler implements LocationListener {
		
		/**
		 * Native handle for this particular listener, passed along with the shared peer handle.
		 */
		private long mHandler;
		private long mMinTimePeriod;
		private float mMinDistance;
		private boolean mStarted;
		private Location mLastLocation;
		
		public LocationChangeHandler(long aHandler) {
			mHandler = aHandler;
		}
		
		public void start(float aMinDistance, long aMinTimePeriod, Location aLastLocation) {
			
			mMinDistance = aMinDistance;
			mMinTimePeriod = aMinTimePeriod;
			mLastLocation = aLastLocation;
			mStarted = true;
		}
		
		public void stop() {
			
			mLastLocation = null;
			mStarted = false;
		}
		
		@Override
		public void onLocationChanged(Location aLocation) {
						
			if (mStarted) {
			
				if (mLastLocation != null) {
					
					// With a 5000 ms and 10 m limit, a fix 3 s after the reference is dropped, one
					// 6 s later but 8 m away is dropped, and one 6 s later and 12 m away is
					// delivered.
					if (aLocation.getTime() - mLastLocation.getTime() < mMinTimePeriod) {
						return;
					}
					if (aLocation.distanceTo(mLastLocation) < mMinDistance) {
						return;
					}
				}
				
				// Only delivered fixes become the new reference, so dropped fixes never shift the
				// baseline.
				mLastLocation = aLocation;
				NativeOnLocationChanged(mHandler, mNativeClass, aLocation);
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Exists only to receive provider enable and disable events, which LocationManager sends to
	 * registered listeners.
	 */
	class ProviderStatusChangeHandler implements LocationListener {
		
		List<String> mProvidersNames;
		
		public ProviderStatusChangeHandler() {
			mProvidersNames = mLocationManager.getProviders(false);
		}

		public void start() {
			for (int i = 0; i < mProvidersNames.size(); i++) {
				// One-hour interval and 1000 m distance keep fix delivery rare, since only the
				// status callbacks matter here.
				mLocationManager.requestLocationUpdates(mProvidersNames.get(i), 3600000, 1000, this);
			}
		}

		public void stop() {
			mLocationManager.removeUpdates(this);
		}
		
		@Override
		public void onLocationChanged(Location location) {}

		@Override
		public void onProviderDisabled(String provider) {
			NativeOnProviderStatusChanged(mNativeClass, provider, false);
		}

		@Override
		public void onProviderEnabled(String provider) {
			NativeOnProviderStatusChanged(mNativeClass, provider, true);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	/**
	 * Wraps only mGeofenceToAdd, so this must be called after that field is set.
	 */
	private GeofencingRequest getAddGeofencingRequest() {
		List<Geofence> geofencesToAdd = new ArrayList<>();
		geofencesToAdd.add(mGeofenceToAdd.getGeofence());
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.addGeofences(geofencesToAdd);
		return builder.build();
	}

	private void removeGeofencesRequest(List<String> geofenceIdList) {
		// An empty ID list never reaches the service and is reported as a failure.
		if (geofenceIdList.size() > 0) {
			PendingResult<Status> result = LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient,
					geofenceIdList);
			result.setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					// Each geofence is removed from preferences and from the list; indexOf uses
					// SimpleGeofence's default identity equality, which finds it because the
					// snapshot holds the same objects taken from mGeofenceList.
					if (status.isSuccess()) {
						SharedPreferences.Editor editor = mPrefs.edit();
						for (SimpleGeofence simpleGeofence : mGeofenceListToRemove) {
							int index = mGeofenceList.indexOf(simpleGeofence);
							editor.remove(simpleGeofence.getGeofenceID());
							mGeofenceList.remove(index);
						}
						editor.commit();
					}
					// Native code is told the outcome whether or not removal succeeded.
					NativeOnOperationFinished(mNativeClass, status.isSuccess(), OPERATION_ID_OPERATIONWITHREGIONS);
				}
			});
		} else {
			NativeOnOperationFinished(mNativeClass, false, OPERATION_ID_OPERATIONWITHREGIONS);
		}
	}
	
	/**
	 * Reverses simpleGeofenceToString: Base64 decode, then Java deserialization; any I/O, stream
	 * or class error is logged and gives null.
	 */
	public static SimpleGeofence simpleGeofenceFromString(String encodedString) {
	    
		SimpleGeofence result = null;
	    try {   
	        byte [] data = Base64.decode(encodedString, Base64.DEFAULT);
	        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
	        result = (SimpleGeofence) ois.readObject();
	        ois.close();
	    } catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	    
	    return result;
	}
	
	/**
	 * Java-serializes the geofence and Base64-encodes the bytes; an I/O error is logged and gives
	 * null.
	 */
	private String simpleGeofenceToString(SimpleGeofence o) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result = null;
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.close();
			result = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
		} catch (IOException e) {
			e.printStackTrace();
		}        
		
		return result;
	}
	
	/**
	 * Native functions
	 */
	
	static native void NativeOnOperationFinished(long nativeClass, boolean success, int operationId);
	
	/**
	 * nativeHandler identifies the listener's own native object; nativeClass is the shared peer.
	 */
	static native void NativeOnLocationChanged(long nativeHandler, long nativeClass, Location location);
	
	static native void NativeOnProviderStatusChanged(long nativeClass, String provider, boolean enabled);
	
	static native void NativeOnGeofenceBorderCrossed(long nativeClass, SimpleGeofence geofence, int crossDirection, String infoBaseID);

	/**
	* Listener for geofence transition changes.Receives geofence transition events from Location LocationServices in the
	 * form of an Intent containing the transition type and geofence id(s) that triggered the transition.
	*/
	public static class GeofenceTransitionsIntentService extends IntentService {

		public GeofenceTransitionsIntentService() {
			super("GeofenceTransitionsIntentService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			handleGeofenceBorderCrossing(this, intent);
		}
	}

	/**
	 * Static so the service can call it without an instance. Each triggering geofence is looked up
	 * in preferences; IDs that are not stored are skipped.
	 */
	public static void handleGeofenceBorderCrossing(Context context, Intent intent) {
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		String appName = context.getResources().getString(R.string.app_name);
		if (geofencingEvent != null && !geofencingEvent.hasError()) {
			int transition = geofencingEvent.getGeofenceTransition();
			// DWELL is not among the transitions getGeofence requests, but is accepted here and
			// treated as being inside.
			if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT
					|| transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
				List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
				for (Geofence geofence : triggeringGeofences) {
					String geofenceID = geofence.getRequestId();
					int crossDirection =
							transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL
									? LOCATION_RELATIVE_TO_GEOFENCE_INSIDE
									: LOCATION_RELATIVE_TO_GEOFENCE_OUTSIDE;
					SimpleGeofence sg = getMonitoredRegion(context, geofenceID);
					if (sg != null) {
						String geofencePresentation = sg.getGeofencePresentation();
						String infoBaseID = sg.getInfoBaseID();
						String notificationText = "";
						// A live activity means native code is loaded: the text comes from the
						// native string table, the native peer and the push handler are told, and
						// a system notification is shown only when the activity is not in the
						// foreground.
						if (App.sActivity != null) {
							String notificationStringParameter =
									crossDirection == LOCATION_RELATIVE_TO_GEOFENCE_INSIDE ? "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION"
											: "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION";
							notificationText =
									Utils.NativeLoadStringWithParam(notificationStringParameter, geofencePresentation);
							NativeOnGeofenceBorderCrossed(mNativeClass, sg, crossDirection, infoBaseID);
							PushNotificationService.NativeProcessNotification(infoBaseID, notificationText, geofenceID, true,
									false);
							if (!App.sActivity.mIsActive) //show notification if app is inactive currently
							{
								// The notification ID doubles as the PendingIntent request code,
								// so each notification gets its own PendingIntent.
								int runId = PushNotificationService.getNotificationId();
								Intent runIntent = new Intent(context, App.class);
								runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pendingIntent =
										PendingIntent.getActivity(context, runId, runIntent, 0);
								PushNotificationService.showNotification(context, notificationText, appName,
										"default", 0, pendingIntent, null, runId);
							}
						} else {
							if (crossDirection == LOCATION_RELATIVE_TO_GEOFENCE_INSIDE) {
								notificationText =
										context.getResources().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION);
							} else {
								notificationText =
										context.getResources().getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION);
							}
							notificationText += " " + geofencePresentation;
							int runId = PushNotificationService.getNotificationId();
							Intent runIntent = new Intent(context, App.class);
							runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							runIntent.putExtra("text", notificationText);
							runIntent.putExtra("base", infoBaseID);
							runIntent.putExtra("data", geofenceID);
							runIntent.putExtra("local", true);
							runIntent.putExtra("runid", runId);
							PendingIntent pendingIntent =
									PendingIntent.getActivity(context, runId, runIntent, 0);
							PushNotificationService.showNotification(context, notificationText, appName,
									"default", 0, pendingIntent, null, runId);
						}
					}
				}
			}
		}
	}
}
