/*
 * Robolectric tests of LoginDialogFragment against a local ZappServer. start() builds MainActivity
 * and takes the dialog by the tag "login". logIn fills the username and password fields, presses
 * login and waits for a toast, the only sign that the login has ended. The tests cover a good
 * login; wrong, empty and unreachable cases; the Facebook button starting the SDK's login
 * activity; and a Facebook user given straight to LoginAsync being saved.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.obleren.stravel.async.LoginAsync;
import com.obleren.stravel.models.User;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ZappServer;

/** Logging in from the dialog, with a username and password or through Facebook. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	ZappServer zapp;
	MainActivity activity;
	LoginDialogFragment login;

	@Before
	public void start() throws Exception {
		zapp = ZappServer.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		login = (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
	}

	@After
	public void stopBackend() {
		zapp.stop();
	}

	void logIn(String username, String password, String toast) throws Exception {
		// Resetting makes the wait below see only the toast from this press, not one left by an
		// earlier logIn in the same test.
		ShadowToast.reset();
		((EditText) login.getView().findViewById(R.id.username)).setText(username);
		((EditText) login.getView().findViewById(R.id.password)).setText(password);
		login.getView().findViewById(R.id.login).performClick();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void seedAccountLogsInAndSafetyFollows() throws Exception {
		logIn("rider", "pedal42", "Logged in");
		// A successful login removes the dialog from the manager, and the safety alert follows.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
		assertEquals("Your Safety", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		User user = User.LoadDetails(activity);
		assertEquals("Alex", user.getFirstName());
		assertEquals(User.Zapp, user.getServer());
	}

	@Test
	public void wrongEmptyOrUnsentDetailsShowAMessageAndTheDialogStays() throws Exception {
		logIn("rider", "wrong", "Incorrect username or password");
		logIn("", "", "Please enter your username and password");
		// With the server stopped the post cannot connect, and the app shows its connection
		// message.
		zapp.stop();
		logIn("rider", "pedal42", "Unable to connect login server");
		assertTrue(login.getDialog().isShowing());
		// None of the three failed attempts stored a user, and the dialog is still showing after
		// them.
		assertNull(User.LoadDetails(activity));
	}

	@Test
	public void facebookButtonStartsTheSdksLogin() {
		login.getView().findViewById(R.id.facebook_login).performClick();
		// Robolectric records the started activity instead of running it, so no exchange with
		// Facebook takes place.
		assertEquals("com.facebook.LoginActivity",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookUserLogsInOnTheBackend() throws Exception {
		// A GraphUser built in memory skips the session and Graph request and goes straight to
		// LoginAsync, as the status callback would after fetching the user.
		GraphUser user = GraphObject.Factory.create(GraphUser.class);
		user.setId("fb-42");
		user.setFirstName("Sam");
		user.setLastName("Spoke");
		user.setProperty("email", "sam@example.org");
		LoginAsync async = new LoginAsync();
		async.attach(login, user);
		async.execute();
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
		assertEquals("Sam", User.LoadDetails(activity).getFirstName());
		assertFalse(User.LoadDetails(activity).getId() == 1);
	}
}
