/*
 * Profile tab that fills its text views from the stored User in onResume, loads the avatar from
 * the app-private file avatar.png and starts UpdateInfoAsync attached to this fragment. updateInfo
 * writes a given User's stats into the view when one exists. When the pager makes the tab visible,
 * UpdateProfileInfo starts UpdateInfoAsync again and gives ImageAsync the avatar view, the file
 * name and the user's avatar URL. onStart sends an appview analytics hit. Logout clears local user
 * data in the same steps as the activity's logout.
 */
package com.obleren.stravel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obleren.library.B2Functions;
import com.obleren.stravel.async.ImageAsync;
import com.obleren.stravel.async.UpdateInfoAsync;
import com.obleren.stravel.database.BadgeDataSource;
import com.obleren.stravel.database.GoalDataSource;
import com.obleren.stravel.database.JourneyDataSource;
import com.obleren.stravel.models.ImageInfo;
import com.obleren.stravel.models.User;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileFragment extends SherlockFragment {

	/**
	 * Set in onResume from the stored details. It is null when no user is stored, which
	 * UpdateProfileInfo checks before reading the avatar URL.
	 */
	User user;

    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGaInstance = GoogleAnalytics.getInstance(getActivity());
        mGaTracker = mGaInstance.getTracker("UA-00000000-0");
   }

    @Override
    public void onStart() {
        super.onStart();
        // "&t" is the hit type and "&cd" the screen name of the analytics hit. The hit is sent on
        // every start, so each return to the screen counts again.
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put("&t", "appview");
        hitParameters.put("&cd", "Profile Screen");
        mGaTracker.send(hitParameters);
    }
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile, container, false);        	        
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// With no stored user, the screen keeps its layout defaults and no update runs. getView()
		// is non-null here because onCreateView always returns the inflated layout.
		user = User.LoadDetails(getActivity().getApplicationContext());
		if(user != null) {
			UpdateInfoAsync update = new UpdateInfoAsync();
			update.attach(this);
			update.execute();

			TextView username = (TextView)this.getView().findViewById(R.id.name);
			username.setText(user.getFirstName());
			TextView bikemiles = (TextView)this.getView().findViewById(R.id.bikemiles);
			bikemiles.setText("You have " + user.getBikeMiles() + " BikeMiles");
			TextView miles = (TextView)this.getView().findViewById(R.id.miles);
			miles.setText(user.getMiles() + " miles cycled");
			TextView journeys = (TextView)this.getView().findViewById(R.id.journeys);
			journeys.setText(user.getJourneys() + " journeys logged");
			TextView carbon = (TextView)this.getView().findViewById(R.id.carbon);
			// Example: a carbon value of 1.5 shows as "1.50kg CO2 saved", with Html.fromHtml
			// rendering the 2 as a small subscript.
			carbon.setText(Html.fromHtml(String.format("%.2f", user.getCarbon())+ "kg CO<sub><small>2</small></sub> saved"));
			TextView calories = (TextView)this.getView().findViewById(R.id.calories);
			calories.setText(user.getCalories() + " calories burned");
			TextView savings = (TextView)this.getView().findViewById(R.id.savings);
			savings.setText("£" + String.format("%.2f", user.getSavings()) + " saved");


			Button logout = (Button)this.getView().findViewById(R.id.logout);
			logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logout();
				}
			});

			ImageView avatar = (ImageView)this.getView().findViewById(R.id.avatar);
			Drawable d;
			// openFileInput throws FileNotFoundException, an IOException, when no avatar has been
			// saved yet. The catch logs this and leaves the layout's image in place.
			try {
				InputStream in = getActivity().openFileInput("avatar.png");
				d = Drawable.createFromStream(in, "imagename");
				in.close();
				avatar.setImageDrawable(d);
			} catch (IOException fe) {
				Log.w("stravel", "Unable to load avatar");
			}
		}
	}
	
	/**
	 * Called from setUserVisibleHint only once the fragment is visible, so getView() is available
	 * there. If user is still null, the ImageInfo carries no URL.
	 */
	public void UpdateProfileInfo() {
		UpdateInfoAsync update = new UpdateInfoAsync();
		update.attach(this);
		update.execute();

		ImageView avatar = (ImageView)getView().findViewById(R.id.avatar);
		List<ImageInfo> icons = new ArrayList<ImageInfo>();

		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageView(avatar);
		imageInfo.setFilename("avatar.png");
		if(user != null) {
			imageInfo.setImageURL(user.getAvatar());
		}
		icons.add(imageInfo);
		
		ImageAsync avatarAsync = new ImageAsync(getActivity());
		avatarAsync.execute(icons);			
	}
	
	/**
	 * The null check covers calls made before the view exists or after it is destroyed. Unlike
	 * onResume, this leaves the BikeMiles line and the logout button as they are.
	 */
	public void updateInfo(User user) {
		View view = this.getView();
		if(view != null) {
			TextView username = (TextView)view.findViewById(R.id.name);
			username.setText(user.getFirstName());
			TextView miles = (TextView)view.findViewById(R.id.miles);
			miles.setText(user.getMiles() + " miles cycled");
			TextView journeys = (TextView)view.findViewById(R.id.journeys);
			journeys.setText(user.getJourneys() + " journeys logged");
			TextView carbon = (TextView)view.findViewById(R.id.carbon);
			carbon.setText(Html.fromHtml(String.format("%.2f", user.getCarbon())+ "kg CO<sub><small>2</small></sub> saved"));
			TextView calories = (TextView)view.findViewById(R.id.calories);
			calories.setText(user.getCalories() + " calories burned");
			TextView savings = (TextView)view.findViewById(R.id.savings);
			savings.setText("£" + String.format("%.2f", user.getSavings()) + " saved");
		}
	}
	/**
	 * Runs the same steps as the activity's Logout through the host activity. It refuses with a
	 * toast while TrackerService runs. Otherwise it resets the avatar, clears UserData, deletes
	 * avatar.png, empties badges, journeys and goals, and shows the login dialog.
	 */
	protected void Logout() {
		if(isServiceRunning() == false) {
			ImageView avatar = (ImageView)getView().findViewById(R.id.avatar);
			avatar.setImageResource(R.drawable.avatar_default);
			
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
			sharedPreferences.edit().clear().commit();

			//Delete the file too so it doesn't stick around
			File path = getActivity().getFilesDir();
			File imageFile = new File(path, "avatar.png");
			imageFile.delete();
			
			BadgeDataSource badgeDS = new BadgeDataSource(getActivity());
			badgeDS.open();
			badgeDS.emptyBadges();
			badgeDS.close();

			JourneyDataSource journeyDS = new JourneyDataSource(getActivity());
			journeyDS.open();
			journeyDS.emptyJourneys();
			journeyDS.close();

			GoalDataSource goalDS = new GoalDataSource(getActivity());
			goalDS.open();
			goalDS.emptyGoals();
			goalDS.close();

			ShowLoginDialog();
		} else {
			B2Functions.MakeToast(getActivity(), "Please finish your current journey before logging out");
		}
	}
	
	/**
	 * Looks for TrackerService by its fully qualified class name among all running services.
	 */
	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.obleren.stravel.TrackerService".equals(runningServiceInfo.service.getClassName())){
				return true;
			}
		}
		return false;
	}

    /**
     * Uses the activity's fragment manager and the shared "login" tag, so a dialog opened from
     * here replaces one opened by the activity, and the reverse.
     */
    public void ShowLoginDialog() {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = getActivity().getSupportFragmentManager();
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
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		//If we're currently active and we've been made a visible hint then reload the data
		if(this.isVisible() && isVisibleToUser) {
			UpdateProfileInfo();
		}
	}	
}
