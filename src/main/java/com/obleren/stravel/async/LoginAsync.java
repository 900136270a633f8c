/*
 * Logs a user in to the server on a background thread, either with the username and password typed
 * into the login dialog or with a Facebook user's id and profile. attach must be called before
 * execute, because onPreExecute shows a progress dialog on the stored activity and reads the
 * dialog's fields through the stored view. doInBackground returns a message that onPostExecute
 * shows as a toast. On success the user is saved, the fragment is marked logged in and dismissed,
 * and a safety notice is shown when the stored terms version is below 1.
 */
package com.obleren.stravel.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.LoginDialogFragment;
import com.obleren.stravel.R;
import com.obleren.stravel.models.User;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsync extends AsyncTask<String, Integer, String> {

	private FragmentActivity mActivity;
	private View mView;
	private LoginDialogFragment mFragment;

	private ProgressDialog mDialog;

	private String mUsername;
	private String mPassword;

	private String facebookId = null;
	private GraphUser graphUser;

	public void attach(LoginDialogFragment loginDialogFragment) {
		mFragment = loginDialogFragment;
		mActivity = loginDialogFragment.getActivity();
		mView = loginDialogFragment.getView();
	}

	/**
	 * Supplying a GraphUser sets facebookId, which switches checkZapp to the Facebook login
	 * endpoint.
	 */
	public void attach(LoginDialogFragment loginDialogFragment, GraphUser user) {
		mFragment = loginDialogFragment;
		mActivity = loginDialogFragment.getActivity();
		mView = loginDialogFragment.getView();

		this.facebookId = user.getId();
		this.graphUser = user;
	}

	@Override
	protected String doInBackground(String... params) {

		// checkZapp's boolean result is not used here; the outcome reaches the UI through the
		// message and the fragment's logged-in flag.
		ReturnValues rValues = new ReturnValues("", false);
		checkZapp(rValues);

		return rValues.getMessage();
	}

	@Override
	protected void onPostExecute(String result) {
		// The progress dialog from onPreExecute is closed and the fragment's logging-in flag
		// cleared before the result is reported.
		if (mDialog.isShowing())
			mDialog.dismiss();

		mFragment.setLoggingin(false);
		B2Functions.MakeToast(mActivity, result);

		if (mFragment.isLoggedin()) {
			mFragment.dismiss();

			SharedPreferences prefs = mActivity.getSharedPreferences("TandCs", Context.MODE_PRIVATE);
			int version = prefs.getInt("version", 0);

			// A missing preference reads as 0, so a first login shows the notice; its OK button
			// only closes the dialog.
			if (version < 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(mActivity.getResources().getString(R.string.TandC)).setTitle("Your Safety");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						return;
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();

			}
		}
	}

	@Override
	protected void onPreExecute() {

		mDialog = new ProgressDialog(mActivity);
		mDialog.setMessage("Logging in");
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();

		// Credentials are read here, on the UI thread, because doInBackground must not touch
		// views; they are used only when facebookId is null.
		EditText usernameEdit = (EditText) mView.findViewById(R.id.username);
		mUsername = usernameEdit.getText().toString();
		EditText passwordEdit = (EditText) mView.findViewById(R.id.password);
		mPassword = passwordEdit.getText().toString();
	}

	protected boolean checkZapp(ReturnValues rValues) {

		List<NameValuePair> nameValuePairs;
		String response = null;
		if (facebookId == null) {
			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", mUsername));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			try {
				String webURL = mActivity.getResources().getString(R.string.zappAPI);
				webURL += "/login";
				response = B2HTTPRequest.HttpPostRequest(webURL, nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The Facebook profile goes to the server as a JSON string in a single user_profile
			// field holding email, first name and last name.
			JSONObject userProfile = new JSONObject();
			try {
				userProfile.put("email", graphUser.getProperty("email").toString());
				userProfile.put("first_name", graphUser.getFirstName());
				userProfile.put("last_name", graphUser.getLastName());
			} catch (JSONException e) {
				Log.e("stravel", "Error building Facebook data JSON");
			}

			nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("facebookId", facebookId));
			nameValuePairs.add(new BasicNameValuePair("user_profile", userProfile.toString()));
			try {
				String webURL = mActivity.getResources().getString(R.string.zappAPI);
				webURL += "/facebook-login";
				response = B2HTTPRequest.HttpPostRequest(webURL, nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		boolean success = false;

		// A null response means the request threw or returned nothing; the user then sees a
		// connection error instead of a server message.
		if (response != null) {
			rValues.setMessage(B2HTTPRequest.getMessage(response));
			// The server's continue value is cast straight to Boolean and stored as noUser.
			rValues.setNoUser((Boolean) B2HTTPRequest.getValue(response, "continue"));

			success = B2HTTPRequest.wasSuccessful(response);
			if (success) {
				User user = new User();
				// The response's User object is turned into a User and saved, then the message is
				// replaced so that a successful login always shows Logged in.
				user.Create(B2HTTPRequest.getObject(response, "User"), User.Zapp);
				user.SaveDetails(mActivity.getApplicationContext());

				mFragment.setLoggedin(true);
				rValues.setMessage("Logged in");
			}
		} else {
			Log.d("pleasecycle", "No response from login server");
			rValues.setMessage("Unable to connect login server");
		}
		return success;
	}

	/**
	 * Holder filled by checkZapp so that doInBackground can return the message; it also carries
	 * the server's continue flag.
	 */
	public static class ReturnValues {
		String message;
		Boolean noUser;

		public ReturnValues(String message, Boolean noUser) {
			this.message = message;
			this.noUser = noUser;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public Boolean getNoUser() {
			return noUser;
		}

		public void setNoUser(Boolean noUser) {
			this.noUser = noUser;
		}
	}
}
