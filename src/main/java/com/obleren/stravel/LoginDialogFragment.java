/*
 * Logs the user in by two routes that both end in LoginAsync. The login button starts LoginAsync
 * with the fragment alone. The Facebook button opens a new SDK session asking for email; once it
 * is open, the status callback fetches the "me" user and passes it to LoginAsync. Both routes
 * share the loggingin flag, which LoginAsync clears through setLoggingin, and further presses do
 * nothing until it does. UiLifecycleHelper receives every lifecycle call, so the SDK can finish
 * its login activity and keep the session.
 */
package com.obleren.stravel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obleren.stravel.async.LoginAsync;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;

/**
 * Logs in with a username and password, or through Facebook, whose "me" user is sent on to the
 * backend. A press while a login runs is ignored.
 */
public class LoginDialogFragment extends SherlockDialogFragment {

	/**
	 * Set from the start of a login until LoginAsync clears it, so a second press cannot start a
	 * second login at the same time.
	 */
	private boolean loggingin = false;
	private boolean loggedin = false;
	private UiLifecycleHelper uiHelper;

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only a call that reports an open session starts the Graph request, and the flag
			// keeps a repeat call from starting another while a login runs.
			if (state.isOpened() && !loggingin) {
				loggingin = true;
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// No user means the Graph request gave nothing. The flag is cleared so
						// another attempt can start, and no message is shown.
						if (user == null) {
							loggingin = false;
							return;
						}
						LoginAsync login = new LoginAsync();
						login.attach(LoginDialogFragment.this, user);
						login.execute();
					}
				}).executeAsync();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is made in onCreate, so it exists before onResume and onActivityResult
		// forward to it.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Log in");
		View v = inflater.inflate(R.layout.login, container, false);
		v.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!loggingin) {
					loggingin = true;
					LoginAsync login = new LoginAsync();
					login.attach(LoginDialogFragment.this);
					login.execute();
				}
			}
		});
		v.findViewById(R.id.facebook_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every press makes a new session and makes it the active one, replacing any
				// earlier session. It opens with this fragment as the caller, so the SDK's result
				// returns through this fragment's onActivityResult.
				Session session = new Session(getActivity());
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest(LoginDialogFragment.this)
						.setPermissions(Arrays.asList("email")).setCallback(callback));
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets the SDK complete the session, which then reports its state to
		// callback.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	public void setLoggingin(boolean loggingin) {
		this.loggingin = loggingin;
	}

	public boolean isLoggedin() {
		return loggedin;
	}

	public void setLoggedin(boolean loggedin) {
		this.loggedin = loggedin;
	}
}
