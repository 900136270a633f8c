/*
 * Shows the user's recent journeys, earned and unearned badges, and goals, all read from the local
 * database. Each draw clears the four lists and rebuilds their rows from the tables. It collects
 * one ImageInfo per badge row and hands them all to ImageAsync to fill in the badge icons.
 * UpdateActivityAsync is given this fragment through attach, so it can call updateActivity again
 * once it finishes.
 */
package com.obleren.stravel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obleren.stravel.async.ImageAsync;
import com.obleren.stravel.async.UpdateActivityAsync;
import com.obleren.stravel.database.BadgeDataSource;
import com.obleren.stravel.database.GoalDataSource;
import com.obleren.stravel.database.JourneyDataSource;
import com.obleren.stravel.models.Badge;
import com.obleren.stravel.models.Goal;
import com.obleren.stravel.models.ImageInfo;
import com.obleren.stravel.models.Journey;
import com.obleren.stravel.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Recent journeys, badges and goals, as the local tables hold them. With a stored user each
 * resume refreshes the tables from the backend, then shows them again.
 */
public class ActivityFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drawing before the refresh keeps the stored data on screen while the network call runs;
		// with no stored user this is the only draw.
		updateActivity();
		if (User.LoadDetails(getActivity().getApplicationContext()) != null) {
			UpdateActivityAsync update = new UpdateActivityAsync();
			update.attach(this);
			update.execute();
		}
	}

	/**
	 * The view may be gone when the update finishes, so nothing is shown then.
	 */
	public void updateActivity() {
		View view = getView();
		if (view == null) {
			return;
		}
		// Each source is opened, read and closed before the next one is opened, and all lists are
		// read before any view is touched.
		JourneyDataSource journeyDS = new JourneyDataSource(getActivity());
		journeyDS.open();
		List<Journey> journeys = journeyDS.getJourneys();
		journeyDS.close();

		BadgeDataSource badgeDS = new BadgeDataSource(getActivity());
		badgeDS.open();
		List<Badge> earned = badgeDS.getEarnedBadges();
		List<Badge> unearned = badgeDS.getUnearnedBadges();
		badgeDS.close();

		GoalDataSource goalDS = new GoalDataSource(getActivity());
		goalDS.open();
		List<Goal> goals = goalDS.getGoals();
		goalDS.close();

		LinearLayout journeyList = (LinearLayout) view.findViewById(R.id.recent_journeys);
		// Clearing first keeps rows from piling up, since this runs on every resume and again
		// after each refresh.
		journeyList.removeAllViews();
		for (Journey journey : journeys) {
			addRow(journeyList, journey.getDate() + "  " + journey.getDistance() + " miles  "
					+ journey.getBikeMiles() + " BikeMiles");
		}

		// Both badge lists share this one list, so a single ImageAsync run covers the icons of
		// every badge row.
		List<ImageInfo> images = new ArrayList<ImageInfo>();
		addBadges((LinearLayout) view.findViewById(R.id.earned), earned, images);
		addBadges((LinearLayout) view.findViewById(R.id.unearned), unearned, images);

		LinearLayout goalList = (LinearLayout) view.findViewById(R.id.goals);
		goalList.removeAllViews();
		for (Goal goal : goals) {
			addRow(goalList, goal.getTitle() + ": " + goal.getDescription() + " (target " + goal.getTarget()
					+ ", " + goal.getProgress() + "%)");
		}

		ImageAsync imageAsync = new ImageAsync(getActivity());
		// A new task is made on every draw because an AsyncTask instance can be executed only
		// once.
		imageAsync.execute(images);
	}

	/**
	 * Each badge row gets an empty ImageView before its text. That view is recorded with the file
	 * name "badge-<id>.png", e.g. "badge-7.png" for id 7, so each badge's icon has its own file,
	 * and with the badge's image path.
	 */
	private void addBadges(LinearLayout list, List<Badge> badges, List<ImageInfo> images) {
		list.removeAllViews();
		for (Badge badge : badges) {
			LinearLayout row = new LinearLayout(getActivity());
			ImageView image = new ImageView(getActivity());
			row.addView(image);
			addRow(row, badge.getTitle() + ": " + badge.getDescription() + " (" + badge.getProgress() + "%)");
			list.addView(row);

			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImageView(image);
			imageInfo.setFilename("badge-" + badge.getId() + ".png");
			imageInfo.setImageURL(badge.getImageUrl());
			images.add(imageInfo);
		}
	}

	/**
	 * Each line of text becomes one plain TextView with no styling.
	 */
	private void addRow(LinearLayout list, String text) {
		TextView row = new TextView(getActivity());
		row.setText(text);
		list.addView(row);
	}
}
