package com.obleren.stravel.async;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.obleren.stravel.JourneyDetailsDialogFragment;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Gets an OAuth request token with the app callback URL, then opens the authentication page in a
 * browser.
 */
public class TwitterRequestTokenAsync extends AsyncTask<String, String, RequestToken> {
	
	private Activity mActivity;
	private JourneyDetailsDialogFragment mFragment;
	private Twitter twitter = null;
	private RequestToken requestToken = null;

	public TwitterRequestTokenAsync(JourneyDetailsDialogFragment journeyDetailsDialogFragment, Twitter twitter) {
		mFragment = journeyDetailsDialogFragment;
		mActivity = mFragment.getActivity();
		this.twitter = twitter;
	}
	
	@Override
	protected RequestToken doInBackground(String... params) {
		try {
			//Get a request token
			requestToken = twitter.getOAuthRequestToken("app://pleasecycle");
		} catch (TwitterException e) {
			e.printStackTrace();
		}

		// Null if the request threw a TwitterException.
		return requestToken;
	}
	
	@Override
	protected void onPostExecute(RequestToken rt){
		// The fragment gets the token before the browser opens.
		mFragment.updateRequestToken(rt);
		if (rt == null) {
			// No token: the tweet fails, and a later press asks again.
			mFragment.setSeekingTwitterAuth(false);
			mFragment.UpdateTwitterNotification(false);
			return;
		}
		/*
		 * Open a browser and ask the user to authenticate, 
		 * Will redirect to our call back app://pleasecycle 
		 */
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
		
	}
}
