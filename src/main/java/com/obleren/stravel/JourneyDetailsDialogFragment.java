/*
 * Shows one journey's statistics in a frameless dialog and lets the user share it on Facebook or
 * Twitter. onCreateView parses the "json" argument into the text views and into the details Bundle
 * that both share paths read. On Facebook, PostToFacebook either posts an Open Graph action or
 * opens or reauthorises the session, and onSessionStateChange calls it again once a "me" request
 * succeeds; the canFacebook, checkingGraph and pendingPublishReauthorization flags coordinate
 * this. On Twitter, OAuth tokens live in shared preferences; without them askOAuth starts a
 * request-token task, and onResume finishes authorisation once a verifier has been stored.
 */
package com.obleren.stravel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obleren.library.B2Functions;
import com.obleren.stravel.async.TwitterAccessTokenAsync;
import com.obleren.stravel.async.TwitterRequestTokenAsync;
import com.obleren.stravel.async.TwitterUpdateStatusAsync;
import com.obleren.stravel.models.TwitterConst;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class JourneyDetailsDialogFragment extends
		SherlockDialogFragment {

	/**
	 * The publish permission that isSubsetOf looks for among the session's granted permissions
	 * before anything is posted.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private UiLifecycleHelper uiHelper;
	/**
	 * Two-decimal strings built in onCreateView and read by both share methods, so posts match the
	 * numbers on the panel.
	 */
	private Bundle details;
	/**
	 * Set to true only when a "me" request on an opened session returns without error.
	 */
	private boolean canFacebook = false;
	/**
	 * Tells onSessionStateChange to call PostToFacebook again after the next successful "me"
	 * request.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * True while the "me" request is in flight; a tap during that time only sets the pending flag.
	 */
	private boolean checkingGraph = false;

	private boolean pendingTweet = false;

	/**
	 * Static, so the request token outlives this fragment instance; updateRequestToken also hands
	 * it to the application object.
	 */
	public static RequestToken requestToken;
	/**
	 * askOAuth builds this client with consumer credentials only, and PostToTwitter rebuilds it
	 * with the stored access tokens; onResume passes it to the access-token task.
	 */
	private static Twitter twitter;
	/**
	 * Set in askOAuth and cleared only through setSeekingTwitterAuth; while true, PostToTwitter
	 * does nothing.
	 */
	private boolean seekingTwitterAuth = false;
	/**
	 * Holds oauth_token, oauth_token_secret and verifier; assigned in onCreate before any Twitter
	 * method reads it.
	 */
	private static SharedPreferences mSharedPreferences;
	private TwitterFactory twitterFactory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.logged, container, false);
		// Get a reference to the close button, and attach the listener
		ImageButton close = (ImageButton) v.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Get the arguments passed to this fragment
		// extract the details of the journey
		String json = getArguments().getString("json");
		// A missing key or malformed JSON jumps to the catch and leaves the share buttons without
		// listeners, so the share methods only run once details is filled.
		try {
			JSONObject journey_details = new JSONObject(json);
			Double distance = journey_details.getDouble("Miles");
			int bikeMilesValue = journey_details.getInt("BikeMiles");
			int journeyId = journey_details.getInt("Id");
			double carbon = journey_details.getDouble("CarbonSaved");
			double calories = journey_details.getDouble("CaloriesSaved");
			double savings = journey_details.getDouble("PoundsSaved");
			String bikemiles = Integer.toString(bikeMilesValue);
			// and let's pop that in to the panel

			TextView tv_distance = (TextView) v.findViewById(R.id.travelled);
			// String.format uses the default locale, so 3.456 shows as "3.46 miles cycled", or
			// with a comma as the decimal separator in some locales.
			tv_distance.setText(String.format("%.2f", distance) + " miles cycled");

			TextView tv_bikemiles = (TextView) v.findViewById(R.id.BikeMiles);
			tv_bikemiles.setText(bikemiles + " BikeMiles earned");

			TextView tv_carbon = (TextView) v.findViewById(R.id.carbon);
			// Html.fromHtml renders the 2 in CO2 as a small subscript.
			tv_carbon.setText(Html.fromHtml(String.format("%.2f", carbon) + "kg CO<sub><small>2</small></sub> saved"));

			TextView tv_calories = (TextView) v.findViewById(R.id.calories);
			tv_calories.setText(String.format("%.2f", calories) + " calories burned");

			TextView tv_savings = (TextView) v.findViewById(R.id.savings);
			tv_savings.setText("\u00a3" + String.format("%.2f",savings) + " saved");

			// hold on to these so we can facebook it
			details = new Bundle();
			details.putString("distance", String.format("%.2f", distance));
			details.putString("bikemiles", bikemiles);
			details.putString("carbon", String.format("%.2f", carbon));
			details.putString("calories", String.format("%.2f", calories));
			details.putString("savings", String.format("%.2f", savings));
			// Kept as text so PostToFacebook can append it to the Open Graph object URL.
			details.putString("journeyId", String.format("%d",  journeyId));

			ImageButton facebook = (ImageButton) v.findViewById(R.id.facebook);
			// This local button shadows the static twitter client inside this block.
			ImageButton twitter = (ImageButton) v.findViewById(R.id.twitter);
			facebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PostToFacebook();
				}
			});

			twitter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PostToTwitter();
				}
			});
		} catch (Exception e) {
			Log.e("stravel", "Error getting journey details", e);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, 0);

		// facebook
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		// The helper has to get every lifecycle event, which is why onResume, onPause, onDestroy,
		// onSaveInstanceState and onActivityResult all forward to it.
		uiHelper.onCreate(savedInstanceState);
		Session session = Session.getActiveSession();
		// Reopening an already open session sends its state through callback, so canFacebook gets
		// set before the user taps share.
		if (session.isOpened()) {
			Session.openActiveSession(getActivity(), this, true, callback);
		}

		// twitter
		mSharedPreferences = getActivity().getSharedPreferences(TwitterConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		pendingTweet = false;
	}

	public void PostToTwitter() {
		if (! seekingTwitterAuth) {
			getView().findViewById(R.id.twitter_status).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.twitter_progress).setVisibility(View.VISIBLE);
			// isConnected only checks that a token is stored; bad tokens show up when the update
			// runs, and UpdateTwitterNotification then clears them.
			if (isConnected()) {
				String oauthAccessToken = mSharedPreferences.getString("oauth_token", "");
				String oAuthAccessTokenSecret = mSharedPreferences.getString("oauth_token_secret", "");

				// Create our Twitter instance
				ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
				configurationBuilder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
				configurationBuilder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
				configurationBuilder.setOAuthAccessToken(oauthAccessToken);
				configurationBuilder.setOAuthAccessTokenSecret(oAuthAccessTokenSecret);
				Configuration configuration = configurationBuilder.build();
				twitterFactory = new TwitterFactory(configuration);
				twitter = twitterFactory.getInstance();

				// Calculate the tweet
				String distance = details.getString("distance");
				String carbon = details.getString("carbon");
				String calories = details.getString("calories");
				String tweet = "I just cycled " + distance + " miles using @ExampleRideHQ! I saved " + carbon + "kg of CO2 and burnt "+ calories  + " calories. Get involved #pleasecycle";
				// feed it to the async task
				AccessToken accessToken = new AccessToken(oauthAccessToken, oAuthAccessTokenSecret);
				// The task gets this fragment so it can report back; the access token is built
				// from the same preference strings as the client.
				TwitterUpdateStatusAsync tw = new TwitterUpdateStatusAsync(this, twitterFactory, accessToken, tweet);
				tw.execute();
			} else {
				// Get authorisation
				pendingTweet = true;
				// Starts the request-token flow; the verifier is then picked up in onResume.
				askOAuth();
			}

		}
	}

	protected void PostToFacebook() {
		// Swaps the status icon for a spinner; the request callback or the login branch hides the
		// spinner again.
		final ImageView status_icon = (ImageView)getView().findViewById(R.id.facebook_status);
		status_icon.setVisibility(View.INVISIBLE);
		final ProgressBar progress = (ProgressBar)getView().findViewById(R.id.facebook_progress);
		progress.setVisibility(View.VISIBLE);
		if (! checkingGraph) {
			if (canFacebook) {
				// permissions ok? if not then reauth
				Session session = Session.getActiveSession();
				session.refreshPermissions();

				if (session != null) {
					// Check for publish permissions    
					List<String> permissions = session.getPermissions();
					// Without publish rights, ask for them and mark the post pending so the
					// resulting session state change posts again.
					if (!isSubsetOf(PERMISSIONS, permissions)) {
						pendingPublishReauthorization = true;
						Session.NewPermissionsRequest newPermissionsRequest = new Session
								.NewPermissionsRequest(this, PERMISSIONS);
						session.requestNewPublishPermissions(newPermissionsRequest);
					} else {
						// Runs when the post completes; an OAuthException requests publish
						// permissions again instead of showing the failure icon.
						Request.Callback callback= new Request.Callback() {
							public void onCompleted(Response response) {
								status_icon.setVisibility(View.VISIBLE);
								progress.setVisibility(View.INVISIBLE);
								FacebookRequestError error = response.getError();
								if (error != null) {
									// is it an auth error?
									if ("OAuthException".equals(error.getErrorType())) {
										pendingPublishReauthorization = true;
										Session.NewPermissionsRequest newPermissionsRequest = new Session
												.NewPermissionsRequest(JourneyDetailsDialogFragment.this, PERMISSIONS);
										session.requestNewPublishPermissions(newPermissionsRequest);                            
									} else {
										status_icon.setImageResource(R.drawable.fail);
										B2Functions.MakeToast(getActivity(), error.getErrorMessage());
									}
								} else {
									// all well
									status_icon.setImageResource(R.drawable.success);
								}
							}
						};

						Bundle params = new Bundle();
						String journeyId = details.getString("journeyId");

						// For a journey id of 42 this gives the webURL string followed by
						// "/opengraph/journey/42".
						params.putString("journey", getResources().getString(R.string.webURL) + "/opengraph/journey/" + journeyId);
						params.putString("fb:explicitly_shared", "true");
						// Posts the custom Open Graph action for the current user with the journey
						// object attached.
						Request request = new Request(session, "me/pleasecycle:log", params, HttpMethod.POST, callback);
						RequestAsyncTask task = new RequestAsyncTask(request);
						task.execute();
					}
				}
			} else {
				// not allowed via Facebook - need to authenticate
				Session session = Session.getActiveSession();
				// The spinner is hidden while login runs; the pending flag makes the post happen
				// again once the "me" check succeeds.
				progress.setVisibility(View.INVISIBLE);
				pendingPublishReauthorization = true;

				// A session that is neither opened nor closed can be opened for read directly with
				// basic_info.
				if (!session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(this)
					.setPermissions(Arrays.asList("basic_info"))
					.setCallback(callback));
				} else {
					// Otherwise a new active session is opened, allowing the login UI, and is then
					// asked to open for read with basic_info.
					session = Session.openActiveSession(getActivity(), this, true, callback);
					session.openForRead(new Session.OpenRequest(this)
					.setPermissions(Arrays.asList("basic_info"))
					.setCallback(callback));  
				}                    
			}
		} else {
			// we are in the middle of a check
			pendingPublishReauthorization = true;
		}
	}

	/**
	 * Returns true for an empty subset and ignores order; for example ["publish_actions"] against
	 * ["basic_info", "publish_actions"] gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every Facebook session change passes through here, both from onCreate and from the login and
	 * permission requests.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			// ensure we can facebook
			checkingGraph = true;
			// Asynchronous, so checkingGraph stays true until this callback runs.
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					// we now have profile data
					checkingGraph = false;
					FacebookRequestError error = response.getError();
					if (error != null) {
						canFacebook = false;
					} else {
						canFacebook = true;
						if (pendingPublishReauthorization) {
							// Cleared before the repost so that a further state change does not
							// post twice.
							pendingPublishReauthorization = false;
							PostToFacebook();
						}
					}
				}
			}).executeAsync();

		} else if (state.isClosed()) {
			// oops, can't post on facebook!
			canFacebook = false;
			// A closed session resets both flags; without an exception PostToFacebook runs again
			// and, with canFacebook false, starts a new login.
			pendingPublishReauthorization = false;
			if (exception != null) {
				Log.e("stravel", "Exception: " + exception.toString());
				if (exception.getClass().equals(FacebookOperationCanceledException.class)) {
					Log.e("stravel", "User cancelled authorisation");
				}
				B2Functions.MakeToast(getActivity(), exception.getMessage());
				((ImageView)getView().findViewById(R.id.facebook_status)).setImageResource(R.drawable.fail);
			} else {
				// try again
				PostToFacebook();
			}
		}
	}

	/**
	 * Initialised with the field, so it already exists when onCreate passes it to the
	 * UiLifecycleHelper and to openActiveSession.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};



	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();

		// finish the Twitter authorisation once a verifier has been stored
		if (seekingTwitterAuth) {
			String verifier = mSharedPreferences.getString("verifier", "");  
			// An empty verifier means authorisation has not come back yet, so nothing is done.
			if (!verifier.equals("")) {
				// Exchanges the verifier for an access token using the client askOAuth built.
				TwitterAccessTokenAsync tw = new TwitterAccessTokenAsync(this, twitter);
				tw.execute(verifier);
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets Facebook login and permission screens complete the session
		// and reach callback.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}


	/**
	 * Return whether we're connected via OAuth
	 */
	private boolean isConnected() {
		// The default is null, so a stored empty string still counts as connected.
		return mSharedPreferences.getString("oauth_token", null) != null;
	}
	/**
	 * Initiate an OAuth authorisation
	 */
	private void askOAuth() {
		// Built without an access token, because only consumer credentials are used to get a
		// request token.
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
		Configuration configuration = configurationBuilder.build();
		twitterFactory = new TwitterFactory(configuration);
		twitter = twitterFactory.getInstance();

		// Set before the task starts so that onResume, on return from authorisation, looks for a
		// verifier.
		seekingTwitterAuth = true;
		TwitterRequestTokenAsync tw = new TwitterRequestTokenAsync(this, twitter);
		tw.execute();
	}
	/**
	 * Call's back from the async with the authorisation requestToken
	 */
	public void updateRequestToken(RequestToken rt) {
		// Stored in the static field and in the application object so it stays reachable after
		// this fragment is gone.
		requestToken = rt;

		((StravelApplication)getActivity().getApplication()).setRequestToken(requestToken);
	}

	/**
	 * Returns the current request token
	 */
	public RequestToken getRequestToken() {
		return requestToken;
	}

	/**
	 * Call from the twitter thread - sets up the status icon and, on failure,
	 * clears the stored Twitter credentials.
	 */
	public void UpdateTwitterNotification(Boolean result) {
		ImageView status_icon = (ImageView)getView().findViewById(R.id.twitter_status);
		status_icon.setVisibility(View.VISIBLE);
		ProgressBar progress = (ProgressBar)getView().findViewById(R.id.twitter_progress);
		progress.setVisibility(View.INVISIBLE);
		if (result) {
			status_icon.setImageResource(R.drawable.success);
		} else {
			status_icon.setImageResource(R.drawable.fail);
			// remove existing keys
			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.remove("verifier");
			e.remove("oauth_token");
			e.remove("oauth_token_secret");
			e.commit();
		}
	}

	public boolean isSeekingTwitterAuth() {
		return seekingTwitterAuth;
	}

	public void setSeekingTwitterAuth(boolean seekingTwitterAuth) {
		this.seekingTwitterAuth = seekingTwitterAuth;
	}

}
