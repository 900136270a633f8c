/*
 * Keeps a ViewPager and the action bar's tabs in step. Each addTab appends a TabInfo with a
 * fragment class and its arguments, and getItem builds that fragment by name when the pager needs
 * the page. Choosing a tab moves the pager to the same index, and a swipe selects the tab at the
 * new index. Both sides only ever grow together in addTab, so tab positions and page indices stay
 * equal.
 */
package com.obleren.stravel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

/**
 * Joins the pager's pages to the action bar's tabs: choosing a tab shows its page, and swiping
 * to a page selects its tab.
 */
public class SwipableTabsAdapter extends FragmentPagerAdapter implements
		ViewPager.OnPageChangeListener, ActionBar.TabListener {

	private final Context mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Holds only what is needed to build a page later: the fragment class, created by name, and
	 * its arguments, which may be null.
	 */
	static final class TabInfo {
		final Class<?> clss;
		final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	public SwipableTabsAdapter(MainActivity activity, ViewPager pager) {
		// The activity's support FragmentManager keeps the built fragments, so
		// FragmentPagerAdapter reuses a page's fragment and does not call getItem again for it.
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mActionBar = activity.getSupportActionBar();
		// The bar is switched to tab mode as soon as the adapter is made, which is why a
		// MainActivity is required.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mViewPager = pager;
	}

	public void addTab(CharSequence title, Class<?> clss, Bundle args) {
		addTab(mActionBar.newTab().setText(title), clss, args);
	}

	public void addImageTab(String title, int image, Class<?> clss, Bundle args) {
		addTab(mActionBar.newTab().setText(title).setIcon(image), clss, args);
	}

	private void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		mTabs.add(new TabInfo(clss, args));
		notifyDataSetChanged();
		// The page exists before its tab, as adding the first tab selects it.
		mActionBar.addTab(tab.setTabListener(this));
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// Selecting the tab calls back onTabSelected, which sets the pager to this same position.
		mActionBar.setSelectedNavigationItem(position);
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab's position can be used directly as the page index because addTab appends to both
		// in the same order.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
