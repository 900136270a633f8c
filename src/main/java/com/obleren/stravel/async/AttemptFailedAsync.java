/*
 * Retries uploading journeys that earlier failed to reach the server, off the UI thread. For each
 * stored journey it checks connectivity, signs the journey and posts it to submitjourney. On
 * success it deletes the journey's database row, reads the last line of that journey's GPS file
 * and posts it, with the server's journey id, to submitgpsdata. After every journey tried while
 * online it publishes progress, which calls the activity's updateFailed(true); when the loop ends,
 * onPostExecute calls updateFailed(false).
 */
package com.obleren.stravel.async;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.obleren.stravel.MainActivity;
import com.obleren.stravel.R;
import com.obleren.stravel.database.FailedJourneyDataSource;
import com.obleren.stravel.models.FailedJourney;
import com.obleren.stravel.models.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AttemptFailedAsync extends AsyncTask<Integer, Integer, Boolean> {

	protected MainActivity mActivity;
	/**
	 * Journeys to retry, iterated in order; the list itself is never changed here, and removal
	 * happens only in the database.
	 */
	protected List<FailedJourney> mJourneys;

	public AttemptFailedAsync(MainActivity activity, List<FailedJourney> journeys) {
		this.mActivity = activity;
		this.mJourneys = journeys;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {

		List<NameValuePair> nameValuePairs;
		String response = null;

		User user = User.LoadDetails(mActivity.getApplicationContext());
		// Taken once, so every journey in this run is signed and sent with the same Ts value, and
		// the GPS upload reuses it too.
		Long timestamp = System.currentTimeMillis();
		String hash = null;
		String userId = user.getId().toString();
		String timestampStr = timestamp.toString();
		String distance = null;

		String webURL = null;

		Resources res = mActivity.getResources();

		// A journey reached while offline is skipped without an attempt, stays in the database and
		// publishes no progress.
		for (FailedJourney failedJourney : mJourneys) {
			ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Checked again for each journey, so losing the network partway through stops the
			// remaining attempts; a null active network counts as offline.
			boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

			if (isConnected) {

				distance = failedJourney.getDistance();

				// The signed string is user id, timestamp and distance joined with no separators,
				// e.g. id 7, Ts 1000 and distance 3.2 give "710003.2"; the salt is derived from
				// the same three values.
				String hashString = userId + timestampStr + distance;
				String salt = null;
				ArrayList<String> input = new ArrayList<String>();
				input.add(userId);
				input.add(timestampStr);
				input.add(distance);

				try {
					salt = B2Functions.getSalt(input);
					// Line breaks are stripped from the salt before hashing; if salt generation
					// throws, salt stays null and is still passed to sha1.
					salt = salt.replaceAll("(\\r|\\n)", "");
				} catch (Exception e) {
					Log.e("stravel", "Error generating salt");
				}

				// Reset for each journey so a hash from the previous iteration is never sent; if
				// hashing throws, the Hash field is null.
				hash = null;
				try {
					hash = B2Functions.sha1(hashString, salt);
				} catch (Exception e) {
					Log.e("stravel", "Error generating hash");
				}

				nameValuePairs = new ArrayList<NameValuePair>(9);
				nameValuePairs.add(new BasicNameValuePair("Id", user.getId().toString()));
				nameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
				nameValuePairs.add(new BasicNameValuePair("Hash", hash));
				nameValuePairs.add(new BasicNameValuePair("Source", "Android"));
				nameValuePairs.add(new BasicNameValuePair("Method", failedJourney.getMethod()));

				// Reset so that a failed post leaves null here rather than the previous journey's
				// response.
				response = null;
				try {
					nameValuePairs.add(new BasicNameValuePair("Distance", failedJourney.getDistance()));
					nameValuePairs.add(new BasicNameValuePair("StartPoint", failedJourney.getStartPoint()));
					nameValuePairs.add(new BasicNameValuePair("EndPoint", failedJourney.getEndPoint()));
					nameValuePairs.add(new BasicNameValuePair("Type", failedJourney.getType()));

					webURL = res.getString(R.string.zappAPI);
					webURL += "/submitjourney";
					response = B2HTTPRequest.HttpPostRequest(webURL, nameValuePairs);
				}

				catch (IOException Ex) {
					Log.w("stravel", "Unable to contact API");
				} catch (Exception ex) {
					Log.e("stravel", "Error posting", ex);
				}

				// Only when wasSuccessful accepts the response is the journey deleted; otherwise
				// it stays in the database for a later run.
				if (B2HTTPRequest.wasSuccessful(response)) {
					FailedJourneyDataSource dataSource = new FailedJourneyDataSource(mActivity);
					dataSource.open();
					dataSource.deleteJourney(failedJourney.getId());
					dataSource.close();

					// The server's id for the new journey is read from its Journey object; if Id
					// is missing the exception is printed and journeyId stays null, which skips
					// the GPS upload below.
					JSONObject jObject = B2HTTPRequest.getObject(response, "Journey");
					Integer journeyId = null;
					try {
						journeyId = jObject.getInt("Id");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// GPS points are stored per local journey id, e.g. id 42 reads gps-42.data.
					String filename = String.format(Locale.UK, "gps-%d.data", failedJourney.getId());
					BufferedReader reader = null;
					String gpsData = null;
					try {
						reader = new BufferedReader(new InputStreamReader(mActivity.openFileInput(filename)));

						// Keep the last line of the file
						String line = reader.readLine();
						// An empty file leaves gpsData null, and so does a missing file, whose
						// exception is only logged.
						while (line != null) {
							gpsData = line;
							line = reader.readLine();
						}
						reader.close();
					} catch (Exception ex) {
						Log.e("stravel", "BufferedReader", ex);
					}

					// The file is removed before the upload and the upload's response is not read,
					// so this GPS data is not sent again. Without the server's journey id it stays.
					if (gpsData != null && journeyId != null) {
						mActivity.deleteFile(filename);

						// The GPS hash covers the server journey id, the shared timestamp and the
						// GPS line, joined without separators.
						String gpsHashString = journeyId.toString() + timestamp.toString() + gpsData;
						try {
							hash = B2Functions.sha1(gpsHashString, "YOUR_GPS_HASH_KEY");
						} catch (Exception e) {
							Log.e("stravel", "Error generating hash");
						}

						nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("JourneyId", journeyId.toString()));
						nameValuePairs.add(new BasicNameValuePair("GpsQueue", gpsData));
						nameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
						nameValuePairs.add(new BasicNameValuePair("Hash", hash));

						try {
							webURL = res.getString(R.string.zappAPI);
							webURL += "/submitgpsdata";
							B2HTTPRequest.HttpPostRequest(webURL, nameValuePairs);
						} catch (IOException Ex) {
							Log.w("stravel", "Unable to contact API");
						} catch (Exception ex) {
							Log.e("stravel", "Error posting", ex);
						}
					}
				}
				// Sent after each online attempt whether or not it succeeded, so the activity is
				// updated once per journey tried.
				publishProgress(1);
			}
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		mActivity.updateFailed(false);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		mActivity.updateFailed(true);
	}
}
