/*
 * Records a journey as a bound foreground service, adding up distance from location fixes and
 * uploading the result when asked. Clients bind and send MSG_REGISTER_CLIENT with their replyTo
 * Messenger. From then on mHandler pushes elapsed time, distance and accuracy to every registered
 * client every REFRESH_RATE milliseconds. Location fixes arrive in onLocationChanged once the
 * LocationClient connects; they extend mLocationList, grow distance and count speeding fouls.
 * MSG_STOP_JOURNEY stops the timer and location updates. MSG_LOG_JOURNEY then runs LogJourney on a
 * new thread, which posts the journey (or stores it locally), tells clients to unbind and stops
 * the service.
 */
package com.obleren.stravel;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.database.FailedJourneyDataSource;
import com.obleren.stravel.models.StopWatch;
import com.obleren.stravel.models.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerService extends Service implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener,
LocationListener
{  
	private android.location.LocationListener locationListener;
	private LocationManager lm;
	private LocationClient locationclient;
	private LocationRequest locationrequest;
	private Location currentLocation;
	/**
	 * Every accepted fix, in arrival order. The first and last become the start and end points,
	 * and the whole list is uploaded as the GPS queue.
	 */
	private List<Location> mLocationList;
	/**
	 * Speeds in miles per hour between consecutive accepted fixes, collected since the last
	 * averaging window closed.
	 */
	private List<Double> intervalSpeeds;
	/**
	 * Length of the averaging window in seconds, measured on the stopwatch.
	 */
	private Double averageInterval;

	private static boolean isRunning = false;
	private String type = "commute", JourneyType;

	/**
	 * Delay in milliseconds between the UI updates that MSG_UPDATE_TIMER reposts to itself.
	 */
	final int REFRESH_RATE = 100;
	/**
	 * Running total in miles, because calculateDistance returns miles.
	 */
	private Double distance;
	/**
	 * Stopwatch seconds at the last accepted fix, used to time the next interval.
	 */
	private Double lastUpdatedTime;
	private Double previousAverageTime;
	/**
	 * Starts at -1 so clients can tell that no fix has been received yet.
	 */
	private float accuracy;
	private int journeyFouls;
	private static final int MAX_FOULS = 3;
	private StopWatch timer;

	/**
	 * Reply Messengers of bound clients. Both send helpers and LogJourney's cleanup walk it back
	 * to front.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	static final int TRACKING_NOTIFICATION = 1;	

	/**
	 * Message codes shared with clients in both directions: some arrive at IncomingHandler, others
	 * go out through the send helpers or to mHandler.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_DISTANCE = 3;
	static final int MSG_START_TIMER = 4;
	static final int MSG_STOP_TIMER = 5;
	static final int MSG_UPDATE_TIMER = 6;
	static final int MSG_UPDATE_ACCURACY = 7;
	static final int MSG_JOURNEY_INFO = 8;
	static final int MSG_STOP_JOURNEY = 9;
	static final int MSG_LOG_JOURNEY = 10;
	static final int MSG_SHOW_ALERT = 11;
	static final int MSG_FAILED = 12;
	static final int MSG_UNBIND = 13;


	/**
	 * Wraps the value under the key "float" in a new Message for each client.
	 */
	private void sendMessageToUI(float value, int message) {
		for (int i=mClients.size()-1; i>=0; i--) {
			try { 
				Bundle b = new Bundle();
				b.putFloat("float", value);
				Message msg = Message.obtain(null, message);
				msg.setData(b);
				mClients.get(i).send(msg);

			} catch (RemoteException e) {
				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Same fan-out as sendMessageToUI, but carries the text under the key "string".
	 */
	public void sendStringToUI(String string, int message) {
		for (int i=mClients.size()-1; i>=0; i--) {
			try { 
				Bundle b = new Bundle();
				b.putString("string", string);
				Message msg = Message.obtain(null, message);
				msg.setData(b);
				mClients.get(i).send(msg);

			} catch (RemoteException e) {
				// The client is dead.  Remove it from the list;
				// we are going through the list from back to front
				// so this is safe to do inside the loop.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Bundle b = msg.getData();
				JourneyType = b.getString("JourneyType");
				// For example, "cycling" gives a 61 second averaging window, and any other value,
				// including null, gives 25 seconds.
				averageInterval = ("cycling".equals(JourneyType) ? 61.0 : 25.0);
				// ArrayList.add does not check for duplicates, so registering the same Messenger
				// twice means it receives every update twice.
				mClients.add(msg.replyTo);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			case MSG_STOP_JOURNEY:
				StopJourney();
				break;
			case MSG_LOG_JOURNEY:
				b = msg.getData();
				// Overwrites the default "commute" before logging, and is sent to the backend as
				// "Type".
				type = b.getString("string");
				// Logging posts to the backend, so it runs off the main thread.
				new Thread(new Runnable() {
					public void run() {
						LogJourney();
					}
				}).start();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * When binding to the service, we return an interface to our messenger
	 * for sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {	
		return mMessenger.getBinder();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate()
	{    
		// Applies a StrictMode thread policy that permits every operation on the main thread.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		//initialize variables
		currentLocation = null;
		distance = 0.0;
		lastUpdatedTime = 0.0;
		previousAverageTime = 0.0;
		accuracy = -1;
		journeyFouls = 0; 
		mLocationList = new ArrayList<Location>();
		intervalSpeeds = new ArrayList<Double>();
		// JourneyType has not been set yet at this point, so this yields 25.0 until
		// MSG_REGISTER_CLIENT recomputes it.
		averageInterval = ("cycling".equals(JourneyType) ? 61.0 : 25.0);

		//define GPS
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		timer = new StopWatch();
		// Queued rather than called directly, so the stopwatch starts when mHandler processes the
		// message and then keeps its own update loop going.
		mHandler.sendEmptyMessage(MSG_START_TIMER);
		locationclient = new LocationClient(this, this, this);
		// Location updates are requested only in onConnected, after this connection succeeds.
		locationclient.connect();
		
		// Runs before any fix arrives, so the notification starts at "0.00 miles".
		createNotification();		
		
		isRunning = true;	
		super.onCreate();
	}

	private void createNotification()
	{
        int icon = R.drawable.ic_notification;        
        String tickerText = "Journey Tracker started";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);

        // Two decimals, for example 1.234 miles is shown as "1.23".
        String expandedText = "Distance travelled : " + String.format("%.2f",distance) + " miles";
        String expandedTitle = "Currently logging journey";

        Intent notificationIntent = new Intent("android.intent.action.MAIN");
        notificationIntent.setClass(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, expandedTitle, expandedText, contentIntent);       
        
        // Puts the service in the foreground under TRACKING_NOTIFICATION. updateNotification later
        // replaces it by reusing that id.
        startForeground(TRACKING_NOTIFICATION, notification);
	}
	
	private void updateNotification()
	{
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
        int icon = R.drawable.ic_notification;        
        String tickerText = "Journey Tracker started";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);

        String expandedText = "Distance travelled : " + String.format("%.2f",distance) + " miles";
        String expandedTitle = "Currently logging journey";

        Intent notificationIntent = new Intent("android.intent.action.MAIN");
        notificationIntent.setClass(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, expandedTitle, expandedText, contentIntent);       
        
        // Reposting with the same id replaces the foreground notification's text instead of adding
        // a second one.
        mNotificationManager.notify(TRACKING_NOTIFICATION, notification);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	/**
	 * Static, so callers can check for an active journey without binding.
	 */
	public static boolean isRunning()
	{ 	      
		return isRunning;
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_START_TIMER:
				timer.start(); //start timer
				// Starts the self-repeating update loop. Each MSG_UPDATE_TIMER schedules the next
				// one.
				mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
				break;
			case MSG_UPDATE_TIMER:
				//send timer text
				sendStringToUI(timer.getElapsedTime("HH : mm : ss"), MSG_UPDATE_TIMER);
				//send distance
				sendMessageToUI(distance.floatValue(), MSG_SET_DISTANCE);
				//send accuracy
				sendMessageToUI(accuracy, MSG_UPDATE_ACCURACY);
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER,REFRESH_RATE);
				break;												   
			case MSG_STOP_TIMER:
				// Cancels the pending loop message first, so the final time and distance sent
				// below are the last values clients see.
				mHandler.removeMessages(MSG_UPDATE_TIMER); // no more updates.
				timer.stop();//stop timer
				//send timer text
				sendStringToUI(timer.getElapsedTime("HH : mm : ss"), MSG_UPDATE_TIMER);
				//send distance
				sendMessageToUI(distance.floatValue(), MSG_SET_DISTANCE);
				break;
			default:
				break;

			}
		}				
	};
	
	public void StopJourney()
	{			
		mHandler.sendEmptyMessage(MSG_STOP_TIMER);		
		// Stops new fixes; distance and mLocationList stay frozen for LogJourney.
		locationclient.removeLocationUpdates(this);
	}
	
	public void LogJourney()
	{
		// A nonzero distance implies at least two accepted fixes, because distance only grows when
		// currentLocation is already set. This guarantees that get(0) and the last element below
		// exist.
		if ((distance != 0) && (journeyFouls < MAX_FOULS))
		{
			//encode GPS location, accuracy and timestamp info as JSON upload queue
			JSONArray gpsQueue = new JSONArray();
			for(Location l : mLocationList) {
				JSONObject coords = new JSONObject();
				JSONObject point = new JSONObject();

				try {
					point.put("timestamp", l.getTime());
					coords.put("latitude", l.getLatitude());
					coords.put("longitude", l.getLongitude());
					coords.put("accuracy", l.getAccuracy());
					point.put("coords", coords);
					gpsQueue.put(point);
				} catch (Exception e) {
					// Each point is added to the queue only if all of its fields encode, so a
					// failed fix is skipped rather than half-written.
					Log.e("stravel","Exception encoding JSON data",e);
				}
			}
        	            	
        	//submit journey data

        	User user = User.LoadDetails(getApplicationContext());
            Long timestamp = System.currentTimeMillis();
            String userId = user.getId().toString();
            String timestampStr = timestamp.toString();
            // Converts miles to metres, for example 3.1 miles gives 3.1 / 0.62 = 5 km, sent as
            // "5000.0".
            String distanceStr = Double.toString(1000.0 * distance / 0.62);
                	              
			String hashString = userId + timestampStr + distanceStr;
			String key = null;
			
			ArrayList<String> input = new ArrayList<String>();
			input.add(userId);
			input.add(timestampStr);
			input.add(distanceStr);
	
			try
			{
				key = B2Functions.getSalt(input);
				// Line breaks are removed from the salt before it is used as the key for the hash.
				key = key.replaceAll("(\\r|\\n)", "");
			} catch(Exception e)
			{
				Log.e("stravel", "Error generating salt");
			}
			
			String fullHash = null;
			try
			{
				// The same userId, timestamp and distance strings are both salted and hashed, and
				// the timestamp is also sent as "Ts".
				fullHash = B2Functions.sha1(hashString, key);
			} catch (Exception e) {
				Log.e("stravel", "Error generating hash");
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);

            nameValuePairs.add(new BasicNameValuePair("Id", user.getId().toString()));
            nameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
            nameValuePairs.add(new BasicNameValuePair("Hash", fullHash));
            nameValuePairs.add(new BasicNameValuePair("Source","Android"));
            nameValuePairs.add(new BasicNameValuePair("Method",JourneyType));
            
            String response = null;
        	Resources res = getResources();
        	
        	JSONObject startPoint = new JSONObject();
        	JSONObject endPoint = new JSONObject();
			try {
				// Any exception here, including from JSON encoding, skips the post and leaves
				// response null.
				startPoint.put("latitude", mLocationList.get(0).getLatitude());
				startPoint.put("longitude", mLocationList.get(0).getLongitude());
				endPoint.put("latitude", mLocationList.get(mLocationList.size()-1).getLatitude());
				endPoint.put("longitude", mLocationList.get(mLocationList.size()-1).getLongitude());
				
	            nameValuePairs.add(new BasicNameValuePair("Distance", distanceStr));
	            nameValuePairs.add(new BasicNameValuePair("StartPoint", startPoint.toString()));
	            nameValuePairs.add(new BasicNameValuePair("EndPoint", endPoint.toString()));
	            nameValuePairs.add(new BasicNameValuePair("Type", type));
	            	            				
				response = B2HTTPRequest.HttpPostRequest(res.getString(R.string.zappAPI) + "/submitjourney", nameValuePairs);
							
			}catch (IOException e){
				Log.w("stravel","Unable to contact API",e);
			} catch (Exception e){
				Log.e("stravel", "Error posting", e);			
			}


			// On success, the journey details go to the UI. GPS points are posted separately, and
			// only for User.Zapp accounts when an Id was parsed.
			if (B2HTTPRequest.wasSuccessful(response))
			{
				JSONObject journey_details = B2HTTPRequest.getObject(response, "Journey");								
				sendStringToUI(journey_details.toString(), MSG_JOURNEY_INFO);
				
				Integer journeyId = null;
				
				try
				{
					journeyId = journey_details.getInt("Id");
				} catch (JSONException e) {
					e.printStackTrace();
				}  

				//send gps data including journey id								
				if (user.getServer() == User.Zapp && journeyId != null)
				{
					try
					{				
						// This hash covers the journey id, the timestamp and the serialized GPS
						// queue.
						fullHash = B2Functions.sha1(journeyId.toString() + timestamp.toString() + gpsQueue.toString(), "GPS_HASH_KEY_PLACEHOLDER");			
					} catch (Exception e) {
						Log.e("stravel", "Error generating hash");
					}
					
					List<NameValuePair> gpsNameValuePairs = new ArrayList<NameValuePair>(2);
		
		            gpsNameValuePairs.add(new BasicNameValuePair("JourneyId", journeyId.toString()));
		            gpsNameValuePairs.add(new BasicNameValuePair("GpsQueue", gpsQueue.toString()));
		            gpsNameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
		            gpsNameValuePairs.add(new BasicNameValuePair("Hash", fullHash));
		            try {
						B2HTTPRequest.HttpPostRequest(res.getString(R.string.zappAPI) + "/submitgpsdata", gpsNameValuePairs);
					}catch (IOException e){
						Log.w("stravel","Unable to contact API",e);	
					}catch (Exception e){
						Log.e("stravel", "Error posting", e);
					}
				}            
            }
            	else{
            		// A message from the server is shown as a toast. With no message, the failure
            		// is treated as being offline and the journey is saved for a later upload.
            		String message = B2HTTPRequest.getMessage(response);
            		
            		if (message != null)
            		{
            			B2Functions.MakeLongToast(this, message);
            		}
            		else
            		{
            			String text = "It appears you aren't connected to a network right now, so we couldn't upload your journey data.\n\nDon't worry! We'll store your trip on the app and try again when you next connect to signal / WiFi.\n\nYou can continue to log journeys as normal in the mean time.";
            			sendStringToUI(text, MSG_SHOW_ALERT);
            			            		            			            			            		
            				FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(this);
            				failedJourneyDS.open();
            			
            				ContentValues values = new ContentValues();
            			
            				values.put("Distance", distanceStr);
            				values.put("Type", type);
            				values.put("StartPoint", startPoint.toString());
            				values.put("EndPoint", endPoint.toString());
            				values.put("Method", JourneyType);
        					// The stored row keeps the same fields as the upload, except Id, Ts
        					// and Hash.
        					long failedJourneyId = failedJourneyDS.createJourney(values);
					
        					failedJourneyDS.close();
        					
        					// The GPS file is written only when the row was created, named after
        					// its row id.
        					if (failedJourneyId > 0)
        					{
        						sendStringToUI("", MSG_FAILED);
        						
        						try
        						{
        							// For example, row id 7 gives "gps-7.data" in app-private
        							// storage. MODE_APPEND adds to any existing file with that
        							// name.
        							String gpsFile = String.format(Locale.UK,"gps-%d.data", failedJourneyId);
        							FileOutputStream fos = openFileOutput(gpsFile, MODE_APPEND);
        							try {
        								fos.write(gpsQueue.toString().getBytes());
        							} finally {
        								fos.close();
        							}
        						} catch (Exception e) {
        							Log.e("stravel", "Exception saving gps data to file", e);
        						}
            				
        					}
            		}
        		
               }           
		} else if (journeyFouls >= MAX_FOULS) {
			// Reached when three or more averaging windows exceeded 40 mph. The journey is
			// discarded rather than uploaded.
			B2Functions.MakeToast(this, "It appears your average speed was over 40mph, which means you're either Chris Boardman or not travelling on two-wheels.\n\nIf you are indeed Chris Boardman then do let us know, otherwise we've unfortunately had to void this journey.");
		}	else{
			B2Functions.MakeToast(this,"No distance measured, journey not logged");
		}

		// Sent before the list is cleared, because afterwards no client can be reached.
		sendStringToUI("", MSG_UNBIND);
		
		//clean up
		for (int i=mClients.size()-1; i>=0; i--) {
				mClients.remove(i);			
		}
		
		// Drops any pending MSG_UPDATE_TIMER, so the update loop cannot resume after the service
		// stops.
		mHandler.removeCallbacksAndMessages(null);
		stopForeground(true);
		stopSelf();
	}

	@Override
	public void onDestroy()
	{
		// Disconnecting here makes sure the location client is released however the service ends.
		locationclient.disconnect();
		isRunning = false;
		super.onDestroy();
	}
	
	
    protected double calculateDistance(Location start, Location finish)
    {
    	// Haversine formula, for example 1 degree of latitude gives c ≈ 0.01745, about 111.2 km,
    	// returned as about 68.9 miles.
    	double R = 6371; // Radius of the earth in km
		double radMod = (Math.PI / 180);
        double dLat = (finish.getLatitude()-start.getLatitude()) * radMod;
        double dLon = (finish.getLongitude()-start.getLongitude()) * radMod; 
        double a = 
                Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(start.getLatitude() * radMod) * Math.cos(finish.getLatitude() * radMod) * 
                Math.sin(dLon/2) * Math.sin(dLon/2); 
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
        double d = R * c; 
        
        // Converts kilometres to miles, matching the units of distance and of the speed
        // thresholds.
        return 0.62 * d;
    }	
	
	@Override
	public void onLocationChanged(Location location)
	{
		//only do something if accuracy is sufficient
		accuracy = location.getAccuracy();
    	
    	// getAccuracy is in metres. It is stored above before this check, so clients see the
    	// accuracy even for rejected fixes.
    	if (accuracy <= 50.0)
    	{            		
    		// The first good fix only sets the reference point and the time. Nothing is added to
    		// the distance.
    		if (currentLocation != null) //don't do anything for first fix
    		{
    			double currentTimer = timer.getElapsedTimeSecs();
    			double thisTimeBetween = currentTimer - lastUpdatedTime;
    			double hoursBetween = thisTimeBetween / 3600;
    			    	                	                	                	               
    			double distanceTravelled = calculateDistance(currentLocation, location);
    			// A zero time gap is skipped to avoid dividing by zero. Speeds above 61 mph are
    			// still recorded here and count toward the average.
    			if (thisTimeBetween > 0) intervalSpeeds.add(distanceTravelled / hoursBetween);
    			    			   			    		                		
    			// For example, 0.05 miles in 5 s gives 0.05 / (5 / 3600) = 36 mph, which is added.
    			// A gap that implies 61 mph or more is left out of the distance.
    			if ((thisTimeBetween > 0) && ((distanceTravelled / hoursBetween) < 61))
    			{
    				distance = distance + calculateDistance(currentLocation, location);            			
    			}

    			//speed of over 40mph is ridiculous -- add a foul each time this occurs based on average.  
    			if ((currentTimer - previousAverageTime) > averageInterval) 
    			{
    				double intervalAverage = 0;
    				
    				for (Double tempSpeed : intervalSpeeds) {
    					intervalAverage += tempSpeed;
    				}

    				// For example, the speeds 30 and 50 average exactly 40 and give no foul. An
    				// empty list gives 0/0 = NaN, which also fails the comparison.
    				if ((intervalAverage / intervalSpeeds.size()) > 40)
    				{
    					journeyFouls++;
    					B2Functions.MakeToast(this, "You're averaging over 40mph, are you sure you're only cycling?");    				                				    			    				
    				}
    				
    				// Starts a new window. Each foul counts one window, so MAX_FOULS is reached
    				// after three windows above 40 mph.
    				intervalSpeeds.clear(); 
    				previousAverageTime = currentTimer;
    			}
             			
    		} 

    		currentLocation = location;
    		mLocationList.add(currentLocation);  
    		// Set only for accepted fixes, so a rejected fix's time does not shorten the next
    		// interval.
    		lastUpdatedTime = (double) timer.getElapsedTimeSecs();                
        	updateNotification();
    	}
	}	

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		locationrequest = LocationRequest.create();
		// Asks for a high-accuracy fix roughly every 5000 ms, which sets the usual time gap
		// between onLocationChanged calls.
		locationrequest.setInterval(5000);
		locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationclient.requestLocationUpdates(locationrequest, this);
		
	}

	@Override
	public void onDisconnected() {
		
	}
}
