/*
 * Posts one tweet on a background thread, using a Twitter instance built from the given factory
 * and access token, then passes success or failure to the fragment's notification update on the UI
 * thread.
 */
package com.obleren.stravel.async;

import android.os.AsyncTask;
import android.util.Log;

import com.obleren.stravel.JourneyDetailsDialogFragment;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUpdateStatusAsync extends AsyncTask<String, String, Boolean> {

	TwitterFactory twitterFactory;
	AccessToken accessToken;
	String tweet;
	private JourneyDetailsDialogFragment mFragment;
	
	public TwitterUpdateStatusAsync(JourneyDetailsDialogFragment mFragment, TwitterFactory twitterFactory, AccessToken accessToken,
			String tweet) {
		super();
		this.mFragment = mFragment;
		this.twitterFactory = twitterFactory;
		this.accessToken = accessToken;
		this.tweet = tweet;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			Twitter twitter = twitterFactory.getInstance(accessToken);
			//Update status
			twitter.updateStatus(tweet);
		} catch (TwitterException e) {
			// Only TwitterException is caught and reported as false; the tweet text comes from the
			// constructor, and the arguments passed to execute are unused.
			e.printStackTrace();
			Log.e("stravel", "Unable to send tweet");
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		mFragment.UpdateTwitterNotification(result);
	}
}
