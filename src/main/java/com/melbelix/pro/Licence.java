/*
 * Tracks a free trial mileage allowance and a registration key, both kept in default
 * SharedPreferences. The first creation stores a random installation id. It loads mileage and
 * parses the key, and parses the key again whenever pref_licence changes. While unregistered,
 * addMileage accumulates kilometres, and isValid fails beyond 20 km; writeMileage must be called
 * to persist them. A registered key starts a background thread that reports installation id, key
 * and reason to a server, retrying with growing delays, and clears the key if the reply contains
 * REVOKED.
 */
package com.melbelix.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Licence implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final double FREE_MILEAGE = 20;
	private static Licence instance = null;
	private Context mContext;
	/**
	 * Parsed key; 0 means absent or unparseable.
	 */
	long mKey;
	String mInstallation;
	private SharedPreferences mPrefs;
	/**
	 * Kilometres used while unregistered; kept in memory and saved only by writeMileage.
	 */
	volatile float mMileage;
	/**
	 * Set by the checking thread on revocation; cleared by initLicence and notifyLicenceRevoked.
	 */
	volatile boolean revoked = false;

	public static Licence getInstance(Context context) {
		if (instance == null) {
			instance = new Licence(context);
		}
		return instance;
	}

	/**
	 * apply writes to memory at once, so the getString below already sees the new id.
	 */
	private Licence(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (!mPrefs.contains("pref_installation")) {
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("pref_installation", UUID.randomUUID().toString());
			// Apply the edits!
			editor.apply();
		}
		mMileage = mPrefs.getFloat("pref_mileage", 0.0f);
		mInstallation = mPrefs.getString("pref_installation", "");
		initLicence(mPrefs.getString("pref_licence", ""));
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void finalize() throws Throwable {
		writeMileage();
		super.finalize();
	}

	/**
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
	 *      java.lang.String)
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_licence")) {
			//TODO: may be notify about activation
			initLicence(mPrefs.getString("pref_licence", ""));
		}
	}

	public void writeMileage() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putFloat("pref_mileage", mMileage);
		// Apply the edits!
		editor.apply();
	}

	/**
	 * Registered installs accrue no mileage.
	 */
	public void addMileage(double km) {
		if (!isRegistered()) {
			mMileage += (float) km;
		}
	}

	/**
	 * For example, mileage 20.5 gives 20 - 20.5 < 0, which is invalid unless registered; exactly
	 * 20 is still valid.
	 */
	public boolean isValid() {
		if (FREE_MILEAGE - mMileage < 0) {
			if (!isRegistered()) {
				return false;
			}
		}
		return true;
	}

	public boolean isRegistered() {
		return (mKey != 0) && ((mKey % 11) * 19 == 0)
				&& (mKey / 11) * 19 > 30000;
	}

	public boolean wasRevoked() {
		return revoked;
	}

	public void notifyMileageLimits() {
		double rest = FREE_MILEAGE - mMileage;
		String msg;
		// When 0.1 km or less remains, or the allowance is used up, the "over" message replaces
		// the count.
		if (rest > 0.1) {
			msg = String
					.format(mContext.getString(R.string.demo_km_left_format),
							rest);
		} else {
			msg = mContext.getString(R.string.demo_mileage_over);
		}

		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	public void notifyLicenceRevoked() {
		revoked = false;
		Toast.makeText(mContext, mContext.getString(R.string.licence_revoked),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The key text is reversed before hex parsing, so "a1" parses as 0x1a = 26. Empty or non-hex
	 * text gives 0, which isRegistered rejects.
	 */
	private void initLicence(String userKey) {
		StringBuilder builder = new StringBuilder(userKey);
		builder.reverse();
		try {
			mKey = Long.parseLong(builder.toString(), 16);
		} catch (NumberFormatException e) {
			mKey = 0;
		}
		revoked = false;
		forceLicenceCheck("init");
	}

	/**
	 * Only registered keys are checked, and each call starts a new thread.
	 */
	public void forceLicenceCheck(String reason) {
		if (isRegistered()) {
			Thread runnable = new Thread(new Woodpecker(reason));
			runnable.start();
		}
	}

	private class Woodpecker implements Runnable {

		/**
		 * Retry delay in ms, multiplied by 1.5 after each failure.
		 */
		long mDelay = 5000;
		String mReason;

		Woodpecker(String reason) {
			mReason = reason;
		}

		/**
		 * Returns true only after an HTTP 200 body has been fully read. A malformed URL or a
		 * connection or read failure returns false, so run retries.
		 */
		private boolean tryToNotify() {
			boolean result = false;
			StringBuilder urlStr = new StringBuilder();
			StringBuilder buffer = new StringBuilder();
			urlStr.append(mContext.getString(R.string.licence_base_url))
					.append("?").append("installation=").append(mInstallation)
					.append("&").append("key=").append(mKey).append("&")
					.append("why=").append(mReason);
			URL url;
			try {
				url = new URL(urlStr.toString());
			} catch (MalformedURLException e) {
				return result;
			}
			HttpURLConnection urlConnection;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				return result;
			}

			try {
				if (url.getHost().equals(urlConnection.getURL().getHost())
						&& (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)) {

					InputStream in = urlConnection.getInputStream();
					int b;
					while ((b = in.read()) != -1) {
						buffer.append((char) b);
					}
					// Zeroing the key makes isRegistered false, so mileage counts again.
					if (buffer.toString().contains("REVOKED")) {
						mKey = 0;
						revoked = true;
					}
					result = true;
				}
			} catch (IOException e) {
			} finally {
				urlConnection.disconnect();
			}
			return result;
		}

		/**
		 * Sleeps 7500, 11250, 16875 ms and so on between attempts; the delay stops growing once it
		 * reaches an hour or more. An interrupt ends the thread without retrying.
		 */
		public void run() {
			try {
				while (!tryToNotify()) {
					if (mDelay < 3600000) {
						mDelay *= 1.5;
					}
					Thread.sleep(mDelay);
				}
			} catch (InterruptedException e) {
			}
		}

	}

}
