/*
 * Hosts a four-tab swipeable pager and a status banner (failedHolder) for journeys held in the
 * failed-journey table. attemptFailed stamps retryTime, turns the banner orange and passes the
 * stored journeys to AttemptFailedAsync. updateFailed re-reads the table. Once at least two
 * seconds have passed since retryTime, it shows red with Try Again, or green with Dismiss when the
 * count falls to zero after a red state. Retries start on create if the network is up, from the
 * banner, and on the ACTION_CONNECTED broadcast while resumed. The activity also shows login when
 * no user is stored, saves an OAuth verifier, and wipes local data on logout.
 */
package com.obleren.stravel;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obleren.library.B2Functions;
import com.obleren.stravel.async.AttemptFailedAsync;
import com.obleren.stravel.database.BadgeDataSource;
import com.obleren.stravel.database.FailedJourneyDataSource;
import com.obleren.stravel.database.GoalDataSource;
import com.obleren.stravel.database.JourneyDataSource;
import com.obleren.stravel.models.FailedJourney;
import com.obleren.stravel.models.TwitterConst;
import com.obleren.stravel.models.User;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity {
    /**
     * Broadcast action that triggers a retry of failed journeys; connectionReceiver listens for it
     * only between onResume and onPause.
     */
    static final String ACTION_CONNECTED = "com.halfords.halfordsbikemiles.CONNECTED";    
	
	//Handler object for thread controls...
	Handler mHandler = new Handler();

	//Time of the last retry of the failed journeys
	long retryTime;
	
	//The Timer Task which we delegate to a thread.
	Runnable TheDelegatedTimerTask = new Runnable() {
	   public void run() {
		   updateFailed(false);
	   }
	};

    private SwipableTabsAdapter mAdapter;
    private ViewPager mViewPager;
    public ViewPager getViewPager() {
    	return mViewPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Starts at zero so the green "Journeys Logged" state appears only after this activity
        // instance has shown a red failure state.
        previousFailed = 0;

        mViewPager = (ViewPager)findViewById(R.id.pager);

        mAdapter = new SwipableTabsAdapter(this, mViewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(mAdapter);

        addImageTab(R.string.tab_tracker, R.drawable.tracker_tab, TrackerFragment.class, null);
        addImageTab(R.string.tab_profile, R.drawable.profile_tab, ProfileFragment.class, null);
        addImageTab(R.string.tab_activity, R.drawable.activity_tab, ActivityFragment.class, null);
        addImageTab(R.string.tab_info, R.drawable.info_tab, InfoFragment.class, null);

        //Ask the user to log in if no details are stored
        User user = User.LoadDetails(getApplicationContext());
        if (user == null) {
        	ShowLoginDialog();
        }
        
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean networkConnection = false;
        // isConnectedOrConnecting also counts a network that is still coming up as available.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
        	networkConnection = true;
        }
        
        // This runs before any attempt, while retryTime is still 0. If journeys are queued, the
        // banner first goes red with Try Again. When the network is up, attemptFailed then
        // replaces that at once with the orange in-progress state.
        updateFailed(false);

        if (networkConnection) {
        	attemptFailed();
        }
        final RelativeLayout failedHolder = (RelativeLayout)findViewById(R.id.failedHolder);
        final Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
        final Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
        failedHolder.setClickable(true);
        // A tap anywhere on the banner acts as whichever button is showing: it retries in the red
        // state and hides the banner in the green state. Both buttons are hidden in the orange
        // state, so a tap then does nothing.
        failedHolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        if(failedTryAgain.getVisibility() == View.VISIBLE) {
		        	attemptFailed();
		        }
		        if(failedDismiss.getVisibility() == View.VISIBLE) {
		        	failedHolder.setVisibility(View.GONE);
		        }
				
			}
        });
        failedTryAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	attemptFailed();
			}
        });
        failedDismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        failedHolder.setVisibility(View.GONE);

			}
        });
    }

	public void onResume() {
	    super.onResume();
	    // Paired with the unregister call in onPause, so broadcast-driven retries only happen
	    // while the activity is in the foreground.
	    registerReceiver(connectionReceiver, new IntentFilter(ACTION_CONNECTED));        
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    unregisterReceiver(connectionReceiver);        
	}
	
	public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	attemptFailed();
	    }
	};

	@Override
	protected void onNewIntent (Intent intent) {
	    super.onNewIntent(intent);

	    Uri uri = intent.getData();
	    // Handles the OAuth callback URI. The oauth_verifier query parameter is stored under
	    // "verifier" in the TwitterConst preferences file. commit writes synchronously, so the
	    // value is saved before this returns. Any other intent is ignored.
	    if (uri != null && uri.toString().startsWith("app://pleasecycle")) {
	        SharedPreferences mPrefs = getSharedPreferences(TwitterConst.PREFERENCE_NAME, Context.MODE_PRIVATE);

	        String verifier = uri.getQueryParameter("oauth_verifier");
	        SharedPreferences.Editor e = mPrefs.edit();
	        e.putString("verifier", verifier);
	        e.commit();
	    }
	}
    /**
     * Removes any existing dialog tagged "login" in the same transaction so only one is shown. The
     * transaction joins the back stack so Back dismisses the dialog, and DialogFragment.show
     * commits it.
     */
    public void ShowLoginDialog() {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("login");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

		LoginDialogFragment newFragment = new LoginDialogFragment();
		newFragment.show(ft, "login");     
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {            
            case R.id.action_logout:
                Logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }	

	/**
	 * While TrackerService runs, this refuses and shows a toast. Otherwise it resets the avatar
	 * view, clears the UserData preferences and deletes avatar.png. It then empties the badge,
	 * journey and goal tables, opening and closing each source around its call, and shows the
	 * login dialog. The failed-journey table is left as it is.
	 */
	protected void Logout() {
		if(isServiceRunning() == false) {
			ImageView avatar = (ImageView)findViewById(R.id.avatar);
			avatar.setImageResource(R.drawable.avatar_default);
			
			SharedPreferences sharedPreferences = getSharedPreferences("UserData", Context.MODE_PRIVATE);
			sharedPreferences.edit().clear().commit();

			//Delete the file too so it doesn't stick around
			File path = this.getFilesDir();
			File imageFile = new File(path, "avatar.png");
			imageFile.delete();

			BadgeDataSource badgeDS = new BadgeDataSource(this);
			badgeDS.open();
			badgeDS.emptyBadges();
			badgeDS.close();

			JourneyDataSource journeyDS = new JourneyDataSource(this);
			journeyDS.open();
			journeyDS.emptyJourneys();
			journeyDS.close();

			GoalDataSource goalDS = new GoalDataSource(this);
			goalDS.open();
			goalDS.emptyGoals();
			goalDS.close();
			
			ShowLoginDialog();
		} else {
			B2Functions.MakeToast(this, "Please finish your current journey before logging out");
		}
	}
	/**
	 * Check the service is running to avoid tracking issues
	 * @return
	 */
	private boolean isServiceRunning() {
		// Matches on the fully qualified class name among the running services; Integer.MAX_VALUE
		// keeps the returned list uncapped.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.obleren.stravel.TrackerService".equals(runningServiceInfo.service.getClassName())){
				return true;
			}
		}
		return false;
	}
	/**
	 * This overload resolves a string resource id, while the CharSequence overload passes the
	 * title straight through.
	 */
	protected void addTab(int title, Class clss, Bundle args) {
        mAdapter.addTab(getString(title), clss, args);
	}
	protected void addImageTab(int title, int image, Class clss, Bundle args) {
        mAdapter.addImageTab(getString(title), image, clss, args);
	}
	protected void addTab(CharSequence title, Class clss, Bundle args) {
		mAdapter.addTab(title, clss, args);
	}
	
    /**
     * Stamps retryTime first, so the two-second window in updateFailed counts from this attempt.
     * With an empty table nothing changes. Otherwise the banner goes orange, the progress bar and
     * "trying" text appear and both buttons are hidden, so a tap on the banner starts no second
     * attempt. The list read here is then handed to AttemptFailedAsync.
     */
    protected void attemptFailed() {
		retryTime = System.currentTimeMillis();

		FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(this);
		failedJourneyDS.open();
        List<FailedJourney> journeys = failedJourneyDS.getJourneys();
        failedJourneyDS.close();

		int numFailed = journeys.size();
		if(numFailed > 0) {
			RelativeLayout failedHolder = (RelativeLayout)findViewById(R.id.failedHolder);
			failedHolder.setBackgroundResource(R.color.orange);
			failedHolder.setVisibility(View.VISIBLE);

			String failedMessage;
			if(numFailed == 1) {
				// Locale.UK fixes the digit formatting. A count of 1 gives "1 Unlogged Journey"
				// and a count of 3 gives "3 Unlogged Journeys".
				failedMessage = String.format(Locale.UK, "%d Unlogged Journey", numFailed);
			} else {
				failedMessage = String.format(Locale.UK, "%d Unlogged Journeys", numFailed);
			}
			TextView failedText = (TextView)findViewById(R.id.failedText);
			failedText.setText(failedMessage);

			ProgressBar failedTrying = (ProgressBar)findViewById(R.id.failedTrying);
			failedTrying.setVisibility(View.VISIBLE);

			TextView failedTryingText = (TextView)findViewById(R.id.failedTryingText);
			failedTryingText.setVisibility(View.VISIBLE);

			Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
			failedTryAgain.setVisibility(View.GONE);
			Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
			failedDismiss.setVisibility(View.GONE);

			AttemptFailedAsync failedAsync = new AttemptFailedAsync(this, journeys);
			failedAsync.execute();
		}
    }
    
    /**
     * Count recorded when the banner last went red; the green branch reports it as the number of
     * journeys logged.
     */
    protected int previousFailed;
    /**
     * Re-reads the table and redraws the banner for three cases: journeys remain; none remain
     * after an earlier red state; or neither. With stillTrying true it only refreshes the count
     * and keeps the in-progress look.
     */
    public void updateFailed(boolean stillTrying) {
		FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(this);
		failedJourneyDS.open();
        List<FailedJourney> journeys = failedJourneyDS.getJourneys();
        failedJourneyDS.close();

		RelativeLayout failedHolder = (RelativeLayout)findViewById(R.id.failedHolder);
		int numFailed = journeys.size();
		//Still have failures
		if(numFailed > 0) {
			failedHolder.setVisibility(View.VISIBLE);

			String failedMessage;
			if(numFailed == 1) {
				failedMessage = String.format(Locale.UK, "%d Unlogged Journey", numFailed);
			} else {
				failedMessage = String.format(Locale.UK, "%d Unlogged Journeys", numFailed);
			}
			TextView failedText = (TextView)findViewById(R.id.failedText);
			failedText.setText(failedMessage);

			TextView failedTryingText = (TextView)findViewById(R.id.failedTryingText);
			failedTryingText.setVisibility(View.VISIBLE);

			if(stillTrying == false) {
				long finishTime = System.currentTimeMillis();
		
				// Example: with retryTime 10,000, a call at 10,800 fails the check 10,800 >
				// 12,000, so a Timer re-runs this method about 2 s later. At 12,800 the check
				// passes and the banner turns red with Try Again. The orange state therefore stays
				// up for at least two seconds after an attempt starts.
				if(finishTime > retryTime + 2000) {
					previousFailed = numFailed;

					failedHolder.setBackgroundResource(R.color.red);
					ProgressBar failedTrying = (ProgressBar)findViewById(R.id.failedTrying);
					failedTrying.setVisibility(View.GONE);
					failedTryingText.setVisibility(View.GONE);

					Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
					failedDismiss.setVisibility(View.GONE);
					Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
					failedTryAgain.setVisibility(View.VISIBLE);
				} else {
					// The TimerTask runs on the Timer's own thread, so it only posts to mHandler
					// and then cancels the Timer, which ends that thread.
					final Timer timer = new Timer();
					final TimerTask task = new TimerTask()
					{
						@Override
						public void run()
						{
							mHandler.post(TheDelegatedTimerTask);
							timer.cancel();
						}
					};

					// Wait for 2 seconds, then call above work
					timer.schedule(task, 2000);

				}
			}
		//Failures cleared
		} else if(numFailed == 0 && previousFailed > 0){ 
			failedHolder.setBackgroundResource(R.color.green);
			failedHolder.setVisibility(View.VISIBLE);
			String message;
			if(previousFailed == 1) {
				message = String.format(Locale.UK, "%d Journey Logged!", previousFailed);					
				
			} else {
				message = String.format(Locale.UK, "%d Journeys Logged!", previousFailed);					
			}
			TextView failedText = (TextView)findViewById(R.id.failedText);
			failedText.setText(message);
			ProgressBar failedTrying = (ProgressBar)findViewById(R.id.failedTrying);
			failedTrying.setVisibility(View.GONE);
			Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
			failedTryAgain.setVisibility(View.GONE);
			TextView failedTryingText = (TextView)findViewById(R.id.failedTryingText);
			failedTryingText.setVisibility(View.GONE);
			Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
			failedDismiss.setVisibility(View.VISIBLE);

		} else {			
			// INVISIBLE keeps the banner's layout space, unlike the GONE that Dismiss uses.
			failedHolder.setVisibility(View.INVISIBLE);
		}
    }
}
