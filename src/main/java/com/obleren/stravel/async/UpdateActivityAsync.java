/*
 * Refreshes the locally stored recent journeys, badges and goals from a remote API in the
 * background, then asks the attached fragment to redraw. attach must run before execute, because
 * doInBackground reads the activity for user details, resource strings and database contexts.
 * doInBackground builds one signed parameter list and passes it in turn to the three update
 * methods. Each of those posts the list, parses the reply as a JSON array and replaces the rows of
 * its table. The task's result only reports whether signing succeeded; the update methods' own
 * results are not checked, so onPostExecute refreshes the fragment even when a download failed.
 */
package com.obleren.stravel.async;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.ActivityFragment;
import com.obleren.stravel.R;
import com.obleren.stravel.database.BadgeDataSource;
import com.obleren.stravel.database.GoalDataSource;
import com.obleren.stravel.database.JourneyDataSource;
import com.obleren.stravel.models.Badge;
import com.obleren.stravel.models.Goal;
import com.obleren.stravel.models.Journey;
import com.obleren.stravel.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivityAsync extends AsyncTask<String, Integer, Boolean>{
	
	Activity mActivity;
	ActivityFragment mParent;
	User user;

	/**
	 * Must be called before execute; the activity is taken from the fragment at this moment, so
	 * the fragment should already be attached to one.
	 */
	public void attach(ActivityFragment parent) {
		mParent = parent;
		mActivity = parent.getActivity();
	}
	
	@Override
	protected void onPreExecute() {}

	@Override
	protected Boolean doInBackground(String... params) {
	
		user = User.LoadDetails(mActivity);
		
		Long timestamp = System.currentTimeMillis();
		String hash;
		try {
			// SHA-1 over the user id followed directly by the millisecond timestamp, keyed with a
			// fixed string; for id 42 and timestamp 1000 the hashed text is "421000". Any failure
			// here ends the task with false, so no request is sent.
			hash = B2Functions.sha1(user.getId().toString()+timestamp.toString(), 
					"HASH_SECRET_PLACEHOLDER");
		} catch (Exception e) {
			Log.e("stravel", "Error generating hash");
			return false;
		}
		
		// The one list is reused for all three requests, so they share a single timestamp and
		// hash.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("Id", user.getId().toString()));
		nameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
		nameValuePairs.add(new BasicNameValuePair("Hash", hash));
		
		// Each call finishes before the next starts; a false result from any of them is ignored
		// and the remaining updates still run.
		UpdateRecentJourneys(nameValuePairs); 
		UpdateBadges(nameValuePairs); 
		UpdateGoals(nameValuePairs); 
		
		return true;
	}

	private boolean UpdateGoals (List<NameValuePair> nameValuePairs)
	{
    	String response;
    
    	//API call - goals
		try {
			// The URL is the zappAPI string resource with "/goals" appended; a protocol or network
			// error, or a missing resource, returns false before the table is touched.
			response = B2HTTPRequest.HttpPostRequest(
				mActivity.getResources().getString(R.string.zappAPI)+"/goals", 
				nameValuePairs);
			Log.d("stravel goals", response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
			
		JSONArray goals;
		
		try {
			goals = new JSONArray(response);
		} catch (JSONException e) {
			Log.e("stravel", "Error creating JSON from response");
			e.printStackTrace();
			return false;
		}
    	
    	int i;
		int l = goals.length();
		GoalDataSource datasource = new GoalDataSource(mActivity);
		datasource.open();
		// Existing rows are deleted before any record is inserted, so the table follows the
		// response instead of adding to old rows; an empty array leaves the table empty.
		datasource.emptyGoals();
		JSONObject record;
		
		for (i = 0; i < l; i++) {
			
	    	try {
				record = goals.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("stravel", "Error getting goal from Goal array");
				// A record that is not a JSON object stops the loop, and rows inserted before it
				// stay in the table.
				return false;
			}
			
			// Goal's JSON constructor does the parsing; the ContentValues keys must match the
			// column names GoalDataSource uses to build its insert.
			Goal parsedGoal = new Goal(record);
			
			ContentValues values = new ContentValues();
			values.put("Id", parsedGoal.getId());
			values.put("Title", parsedGoal.getTitle());
			values.put("Description", parsedGoal.getDescription());
			values.put("Target", parsedGoal.getTarget());
			values.put("Progress", parsedGoal.getProgress());
			
			datasource.createGoal(values);
		}
		
		datasource.close();
		
		return true;
	}
	
	private boolean UpdateBadges (List<NameValuePair> nameValuePairs)
	{
    	String response;
    
    	//API call - badges
		try {
			response = B2HTTPRequest.HttpPostRequest(
				mActivity.getResources().getString(R.string.zappAPI)+"/badges", 
				nameValuePairs);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
			
		JSONArray badges;
		
		try {
			badges = new JSONArray(response);
		} catch (JSONException e) {
			Log.e("stravel", "Error creating JSON from response");
			e.printStackTrace();
			return false;
		}
    	
    	int i;
		int l = badges.length();
		BadgeDataSource datasource = new BadgeDataSource(mActivity);
		datasource.open();
		// Same replace-all step as for goals, applied to the Badge table before the new badges go
		// in.
		datasource.emptyBadges();
		JSONObject record;
		
		for (i = 0; i < l; i++) {
			
	    	try {
				record = badges.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("stravel", "Error getting badge from Badge array");
				return false;
			}
			
			Badge parsedBadge = new Badge(record);
			
			ContentValues values = new ContentValues();
			values.put("Id", parsedBadge.getId());
			values.put("Title", parsedBadge.getTitle());
			values.put("Description", parsedBadge.getDescription());
			values.put("ImageUrl", parsedBadge.getImageUrl());
			values.put("Progress", parsedBadge.getProgress());
			values.put("Earned", parsedBadge.getEarned());
			values.put("EarnedDate", parsedBadge.getEarnedDate());
			
			datasource.createBadge(values);
		}
		
		datasource.close();
		
		return true;
	}
	
	private boolean UpdateRecentJourneys (List<NameValuePair> nameValuePairs)
	{
    	String response;
    	
    	//API call - recent journeys
		try {
			response = B2HTTPRequest.HttpPostRequest(
				mActivity.getResources().getString(R.string.zappAPI)+"/recentjourneys", 
				nameValuePairs);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
			
		JSONArray recentJourneys;
		
		try {
			recentJourneys = new JSONArray(response);
		} catch (JSONException e) {
			Log.e("stravel", "Error creating JSON from response");
			e.printStackTrace();
			return false;
		}
    	
    	int i;
		int l = recentJourneys.length();
		JourneyDataSource datasource = new JourneyDataSource(mActivity);
		datasource.open();
		// Same replace-all step for the Journey table; the loop below inserts Id, Date, Distance
		// and BikeMiles for each record.
		datasource.emptyJourneys();
		JSONObject record;
		
		for (i = 0; i < l; i++) {
			
	    	try {
				record = recentJourneys.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("stravel", "Error getting journey from Journey array");
				return false;
			}
			
			Journey parsedJourney = new Journey(record);
			
			ContentValues values = new ContentValues();
			values.put("Id", parsedJourney.getId());
			values.put("Date", parsedJourney.getDate());
			values.put("Distance", parsedJourney.getDistance());
			values.put("BikeMiles", parsedJourney.getBikeMiles());
			
			datasource.createJourney(values);
		}
		
		datasource.close();
		
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (result){
			mParent.updateActivity();
		}
	}
	
	
}
