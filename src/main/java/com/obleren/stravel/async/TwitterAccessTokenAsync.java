/*
 * Finishes Twitter authorization in the background. It trades the request token held by the
 * application object, together with the verifier passed as the first execute argument, for an
 * access token, then stores the token and its secret in the Twitter preferences. On the UI thread
 * it then clears the fragment's seeking-auth flag and retries the tweet.
 */
package com.obleren.stravel.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.stravel.JourneyDetailsDialogFragment;
import com.obleren.stravel.StravelApplication;
import com.obleren.stravel.models.TwitterConst;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAccessTokenAsync extends AsyncTask<String, String, RequestToken> {
	
	private Activity mActivity;
	private JourneyDetailsDialogFragment mFragment;
	private Twitter twitter = null;
	private RequestToken requestToken = null;

	public TwitterAccessTokenAsync(JourneyDetailsDialogFragment journeyDetailsDialogFragment, Twitter twitter) {
		mFragment = journeyDetailsDialogFragment;
		mActivity = mFragment.getActivity();
		this.twitter = twitter;
	}
	
	@Override
	protected RequestToken doInBackground(String... params) {
		try {
			RequestToken rt = ((StravelApplication) mActivity.getApplication()).getRequestToken();

			//Get AccessToken
			AccessToken accessToken = twitter.getOAuthAccessToken(rt, params[0]);

			//Save twitter details
			SharedPreferences sharedPreferences = mActivity.getSharedPreferences(TwitterConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor e = sharedPreferences.edit();
			e.remove("verifier"); //Remove verifier we no longer need it
			e.putString("oauth_token", accessToken.getToken());
			e.putString("oauth_token_secret", accessToken.getTokenSecret());
			// commit writes synchronously, which is acceptable here because this runs off the UI
			// thread.
			e.commit();

		} catch (Exception e) {
			// Any failure is only logged, so the preferences stay unchanged and onPostExecute
			// still retries the post.
			Log.e("stravel", "AccessToken fail");
			e.printStackTrace();
		}

		return requestToken;
	}
	
	@Override
	protected void onPostExecute(RequestToken rt){
		Log.d("stravel", "post to twitter again");
		mFragment.setSeekingTwitterAuth(false);
		mFragment.PostToTwitter();
	}
}
