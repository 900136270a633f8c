/*
 * Robolectric tests of the Tracker page and TrackerService. A touch on the stop watch starts
 * tracking, and fix() feeds location fixes five seconds apart through the shadowed
 * LocationManager. A second touch asks for the journey type and has the service log the journey to
 * the ZappServer backend. The tests read the page's texts, signal image, notification and toasts,
 * along with the journeys and GPS points the backend received. The service is a ServiceController
 * from Host.trackerService, created by hand once tracking starts, and waitForLog waits until it
 * stops itself.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import stubs.ZappServer;

/** Tracking a journey from location fixes, then logging it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	ZappServer zapp;
	/**
	 * Set only by the test that swaps ZappServer for Host.backend; it stays null otherwise, which
	 * stopBackend checks.
	 */
	HttpServer backend;
	ServiceController<TrackerService> service;
	MainActivity activity;
	LocationManager locationManager;
	/**
	 * Latitude of the last fix; fix() adds to it, so fixes move steadily north. JUnit builds a new
	 * instance for each test, so every test starts at 51.5.
	 */
	double latitude = 51.5;

	@Before
	public void start() throws Exception {
		zapp = ZappServer.start();
		service = Host.trackerService();
		locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void stopBackend() {
		zapp.stop();
		if (backend != null) {
			backend.stop(0);
		}
	}

	void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void tap() {
		// Resetting the toasts first makes getTextOfLatestToast report only what this tap shows.
		ShadowToast.reset();
		// The stop watch is driven by a touch event, a single ACTION_DOWN at 0,0 with zero times
		// and meta state.
		activity.findViewById(R.id.stopWatch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap that starts tracking; Android creates the service before the app's connection hears of it. */
	void startTracking() throws Exception {
		ShadowToast.reset();
		activity.findViewById(R.id.stopWatch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Robolectric records startService without creating the service, so the controller creates
		// it here; the main looper is not idled first, which keeps that order.
		service.create();
		Host.waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
	}

	/** A fix this many degrees north of the last, then five seconds on. */
	void fix(double north) {
		latitude += north;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(-0.1);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// Advancing the looper clock five seconds after each fix spaces the fixes five seconds
		// apart for the app, so five fixes give the 00 : 00 : 25 on the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	void chooseType(int journeyType) {
		tap();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please select the type of journey", shadowOf(choice).getTitle());
		// Items are chosen by index; index 0 is logged with type commute and method cycling.
		shadowOf(choice).clickOnItem(journeyType);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the service has logged the journey and stopped itself. */
	void waitForLog() throws Exception {
		// The service stops itself once the journey is handled, whether or not it was logged, so
		// this also ends the tests where nothing is logged.
		Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();
	}

	void stopAs(int journeyType) throws Exception {
		chooseType(journeyType);
		waitForLog();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void tracksFixesAndLogsTheJourney() throws Exception {
		Host.storeUser();
		launch();
		startTracking();
		assertEquals("Starting journey", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.stop, shadowOf(((ImageView) activity.findViewById(R.id.stopWatch)).getDrawable()).getCreatedFromResId());
		assertFalse(activity.findViewById(R.id.rb_Running).isEnabled());

		for (int i = 0; i < 5; i++) {
			fix(0.0005);
		}
		// Four moves of 0.0005 degrees of latitude: 0.138 miles.
		assertEquals("00.14", text(R.id.tv_distance));
		assertEquals("00 : 00 : 25", text(R.id.tv_mileage));
		assertEquals(R.drawable.signal_4_bars, signal());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Distance travelled : 0.14 miles",
				shadowOf(shadowOf(notifications).getNotification(TrackerService.TRACKING_NOTIFICATION)).getContentText().toString());

		stopAs(0);
		// The first journey the backend received; its id keys the GPS points sent with it, one per
		// fix, so five here.
		JSONObject journey = zapp.journeys().get(0);
		assertEquals("commute", journey.getString("type"));
		assertEquals("cycling", journey.getString("method"));
		// 0.1379 miles comes from four steps of 0.0005 degrees, because the first of the five
		// fixes only sets the start.
		assertEquals(0.1379, journey.getDouble("miles"), 0.0005);
		assertEquals(5, new org.json.JSONArray(zapp.gpsData.get(journey.getInt("id"))).length());

		JourneyDetailsDialogFragment details = (JourneyDetailsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("journey");
		assertEquals("0.14 miles cycled", ((TextView) details.getView().findViewById(R.id.travelled)).getText().toString());
		// Expected at 0.1379 miles: ten BikeMiles a mile gives 1 (1.379 cut down), and £0.45 a
		// mile gives £0.06 (0.062).
		assertEquals("1 BikeMiles earned", ((TextView) details.getView().findViewById(R.id.BikeMiles)).getText().toString());
		assertEquals("\u00a30.06 saved", ((TextView) details.getView().findViewById(R.id.savings)).getText().toString());
		service.destroy();
		assertFalse(TrackerService.isRunning());
	}

	@Test
	public void theScreenStaysFreeWhileTheJourneyIsSent() throws Exception {
		Host.storeUser();
		launch();
		startTracking();
		fix(0.001);
		fix(0.001);
		// ZappServer gives way to a backend that answers with a failure, given the hold latch for
		// its reply.
		zapp.stop();
		CountDownLatch hold = new CountDownLatch(1);
		backend = Host.backend("{\"success\":false,\"message\":\"Try again later\"}", hold);
		chooseType(0);
		// With the latch still held, chooseType has already returned while the service has not yet
		// stopped itself, so sending the journey does not hold up the main looper.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		hold.countDown();
		waitForLog();
		assertEquals("Try again later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void journeyWithoutDistanceIsNotLogged() throws Exception {
		Host.storeUser();
		launch();
		startTracking();
		// A single fix with no move gives zero distance; type 1 is chosen this time.
		fix(0);
		stopAs(1);
		assertEquals("No distance measured, journey not logged", ShadowToast.getTextOfLatestToast());
		assertTrue(zapp.journeys().isEmpty());
	}

	@Test
	public void averagingOver40MphThreeTimesVoidsTheJourney() throws Exception {
		Host.storeUser();
		launch();
		startTracking();
		// 0.001 degrees of latitude each five seconds: 49.6 mph. Cycling averages after each 61 s.
		for (int i = 0; i < 40; i++) {
			// 40 fixes span 200 s, so the 61-second averages fall at 61, 122 and 183 s, giving the
			// three over-40 mph checks of the test name.
			fix(0.001);
		}
		stopAs(2);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("It appears your average speed was over 40mph"));
		assertTrue(zapp.journeys().isEmpty());
	}

	@Test
	public void needsAStoredUserAndALocationProvider() {
		launch();
		// No user is stored in this test, so the first tap only shows the login toast.
		tap();
		assertEquals("Please log in to begin a journey", ShadowToast.getTextOfLatestToast());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// There is still no user, yet the GPS dialog shows and not the login toast, so the
		// provider check comes before the user check.
		tap();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	int signal() {
		return shadowOf(((ImageView) activity.findViewById(R.id.signal_strength)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void distanceIsPaddedAndSignalFollowsAccuracy() {
		launch();
		TrackerFragment tracker = (TrackerFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// Distances below ten get a leading zero (3.5 to 03.50), while wider ones keep all their
		// whole digits and are rounded to two places (123.456 to 123.46).
		tracker.updateDistance(3.5f);
		assertEquals("03.50", text(R.id.tv_distance));
		tracker.updateDistance(123.456f);
		assertEquals("123.46", text(R.id.tv_distance));
		// Bounds tested: a negative accuracy gives 0 bars, 100 gives 1, 99 and 50 give 2, 49 and
		// 20 give 3, and 19 gives 4.
		float[] accuracies = { -1, 100, 99, 50, 49, 20, 19 };
		int[] images = { R.drawable.signal_0_bars, R.drawable.signal_1_bar, R.drawable.signal_2_bars, R.drawable.signal_2_bars,
				R.drawable.signal_3_bars, R.drawable.signal_3_bars, R.drawable.signal_4_bars };
		for (int i = 0; i < accuracies.length; i++) {
			tracker.updateAccuracy(accuracies[i]);
			assertEquals(images[i], signal());
		}
	}
}
