/*
 * A static info tab: the view is inflated from R.layout.info without attaching it to the
 * container, leaving the pager to add it, and the fragment holds no state.
 */
package com.obleren.stravel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class InfoFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.info, container, false);
	}
}
