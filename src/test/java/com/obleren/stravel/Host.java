/*
 * Static helpers the Robolectric tests share. waitFor is how tests let background work finish: it
 * idles the main looper so posted results run, then sleeps between checks. storeUser and
 * submitJourney call the backend at R.string.zappAPI through B2HTTPRequest, the same way the app
 * does. trackerService and serviceRunning set up the shadows, so the app's bind and its
 * running-service check both find TrackerService. backend opens an HttpServer on ZappServer.PORT,
 * so the ZappServer must be stopped before it is called.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.models.User;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ZappServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The parts of Android and of the user that the tests share. */
class Host {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 400 rounds of 25 ms, about ten seconds, before the final assertion fails
		// with "timed out". The condition is checked before the first idle, so one that already
		// holds returns at once.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			// Idling runs the tasks posted to the main looper, such as AsyncTask results and
			// toasts posted from other threads.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Logs the seed account in on the backend and stores it, as LoginAsync does. */
	static User storeUser() throws Exception {
		String response = B2HTTPRequest.HttpPostRequest(app().getString(R.string.zappAPI) + "/login",
				Arrays.asList(new BasicNameValuePair("username", "rider"), new BasicNameValuePair("password", "pedal42")));
		User user = new User();
		// The reply's "User" object becomes a User on the Zapp server and is saved. The copy
		// loaded back is returned, so tests see what the app itself will read.
		user.Create(B2HTTPRequest.getObject(response, "User"), User.Zapp);
		user.SaveDetails(app());
		return User.LoadDetails(app());
	}

	/** Logs a journey of the given miles on the backend, at the given time. */
	static String submitJourney(User user, double miles, long time) throws Exception {
		// Distance is sent in metres, taking 0.62 miles per kilometre: 1 mile gives 1000 / 0.62,
		// about 1612.9. Ts carries the given time as text.
		return B2HTTPRequest.HttpPostRequest(app().getString(R.string.zappAPI) + "/submitjourney", Arrays.asList(
				new BasicNameValuePair("Id", user.getId().toString()), new BasicNameValuePair("Ts", "" + time),
				new BasicNameValuePair("Distance", "" + 1000 * miles / 0.62), new BasicNameValuePair("Type", "commute"),
				new BasicNameValuePair("Method", "cycling")));
	}

	/**
	 * Android's part when the app binds TrackerService: the service is made and its binder handed
	 * to the connection. Call before the app binds; create() it when the app starts it.
	 */
	static ServiceController<TrackerService> trackerService() {
		ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class);
		// The binder is registered before the app binds, so bindService hands the app this
		// instance's binder; onCreate has not run on it yet.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), TrackerService.class), service.get().onBind(null));
		return service;
	}

	/** What ActivityManager lists while TrackerService runs. */
	static void serviceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), TrackerService.class);
		// This replaces the whole list with only TrackerService, so any services set earlier are
		// dropped.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	/**
	 * A backend in the stand-in's place that answers every request with the given text, once the
	 * latch is down (five seconds at most).
	 */
	static HttpServer backend(String answer, CountDownLatch hold) throws IOException {
		// Binds to loopback on the ZappServer port, so the app's configured API address reaches
		// this server. Creating it fails if that port is still held.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ZappServer.PORT), 0);
		server.createContext("/", exchange -> {
			try {
				// Each request waits up to five seconds for the latch, which lets a test look at
				// the app while a request is outstanding; a latch of zero answers at once.
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = answer.getBytes("UTF-8");
			// Always status 200 with the exact body length, whatever path or method was requested.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
