/*
 * Robolectric tests of MainActivity's start, each run against a fresh ZappServer backend. They
 * cover the four titled tabs with icons, the login dialog shown when no user is stored, and the
 * two-way link between action bar tabs and ViewPager pages, checked on the Info page.
 */
package com.obleren.stravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ZappServer;

/** The start, the tabs joined to the pager, the login dialog, the Info tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	ZappServer zapp;

	@Before
	public void startBackend() throws Exception {
		zapp = ZappServer.start();
	}

	@After
	public void stopBackend() {
		zapp.stop();
	}

	@Test
	public void startsWithFourTabsAndAsksForLoginWithoutUser() {
		// No user is stored in this test, so setup() alone must leave the login dialog fragment
		// showing, with its username and password fields.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		String[] titles = { "Tracker", "Profile", "Activity", "Info" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], bar.getTabAt(i).getText());
			assertTrue(bar.getTabAt(i).getIcon() != null);
		}
		LoginDialogFragment login = (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
		assertTrue(login.getDialog().isShowing());
		assertTrue(login.getView().findViewById(R.id.username) != null);
		assertTrue(login.getView().findViewById(R.id.password) != null);
	}

	@Test
	public void tabsAndPagesFollowEachOtherAndInfoShowsItsText() throws Exception {
		Host.storeUser();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));

		ActionBar bar = activity.getSupportActionBar();
		ViewPager pager = activity.getViewPager();
		bar.selectTab(bar.getTabAt(3));
		// Idling the main looper lets the tab selection reach the pager before the pager's page is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getCurrentItem());
		TextView info = (TextView) activity.findViewById(R.id.info_text);
		assertEquals(activity.getString(R.string.info_text), info.getText().toString());

		// The link works the other way too: moving the pager to page 1 must select tab 1.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, bar.getSelectedNavigationIndex());
	}
}
