/*
 * Runs the journey-tracking screen: a stopwatch button starts or stops a background
 * TrackerService, and the fragment talks to that service only through Messenger messages. Starting
 * checks Play Services, location providers and a logged-in user, locks the travel-mode radio
 * buttons, starts and binds the service, then registers with the chosen journey type once
 * connected. Service replies go through IncomingHandler to update distance, time, signal bars and
 * dialogs. Stopping sends MSG_STOP_JOURNEY, and the user's category choice follows later as
 * MSG_LOG_JOURNEY. The tracking flag, mIsBound and mService together decide which messages may be
 * sent.
 */
package com.obleren.stravel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obleren.library.B2Functions;
import com.obleren.stravel.models.User;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

public class TrackerFragment extends SherlockFragment {

	/**
	 * Stays null until onServiceConnected runs and is nulled again on disconnect, so every send
	 * checks it first.
	 */
	Messenger mService = null;
	/**
	 * Set as soon as bindService is requested, before the connection exists, so it can be true
	 * while mService is still null.
	 */
	boolean mIsBound;
	/**
	 * Passed as replyTo on every outgoing message so the service can send updates back to
	 * IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	Thread TrackerThread;
	/**
	 * Read in onServiceConnected, so StartTracking must set it before calling doBindService.
	 */
	String JourneyType;
	

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			try {
				// Register with the service, passing the selected journey type
				Message msg = Message.obtain(null, TrackerService.MSG_REGISTER_CLIENT);
		        Bundle b = new Bundle();
		        // The service receives the mode under the key "JourneyType" as one of "cycling",
		        // "running" or "walking".
		        b.putString("JourneyType", JourneyType);
		        msg.setData(b);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			    Log.e("stravel", "Error connecting to Service", e);
			}
	    }
	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};

	ImageView ib_stopwatch;
	private boolean tracking;
	TextView tv_distance;
	TextView tv_mileage;
	ImageView signal_strength;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
         
        // The views are looked up in onResume rather than here, so the references are refreshed on
        // every resume.
        View v = inflater.inflate(R.layout.tracker, container, false);

        return v;
    }

	/**
	 * Shows text pushed by the service (MSG_SHOW_ALERT) in a single-button dialog titled "Sorry".
	 */
	public void ShowAlert(String alertText)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(alertText).setTitle("Sorry");
		
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {

        	   dialog.dismiss();
           }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Created in onCreate, which runs before onStart, so mGaTracker is set when the screen
    	// view is sent.
    	mGaInstance = GoogleAnalytics.getInstance( getActivity() );
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");
    }
    @Override
    public void onStart() {
        super.onStart();

        // Send a screen view.
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        // A screen-view hit is sent on every start of the fragment, not only on the first
        // creation.
        hitParameters.put("&t", "appview");

        hitParameters.put("&cd", "Tracker Screen");
        mGaTracker.send(hitParameters);
    }
    
	@Override
	public void onResume() {
		super.onResume();

		tv_mileage = (TextView) getView().findViewById(R.id.tv_mileage);
		tv_distance = (TextView) getView().findViewById(R.id.tv_distance);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Eurostib.TTF");
		tv_mileage.setTypeface(font);
		tv_distance.setTypeface(font);


		// Reset to false on every resume; CheckIfServiceIsRunning at the end sets it back to true
		// if the service is still alive, so this order matters.
		tracking = false;
		ib_stopwatch = (ImageView) getView().findViewById(R.id.stopWatch);
		
		signal_strength = (ImageView) getView().findViewById(R.id.signal_strength);

		final Activity self = this.getActivity();

		
		ib_stopwatch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN toggles tracking, and returning true consumes the whole
				// gesture, so a tap fires once rather than also on release.
				switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
				case MotionEvent.ACTION_DOWN:
				    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(self);

				    if ( result == ConnectionResult.SUCCESS ) {
				    	if(!tracking)
						StartTracking();
				    	else
				    		StopTracking();
				    }
				    else
				    {
						// The error dialog uses request code 0, and tracking does not start until
						// the user taps again.
						Dialog gError = GooglePlayServicesUtil.getErrorDialog(result, self, 0);
				    	gError.show();
				    }
					
					break;

				}
				return true;
			}

		});
		
		CheckIfServiceIsRunning();
	}

	protected void StartTracking() {
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
	    // Either the GPS or the network provider is enough; only when both are off is the settings
	    // prompt shown and nothing started.
	    if (    !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
	            !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
	    	buildAlertMessageNoGps();
	    }
		else
		{
		if(!tracking)
		{
			// A null result means no saved user, and then no service is started.
			final User user = User.LoadDetails(getActivity().getApplicationContext());
			
			if(user != null)
			{		
				//Start button to Stop
				ib_stopwatch.setImageResource(R.drawable.stop);
				tracking = true;
				
				// Get modal
				RadioGroup modal =  (RadioGroup) getView().findViewById(R.id.modalGroup);
				// Disable radio group
				int count = modal.getChildCount();
				// Disables each mode button so the journey type sent at registration cannot change
				// mid-journey.
				for (int i = 0; i<count; i++)
				{
					modal.getChildAt(i).setEnabled(false);
				}
				
				switch(modal.getCheckedRadioButtonId())
				{
				case R.id.rb_Cycling:
					JourneyType = "cycling";
					break;
				case R.id.rb_Running:
					JourneyType = "running";
					break;
				case R.id.rb_Walking:
					JourneyType = "walking";
					break;
				// getCheckedRadioButtonId returns -1 when nothing is checked, which falls here and
				// records the journey as cycling.
				default:
					JourneyType = "cycling";
					break;
				}										
				
				B2Functions.MakeToast(getActivity(), "Starting journey");

		        // startService makes the service a started service, so it keeps running after the
		        // fragment unbinds, while bindService below gives the messaging channel.
		        TrackerThread= new Thread("TrackerThread") {
		        	public void run() {
		        		getActivity().getApplicationContext().startService(new Intent(getActivity(), TrackerService.class));
		        	}
		        };
		        TrackerThread.start();
		        
		        doBindService();
		        
			}
			else				
				B2Functions.MakeToast(getActivity(), "Please log in to begin a journey");
		}
		else
			B2Functions.MakeToast(getActivity(), "Already logging a journey");
		}
		
	}


	protected void StopTracking() {
		if(tracking)
		{
			B2Functions.MakeToast(getActivity(), "Stopping journey");
			ib_stopwatch.setImageResource(R.drawable.start);
			
			//Re-enable radio group
			RadioGroup modal =  (RadioGroup) getView().findViewById(R.id.modalGroup);
			int count = modal.getChildCount();
			for (int i = 0; i<count; i++)
			{
				modal.getChildAt(i).setEnabled(true);
			}		
			final String options[] = {"commute", "training", "leisure"};
			String selectOptions[] = {"Commute", "Training", "Leisure"};
			
			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,selectOptions);
			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle("Please select the type of journey" );
			ad.setSingleChoiceItems( listAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int position) {
					dialog.dismiss();
					String option = options[position];
					logJourney(option);
				}
			});
			ad.show();
			
			// The end-journey message goes out at once, before the user picks a category. The
			// choice arrives later as MSG_LOG_JOURNEY, and dismissing without a choice sends none.
			endJourney();
			
			tracking=false;
		}
	}

	void doBindService() {
		// The application context is used here and in doUnbindService, so the binding outlives the
		// activity and unbinding finds the same connection.
		getActivity().getApplicationContext().bindService(new Intent(getActivity(), TrackerService.class), mConnection, 
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
		}
		
		private void CheckIfServiceIsRunning() {
		    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		    // Matches on the service's fully qualified class name; a match means a journey is
		    // already in progress, so the fragment rebinds and shows the stop icon.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if ("com.obleren.stravel.TrackerService".equals(service.service.getClassName())) {
					doBindService();
					tracking = true;
					
					ib_stopwatch.setImageResource(R.drawable.stop);
		        }
		    }
		   
		}

	/**
	 * Sends a bare message type with no payload; if the service is not yet connected the message
	 * is dropped without notice, and RemoteException is ignored.
	 */
	void sendEmptyMessage(int type) {              
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, type);
		        msg.replyTo = mMessenger;
		        mService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}
	
	void doUnbindService() {
		// The mIsBound guard makes repeated calls, such as MSG_UNBIND followed by onDestroy, safe
		// no-ops after the first.
		if (mIsBound ) {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService != null) {
	            try {
	                // MSG_UNREGISTER_CLIENT unregisters this messenger before unbinding, so the service stops
	                // replying to it.
	                Message msg = Message.obtain(null, TrackerService.MSG_UNREGISTER_CLIENT);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        
			try {
			    getActivity().getApplicationContext().unbindService(mConnection);
			} catch (Exception e) {
			    Log.e("stravel", "Error unbinding to Service", e);
			}
	        // Detach our existing connection.
	        mIsBound = false;
	    }
	}
	
	
	void endJourney() {
		// Requires both a requested binding and a live connection; otherwise the stop request is
		// not sent.
		if (mIsBound && mService != null)
		{
			try {
				Message msg = Message.obtain(null, TrackerService.MSG_STOP_JOURNEY);
		        msg.replyTo = mMessenger;
		        mService.send(msg);
			} catch (RemoteException e) {
			}
		}
			
	}
	
	void logJourney(String option)
	{
		if (mIsBound && mService != null)
		{
			try {
				Bundle b = new Bundle();
				// The service receives the lowercase category under the key "string", e.g. picking
				// "Training" (position 1) sends "training".
				b.putString("string", option);
				Message msg = Message.obtain(null, TrackerService.MSG_LOG_JOURNEY);
				msg.setData(b);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
			
	}
	
    public void updateDistance(float distance) {
    	
    	// Pads a single whole-number digit to two, e.g. 3.14159 becomes "3.14" of length 4 and
    	// then "03.14", while 12.5 becomes "12.50" and is left as is.
    	String dist = String.format("%.2f", distance);
    	if(dist.length() == 4)
    		dist = "0" + dist;
		tv_distance.setText(dist);
    }
    
    public void updateTime(String timer) {
		tv_mileage.setText(timer);
    }
    
    public void updateAccuracy(float accuracy) {
    	// -1 marks no fix; otherwise a smaller value gives more bars, e.g. 35 falls in 20 to 50
    	// and shows 3 bars. Other negatives count as under 20 and show 4 bars, and NaN matches no
    	// branch, leaving the icon unchanged.
    	if(accuracy == -1)
    	{
			signal_strength.setImageResource(R.drawable.signal_0_bars);
    	}
    	else if(accuracy>=100)
    	{
			signal_strength.setImageResource(R.drawable.signal_1_bar);
    	}
    	else if(accuracy<100 && accuracy>=50)
    	{
			signal_strength.setImageResource(R.drawable.signal_2_bars);
    	}
    	else if(accuracy<50 && accuracy>=20)
    	{
			signal_strength.setImageResource(R.drawable.signal_3_bars);
    	}
    	else if(accuracy<20)
    	{
			signal_strength.setImageResource(R.drawable.signal_4_bars);
    	}
    }
    
    void JourneyDialog(String json)
    {
		SherlockFragmentActivity activity =  this.getSherlockActivity();	
		// A null activity means the fragment is detached, and the journey info is then dropped
		// without a dialog.
		if(activity != null)
		{
		    FragmentManager f = activity.getSupportFragmentManager();
		    
		    FragmentTransaction ft = f.beginTransaction();
		    // Any earlier "journey" dialog is removed in the same transaction, so only one details
		    // dialog is shown at a time.
		    Fragment prev = f.findFragmentByTag("journey");
		    if (prev != null) {
		        ft.remove(prev);
		    }
		    // Adding the transaction to the back stack lets Back dismiss the dialog by popping the
		    // transaction.
		    ft.addToBackStack(null);
		
		    // Create and show the dialog.
		    DialogFragment newFragment = new JourneyDetailsDialogFragment();
		    Bundle args = new Bundle();
		    args.putString("json", json);
		    newFragment.setArguments(args);
		    
		    newFragment.setCancelable(true);
		    newFragment.show(ft, "journey");
	    }
    }
    
    /**
     * Created during fragment construction, so it handles messages on that thread's looper, where
     * the view updates below run.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler { // Handler of incoming messages from the service.
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TrackerService.MSG_SET_DISTANCE:
                	// Distance and accuracy arrive under the key "float"; timer, journey JSON and
                	// alert text arrive under "string".
                	float distance = msg.getData().getFloat("float");
                	updateDistance(distance);
                	break;
                case TrackerService.MSG_UPDATE_TIMER:
                	String timer = msg.getData().getString("string");
                	updateTime(timer);
                	break;
                case TrackerService.MSG_UPDATE_ACCURACY:
                	float accuracy = msg.getData().getFloat("float");
                	updateAccuracy(accuracy);
                	break;
                case TrackerService.MSG_JOURNEY_INFO:
					String journey_info = msg.getData().getString("string");
					JourneyDialog(journey_info);
                	break;
                case TrackerService.MSG_SHOW_ALERT:
                	String alertText = msg.getData().getString("string");
                	ShowAlert(alertText);
                	break;
                case TrackerService.MSG_FAILED:
					((MainActivity) getActivity()).updateFailed(false);
                	break;
                case TrackerService.MSG_UNBIND:
                	// Lets the service end the binding itself, for example after a journey
                	// finishes.
                	doUnbindService();
                	break;
               default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user must choose; "Yes" only opens the location settings, and
        // tracking still needs another tap afterward.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                       startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    @Override
    public void onDestroy() {
    	// Unregisters and unbinds on destroy; the started service keeps running until it stops
    	// itself.
    	doUnbindService();
    	super.onDestroy();
    }
}
