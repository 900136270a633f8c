/*
 * Static helpers shared across the app: toasts that can be raised from any thread, and two digests
 * used to sign backend requests. show() runs the toast at once when called on the main thread, and
 * otherwise posts it to a Handler on the main looper, so background tasks may call MakeToast
 * directly. getSalt digests all values as one continuous byte stream. sha1 computes a keyed HMAC
 * and hex-encodes it.
 */
package com.obleren.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: toasts, and the salt and keyed SHA-1 hash that sign requests to the backend.
 */
public class B2Functions {

	public static void MakeToast(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void MakeLongToast(Context context, String text) {
		show(context, text, Toast.LENGTH_LONG);
	}

	/** A toast needs the main thread: from another thread it is posted there. */
	private static void show(final Context context, final String text, final int duration) {
		Runnable toast = new Runnable() {
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			new Handler(Looper.getMainLooper()).post(toast);
		}
	}

	/**
	 * Base64 of the SHA-1 digest of the values joined in order. Base64.DEFAULT ends the text with
	 * a line break, which callers strip.
	 */
	public static String getSalt(ArrayList<String> values) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		for (String value : values) {
			// No separator is inserted between values, so ["ab","c"] and ["a","bc"] give the same
			// salt, and the order of the list changes the result.
			digest.update(value.getBytes("UTF-8"));
		}
		return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
	}

	/**
	 * HMAC-SHA1 of data with key, as lower-case hex.
	 */
	public static String sha1(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
			// A negative byte is formatted as its unsigned value, e.g. -1 gives "ff", so every
			// byte yields exactly two digits and the 20-byte HMAC always gives 40 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
