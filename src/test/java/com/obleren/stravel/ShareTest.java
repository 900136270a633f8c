/*
 * Robolectric tests of the share buttons in a logged journey's details dialog, run against the
 * ZappServer and TwitterServer backends. Before each test, one journey is submitted and the
 * Journey object from the reply is passed as JSON text to the Tracker page's JourneyDialog. The
 * test then waits for the dialog fragment tagged journey. The Twitter tests follow the OAuth round
 * trip: a browser intent, the callback delivered as a new intent, then the status icon and the
 * tokens kept in TwitterConst's preferences.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;

import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.models.TwitterConst;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.TwitterServer;
import stubs.ZappServer;

/** Sharing a logged journey from its details dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	ZappServer zapp;
	TwitterServer twitter;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	JourneyDetailsDialogFragment details;

	@Before
	public void showLoggedJourney() throws Exception {
		zapp = ZappServer.start();
		twitter = TwitterServer.start();
		// Facebook keeps its session in a static, which outlives the app between tests.
		Session.setActiveSession(null);
		String journey = B2HTTPRequest.getObject(Host.submitJourney(Host.storeUser(), 3.5, 1700000000000L), "Journey").toString();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so position
		// 0 finds the Tracker page.
		TrackerFragment tracker = (TrackerFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		tracker.JourneyDialog(journey);
		Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("journey") != null);
		details = (JourneyDetailsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("journey");
	}

	@After
	public void stopServers() {
		zapp.stop();
		twitter.stop();
	}

	SharedPreferences twitterPreferences() {
		return activity.getSharedPreferences(TwitterConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	void waitForTwitterStatus(int image) throws Exception {
		ImageView status = (ImageView) details.getView().findViewById(R.id.twitter_status);
		// The null check comes first because the image may have no drawable until a status is set;
		// which status it shows is told by the resource the drawable was created from.
		Host.waitFor(() -> status.getDrawable() != null && shadowOf(status.getDrawable()).getCreatedFromResId() == image);
	}

	@Test
	public void tweetsAfterAuthorisingThroughTheBrowser() throws Exception {
		details.getView().findViewById(R.id.twitter).performClick();
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser follows the authentication page to the app's callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the callback stays readable in the Location header.
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderFields().get("Location").get(0);
		assertTrue(callback.startsWith("app://pleasecycle?"));
		// This mirrors how Android hands a new intent to an activity already in front: it is
		// paused first and resumed after.
		controller.pause();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		controller.resume();

		waitForTwitterStatus(R.drawable.success);
		// 3.50 miles gives 1.02 kg at 0.29 kg a mile (1.015 rounded up) and 168.00 calories at 48
		// a mile, the same rates ProfileTest's totals match.
		assertEquals("I just cycled 3.50 miles using @ExampleRideHQ! I saved 1.02kg of CO2 and burnt 168.00 calories. Get involved #pleasecycle",
				twitter.statuses.get(0));
		assertTrue(twitterPreferences().contains("oauth_token"));

		// No callback is delivered this time, so the second status can only be posted with the
		// token already stored.
		details.getView().findViewById(R.id.twitter).performClick();
		Host.waitFor(() -> twitter.statuses.size() == 2);
	}

	@Test
	public void failedTweetClearsTheTokens() throws Exception {
		// commit() writes at once, so these tokens are in place before the click reads them.
		twitterPreferences().edit().putString("oauth_token", "revoked").putString("oauth_token_secret", "revoked").commit();
		details.getView().findViewById(R.id.twitter).performClick();
		waitForTwitterStatus(R.drawable.fail);
		assertFalse(twitterPreferences().contains("oauth_token"));
		assertTrue(twitter.statuses.isEmpty());
	}

	@Test
	public void noRequestTokenShowsTheFailIcon() throws Exception {
		// With TwitterServer stopped, no request token can be fetched, so no browser starts and
		// the fail icon shows.
		twitter.stop();
		details.getView().findViewById(R.id.twitter).performClick();
		waitForTwitterStatus(R.drawable.fail);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void facebookStartsTheSdksLogin() {
		details.getView().findViewById(R.id.facebook).performClick();
		assertEquals("com.facebook.LoginActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
