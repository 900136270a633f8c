/*
 * Fetches the user's summary statistics from the API's userinfo endpoint, copies them into the
 * locally stored user details and hands the updated user to the profile fragment. attach supplies
 * the activity and fragment and must be called before execute. The request is signed like the
 * activity update: a keyed SHA-1 of the user id and timestamp goes alongside them as Id, Ts and
 * Hash.
 */
package com.obleren.stravel.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.ProfileFragment;
import com.obleren.stravel.R;
import com.obleren.stravel.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoAsync extends AsyncTask<String, Integer, Boolean>{
	
	Activity mActivity;
	ProfileFragment profileFragment;
	User user;
	
	public void attach(ProfileFragment profileFragment){
		
		this.mActivity = profileFragment.getActivity();
		this.profileFragment = profileFragment;
	}
	
	@Override
	protected void onPreExecute() {}

	@Override
	protected Boolean doInBackground(String... params) {
	
		user = User.LoadDetails(mActivity);
				
		Long timestamp = System.currentTimeMillis();
		String hash;
		try {
			hash = B2Functions.sha1(user.getId().toString()+timestamp.toString(), 
					"HASH_SECRET_PLACEHOLDER");
		} catch (Exception e) {
			Log.e("stravel", "Error generating hash");
			return false;
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("Id", user.getId().toString()));
		nameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
		nameValuePairs.add(new BasicNameValuePair("Hash", hash));
		
		
    	String response;
    
    	//API call - user info
		try {
			response = B2HTTPRequest.HttpPostRequest(
				mActivity.getResources().getString(R.string.zappAPI)+"/userinfo", 
				nameValuePairs);
		} catch (Exception e) {
			Log.e("stravel", "Error getting user info");
			return false;
		}
		
		try {
			JSONObject userInfo = new JSONObject(response);
		
			// Every key must be present with a usable type. One missing or malformed field throws,
			// and the task returns false before SaveInformation runs, so the stored details are
			// not written with only some fields changed.
			user.setJourneys(userInfo.getInt("journeyCount"));
			user.setMiles(userInfo.getInt("totalDistance"));
			// co2Saved and poundsSaved are read as doubles and narrowed to float, while the counts
			// and distances are read as ints.
			user.setCarbon((float) userInfo.getDouble("co2Saved"));
			user.setCalories(userInfo.getInt("calories"));
			user.setSavings((float) userInfo.getDouble("poundsSaved"));
			user.setAvatar(userInfo.getString("avatar"));
			user.setBikeMiles(userInfo.getInt("bikeMiles"));
			user.setHubString(userInfo.getString("hubString"));
		} catch (JSONException e) {
			Log.e("stravel", "Error converting user info");
			return false;
		}

		user.SaveInformation(mActivity);

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (result){
			
			// Receives the same User instance that was just saved, on the UI thread.
			profileFragment.updateInfo(user);
		}
	}
	
	
}
