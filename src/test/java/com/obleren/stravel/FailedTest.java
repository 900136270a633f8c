/*
 * Robolectric tests of how journeys that cannot reach the backend are kept and later sent. Each
 * test starts a local ZappServer and stores a logged-in user. Journeys are either tracked through
 * TrackerTest while the server is down, or written straight into FailedJourneyDataSource with a
 * matching gps-<id>.data file. The checks read MainActivity's failed banner. waitForLogged then
 * confirms that the server received every journey with its GPS data and that no kept rows or gps
 * files remain. Retries are triggered by Try Again, a tap on the banner, a start with a network,
 * and a connectivity broadcast.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.obleren.stravel.database.FailedJourneyDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import stubs.ZappServer;

/** Journeys that can't be sent are kept, then sent again. */
@RunWith(RobolectricTestRunner.class)
public class FailedTest {
	ZappServer zapp;
	HttpServer backend;
	MainActivity activity;
	ConnectivityManager connectivity;
	NetworkInfo network;

	@Before
	public void start() throws Exception {
		zapp = ZappServer.start();
		Host.storeUser();
		connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Remembers the network Robolectric first reports, so startOffline can put it back after
		// going offline.
		network = connectivity.getActiveNetworkInfo();
	}

	@After
	public void stopBackend() {
		zapp.stop();
		// Only some tests start this second server on the same port, so it is stopped only when
		// one was made.
		if (backend != null) {
			backend.stop(0);
		}
	}

	String banner() {
		return ((TextView) activity.findViewById(R.id.failedText)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The red banner, once its recheck has given up: Try Again and no progress. */
	boolean red(String text) {
		return banner().equals(text) && shown(R.id.failedTryAgain) && !shown(R.id.failedTrying);
	}

	/** Tracks a short journey and logs it as a commute. */
	void trackJourney() throws Exception {
		// Reuses TrackerTest's steps on this activity. Its service comes from Host.trackerService,
		// so the app's bind reaches that instance.
		TrackerTest tracker = new TrackerTest();
		tracker.activity = activity;
		tracker.service = Host.trackerService();
		tracker.locationManager = (android.location.LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		tracker.startTracking();
		tracker.fix(0.001);
		tracker.fix(0.001);
		tracker.stopAs(0);
	}

	/** A journey kept as TrackerService keeps it when the backend can't be reached. */
	void keepJourney() throws Exception {
		FailedJourneyDataSource failed = new FailedJourneyDataSource(Host.app());
		failed.open();
		ContentValues values = new ContentValues();
		// Values go in as strings. The row id that createJourney returns names the GPS file below,
		// which keeps the row and its file paired.
		values.put("Distance", "1000.0");
		values.put("Type", "leisure");
		values.put("Method", "walking");
		long id = failed.createJourney(values);
		failed.close();
		// The file name carries the new id, e.g. id 1 gives gps-1.data; waitForLogged expects
		// every such file to be gone after sending.
		FileOutputStream gps = Host.app().openFileOutput("gps-" + id + ".data", Context.MODE_APPEND);
		gps.write("[{\"timestamp\":1}]".getBytes());
		gps.close();
	}

	void startOffline() throws Exception {
		keepJourney();
		// With no active network the activity's start sees no connection, so the banner is red at
		// once. The network is restored afterwards so the next retry can get through.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(red("1 Unlogged Journey"));
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	void waitForLogged(int count) throws Exception {
		// One journey takes the singular, e.g. 1 gives "1 Journey Logged!" and 2 gives "2 Journeys
		// Logged!".
		Host.waitFor(() -> banner().equals(count + (count == 1 ? " Journey" : " Journeys") + " Logged!"));
		assertTrue(shown(R.id.failedDismiss));
		assertFalse(shown(R.id.failedTryAgain));
		assertEquals(count, zapp.journeys().size());
		assertEquals(count, zapp.gpsData.size());
		FailedJourneyDataSource failed = new FailedJourneyDataSource(Host.app());
		failed.open();
		assertTrue(failed.getJourneys().isEmpty());
		failed.close();
		// No file whose name starts with gps- may remain, so the GPS file of each sent journey
		// must have been deleted.
		assertEquals(0, Host.app().getFilesDir().list((dir, name) -> name.startsWith("gps-")).length);
	}

	@Test
	public void unsentJourneysAreKeptAndTryAgainSendsThem() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the server down, the next tracked journey fails, shows the Sorry dialog and is kept
		// along with gps-1.data.
		zapp.stop();
		trackJourney();
		assertEquals("Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(new File(Host.app().getFilesDir(), "gps-1.data").exists());
		Host.waitFor(() -> red("1 Unlogged Journey"));
		trackJourney();
		Host.waitFor(() -> red("2 Unlogged Journeys"));

		// A new ZappServer replaces the stopped one, and waitForLogged counts the journeys this
		// new instance receives.
		zapp = ZappServer.start();
		activity.findViewById(R.id.failedTryAgain).performClick();
		waitForLogged(2);
		activity.findViewById(R.id.failedDismiss).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.failedHolder).getVisibility());
	}

	@Test
	public void aReplyWithoutAJourneyIdStillClearsTheJourney() throws Exception {
		startOffline();
		// The ZappServer is stopped so Host.backend can take its port. The new server answers
		// every request with success and an empty Journey object, and a latch of zero makes it
		// answer at once.
		zapp.stop();
		backend = Host.backend("{\"success\":true,\"Journey\":{}}", new CountDownLatch(0));
		activity.findViewById(R.id.failedTryAgain).performClick();
		Host.waitFor(() -> banner().equals("1 Journey Logged!"));
	}

	@Test
	public void aStartWithANetworkSendsThem() throws Exception {
		keepJourney();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// There is no offline step here: the activity sees a network at start and sends the kept
		// journey without any tap.
		waitForLogged(1);
	}

	@Test
	public void aTapOnTheBannerSendsThem() throws Exception {
		startOffline();
		activity.findViewById(R.id.failedHolder).performClick();
		waitForLogged(1);
	}

	@Test
	public void aConnectionComingBackSendsThem() throws Exception {
		startOffline();
		// The system's broadcast reaches ConnectivityReceiver, which sends ACTION_CONNECTED
		// because the restored network is connected.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForLogged(1);
	}
}
