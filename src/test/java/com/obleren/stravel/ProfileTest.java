/*
 * Robolectric tests of the Profile and Activity tabs and of logging out, each run against a fresh
 * ZappServer backend with a user already stored by Host.storeUser, so MainActivity starts logged
 * in. Journeys are submitted to the backend first. Then launchOnTab builds the activity and
 * selects a tab, and the text, list and row helpers read the views that tab fills. The tab's
 * content appears only later, so each check passes through Host.waitFor before asserting. The
 * logout tests share launchWithStoredData and assertWipedAndLoginShown, which fill the local
 * tables and the avatar file and then check that all of it is gone.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.obleren.stravel.database.BadgeDataSource;
import com.obleren.stravel.database.GoalDataSource;
import com.obleren.stravel.database.JourneyDataSource;
import com.obleren.stravel.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.ZappServer;

/** The Profile and Activity tabs, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	ZappServer zapp;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	User user;

	@Before
	public void start() throws Exception {
		zapp = ZappServer.start();
		user = Host.storeUser();
	}

	@After
	public void stopBackend() {
		zapp.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume before the tab is selected;
	 * index 1 is Profile and 2 is Activity, in the tab order StartTest checks.
	 */
	void launchOnTab(int tab) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(tab));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	LinearLayout list(int id) {
		return (LinearLayout) activity.findViewById(id);
	}

	/**
	 * A row is either a plain TextView or a LinearLayout whose text sits in its second child
	 * (index 1); this returns the text of the row at index in either form.
	 */
	String row(int id, int index) {
		View row = list(id).getChildAt(index);
		return row instanceof TextView ? ((TextView) row).getText().toString()
				: ((TextView) ((LinearLayout) row).getChildAt(1)).getText().toString();
	}

	@Test
	public void profileShowsTheBackendsTotalsAndTheAvatar() throws Exception {
		// The expected totals come from these two journeys: 3.5 + 6.5 = 10 miles, and the other
		// figures match 0.29 kg CO2, 48 calories and £0.45 per mile (2.90, 480, 4.50).
		Host.submitJourney(user, 3.5, 1700000000000L);
		Host.submitJourney(user, 6.5, 1700090000000L);
		launchOnTab(1);
		// Waiting on the journey count first means the other totals are read only once the
		// backend's reply is on screen.
		Host.waitFor(() -> text(R.id.journeys).equals("2 journeys logged"));
		assertEquals("Alex", text(R.id.name));
		assertEquals("10 miles cycled", text(R.id.miles));
		assertEquals("2.90kg CO2 saved", text(R.id.carbon));
		assertEquals("480 calories burned", text(R.id.calories));
		assertEquals("\u00a34.50 saved", text(R.id.savings));
		// A later resume shows the stored BikeMiles; the tab shown again fetches the avatar.
		controller.pause().resume();
		// 100 is the two journeys' BikeMiles together, 65 + 35, at ten per mile as the Activity
		// rows show.
		assertEquals("You have 100 BikeMiles", text(R.id.bikemiles));
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(0));
		bar.selectTab(bar.getTabAt(1));
		// The avatar must first be saved as avatar.png in the app's files directory; then the
		// image must stop being the default drawable, which shows the saved one was loaded.
		Host.waitFor(() -> new File(activity.getFilesDir(), "avatar.png").exists());
		Host.waitFor(() -> shadowOf(((ImageView) activity.findViewById(R.id.avatar)).getDrawable())
				.getCreatedFromResId() != R.drawable.avatar_default);
	}

	@Test
	public void activityShowsJourneysNewestFirstBadgesAndGoals() throws Exception {
		Host.submitJourney(user, 3.5, 1700000000000L);
		Host.submitJourney(user, 6.5, 1700090000000L);
		launchOnTab(2);
		// The earned, unearned and goals lists are read straight after this wait, so they must be
		// filled no later than the journeys list.
		Host.waitFor(() -> list(R.id.recent_journeys).getChildCount() == 2);
		// Newest first: the 6.5-mile journey, submitted later, is row 0, and each row ends with
		// its miles and BikeMiles at ten per mile.
		assertTrue(row(R.id.recent_journeys, 0).endsWith("6.50 miles  65 BikeMiles"));
		assertTrue(row(R.id.recent_journeys, 1).endsWith("3.50 miles  35 BikeMiles"));
		assertEquals(2, list(R.id.earned).getChildCount());
		// Worked percentages: 10 of a hundred miles is 10%, and 10 of the goal's 20 miles is 50%;
		// of the three badges, two are earned and one is left.
		assertEquals("Century: Travel a hundred miles (10%)", row(R.id.unearned, 0));
		assertEquals("Weekly commute: Travel twenty miles (target 20 miles, 50%)", row(R.id.goals, 0));
		Host.waitFor(() -> new File(activity.getFilesDir(), "badge-3.png").exists());
	}

	@Test
	public void activityWithNothingLoggedShowsEmptyLists() throws Exception {
		launchOnTab(2);
		// With nothing logged, all three badges stay unearned; waiting for them shows the tab has
		// loaded, so the empty lists below are truly empty and not just unfilled yet.
		Host.waitFor(() -> list(R.id.unearned).getChildCount() == 3);
		assertEquals(0, list(R.id.recent_journeys).getChildCount());
		assertEquals(0, list(R.id.earned).getChildCount());
	}

	/** Fills the tables, as the Activity tab does, and the avatar. */
	void launchWithStoredData() throws Exception {
		Host.submitJourney(user, 3.5, 1700000000000L);
		launchOnTab(2);
		// Logout runs only after the tab has stored the journey locally, so an empty table
		// afterwards proves the wipe cleared it.
		Host.waitFor(() -> list(R.id.recent_journeys).getChildCount() == 1);
		// Mode 0 is MODE_PRIVATE; an empty avatar.png is enough for the check that logout deletes
		// it.
		activity.openFileOutput("avatar.png", 0).close();
	}

	void assertWipedAndLoginShown() {
		// Runs the work that logout queued on the main looper before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(User.LoadDetails(activity));
		assertFalse(new File(activity.getFilesDir(), "avatar.png").exists());
		JourneyDataSource journeys = new JourneyDataSource(activity);
		journeys.open();
		assertTrue(journeys.getJourneys().isEmpty());
		journeys.close();
		BadgeDataSource badges = new BadgeDataSource(activity);
		badges.open();
		// Even the unearned badges must be gone, so the whole badge table is emptied, not just the
		// earned rows.
		assertTrue(badges.getUnearnedBadges().isEmpty());
		badges.close();
		GoalDataSource goals = new GoalDataSource(activity);
		goals.open();
		assertTrue(goals.getGoals().isEmpty());
		goals.close();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
	}

	@Test
	public void profilesButtonLogsOut() throws Exception {
		launchWithStoredData();
		activity.findViewById(R.id.logout).performClick();
		assertWipedAndLoginShown();
	}

	@Test
	public void menuItemLogsOut() throws Exception {
		launchWithStoredData();
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		assertWipedAndLoginShown();
	}

	@Test
	public void loggingOutAgainShowsOneLoginDialog() throws Exception {
		launchOnTab(1);
		// The second logout comes while the first login dialog is still up; among all dialogs ever
		// shown, exactly one may still be showing.
		activity.findViewById(R.id.logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void logoutIsRefusedWhileTracking() throws Exception {
		launchOnTab(1);
		// After Host.serviceRunning(), logout must only show the toast and must keep the stored
		// user.
		Host.serviceRunning();
		activity.findViewById(R.id.logout).performClick();
		assertEquals("Please finish your current journey before logging out", ShadowToast.getTextOfLatestToast());
		assertNotNull(User.LoadDetails(activity));
	}
}
