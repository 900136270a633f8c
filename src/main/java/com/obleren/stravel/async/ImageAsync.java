/*
 * Downloads images in the background, resolving each relative path against the webURL string
 * resource, and saves each decoded bitmap as a PNG in app-private storage under the entry's
 * filename. On the UI thread it puts every successfully loaded drawable into its ImageView. Each
 * ImageInfo yields one Result, in input order.
 */
package com.obleren.stravel.async;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.obleren.stravel.R;
import com.obleren.stravel.models.ImageInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ImageAsync extends AsyncTask<List<ImageInfo>, Integer, Boolean> {

	Activity mActivity;

	public ImageAsync(Activity activity) {
		mActivity = activity;
	}

	List<ImageInfo> imageInfo;
	List<Result> results = new ArrayList<Result>();

	@Override
	protected Boolean doInBackground(List<ImageInfo>... params) {

		// Only the first list argument is read; any further lists passed to execute are ignored.
		imageInfo = params[0];
		Drawable drawable;
		for (ImageInfo img : imageInfo) {

			Result result = new Result();

			// A null or empty path fails the entry without any network request.
			if (img.getImageURL() != null && !img.getImageURL().equals("")) {
				try {
					InputStream is;

					Log.d("Pleasecycle", mActivity.getResources().getString(R.string.webURL) + img.getImageURL());

					is = (InputStream) new URL(mActivity.getResources().getString(R.string.webURL) + img.getImageURL()).getContent();

					drawable = Drawable.createFromStream(is, "imagename");
					is.close();
					// createFromStream returns null for data it cannot decode; throwing here sends
					// that case through the same failure path as a network error.
					if (drawable == null) {
						throw new IOException("Not an image");
					}
					result.drawable = drawable;

					//Save drawable locally
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					FileOutputStream out = mActivity.openFileOutput(img.getFilename(), Context.MODE_PRIVATE);
					try {
						// The quality value of 100 is ignored for PNG, which is lossless; the
						// finally block closes the file even if compression throws.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
					result.success = true;
					// The view is recorded only on success, so onPostExecute touches no view
					// belonging to a failed entry.
					result.imageView = img.getImageView();

				} catch (MalformedURLException e) {
					Log.w("Avatar", "Unable to get image, malformed url");
					result.success = false;
				} catch (IOException e) {
					Log.w("Avatar", "Unable to get image, can't reach URL");
					Log.e("Avatar", e.toString());
					result.success = false;
				}
			} else {
				result.success = false;
			}
			results.add(result);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean complete) {
		if (complete) {
			for (Result result : results) {
				if (result.success && result.imageView != null)
					result.imageView.setImageDrawable(result.drawable);
			}
		}
	}

	public class LoggingHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			Log.i("RestUtilImpl", "Verifying certificate for " + hostname);
			return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(hostname, session);
		}

	}

	/**
	 * Per-image outcome carried from the background thread to onPostExecute.
	 */
	protected class Result {
		Drawable drawable;
		boolean success;
		ImageView imageView;
	}

}
