/*
 * Reads vehicle speed from a paired ELM327 OBD-II adapter over a Bluetooth serial socket and turns
 * each reading into distance travelled since the previous reading. waitForOdometryData is the
 * single polling entry point. With no open streams it calls attemptConnection and pauses. On the
 * first call with a connection it runs the adapter reset and setup sequence. Later calls send the
 * speed query and parse the reply. The socket, the streams, initialized and errorsCount are shared
 * state; a preference change, an I/O failure or repeated bad replies drop them, so a later poll
 * reconnects or reinitializes.
 */
package com.melbelix.pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class ELMOdometryProvider implements OdometerService.IOdometryProvider,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Created on the first getInstance call; the context passed then supplies the preferences for
	 * the whole process.
	 */
	private static ELMOdometryProvider instance = null;

	/**
	 * Wall-clock milliseconds of the previous successful speed read; 0 means none yet, so the
	 * first reading reports zero distance.
	 */
	private long lastFixTime = 0;
	/**
	 * Count of unparseable speed replies; once it exceeds 3, the next poll reruns setup, and setup
	 * resets it to 0.
	 */
	private int errorsCount = 0;

	/**
	 * Bluetooth address from pref_ELM327Device; when it is empty, no bonded device matches and no
	 * connection is made.
	 */
	private String mDeviceAddress;
	private BluetoothSocket mSocket;
	/**
	 * Standard Serial Port Profile UUID, used to open the RFCOMM channel to the adapter.
	 */
	public static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private SharedPreferences prefs;

	/**
	 * Both streams are non-null only while connected, and waitForOdometryData treats that as the
	 * connected state.
	 */
	InputStream in = null;
	OutputStream out = null;

	/**
	 * True once reset, protocol selection and the first query have run on the current connection.
	 */
	boolean initialized = false;

	public static OdometerService.IOdometryProvider getInstance(OdometerService context) {
		if (instance == null) {
			instance = new ELMOdometryProvider(context);
		}
		return instance;

	}

	private ELMOdometryProvider(OdometerService context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		mDeviceAddress = prefs.getString("pref_ELM327Device", "");
	}

	/**
	 * Switching adapters closes the socket and clears initialized, so the next poll connects to
	 * the new address and reruns setup.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_ELM327Device")) {
			stop();
			mDeviceAddress = prefs.getString("pref_ELM327Device", "");
			initialized = false;
		}
	}

	@Override
	protected void finalize() {
		stop();
	}

	/**
	 * Nulling the streams is what sends the next waitForOdometryData call back to
	 * attemptConnection.
	 */
	public void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
				in = null;
				out = null;
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Always returns an object; every path except a successful speed read returns zero speed and
	 * zero distance.
	 */
	public OdometryData waitForOdometryData() throws InterruptedException {

		// Repeated bad replies suggest the adapter lost its setup, so setup runs again below.
		if (errorsCount > 3) {
			initialized = false;
		}
		if (in != null && out != null) {
			try {
				if (initialized) {
					// /01 0D speed
					// 7E8 03 41 0D 00
					String resp = executeELMCommand(out, in, "01 0D", 300);
					OdometryData result = new OdometryData();
					result.speed = extractSpeed(resp);
					long currentTime = System.currentTimeMillis();
					// Speed is in km/h and diff is in ms, so dividing by 3600000 gives km; e.g. 60
					// km/h over 1000 ms gives 60*1000/3600000 ≈ 0.0167 km.
					if (lastFixTime > 0) {
						long diff = currentTime - lastFixTime;
						// suppose no more than 15 seconds without data
						if (diff < 15000) {
							result.distance = result.speed * diff / 3600000; // hours
						} else {
							result.distance = 0;
						}
					} else {
						result.distance = 0;
					}
					lastFixTime = currentTime;
					return result;
				} else {
					// прочитаем заголовок
					errorsCount = 0;
					executeELMCommand(out, in, "ATZ", 1000);
					// не будем проверять,
					// возможно потребуется более расширенная логика - отдельные
					// таймауты
					// на каждую операцию
					executeELMCommand(out, in, "ATSP0", 1000);
					// отправим запрос
					executeELMCommand(out, in, "01 0D", 15000);
					initialized = true;
				}
			} catch (IOException e) {
				// Any I/O failure drops the connection completely, so the next poll reconnects and
				// then repeats setup.
				try {
					mSocket.close();
				} catch (IOException e1) {
				}
				in = null;
				out = null;
				initialized = false;
			}
		} else {
			// The return value is ignored and this poll returns zeros whether or not the
			// connection succeeds; the 1 s sleep limits how often retries happen.
			attemptConnection();
			Thread.sleep(1000); // иначе коннекты сыпятся как горох
		}
		OdometryData result = new OdometryData();
		result.distance = 0;
		result.speed = 0;
		return result;
	}

	/**
	 * Finds the last "41 0D" and parses the two hex digits that follow it after a space; e.g. "7E8
	 * 03 41 0D 3C" gives 0x3C = 60. A missing marker, a short reply or non-hex text counts an
	 * error and yields 0.
	 */
	private double extractSpeed(String response) {
		double result = 0;
		try {
			int ps = response.lastIndexOf("41 0D");
			if (ps >= 0) {
				result = Integer.parseInt(response.substring(ps + 6, ps + 8),
						16);
			} else {
				errorsCount++;
			}
		} catch (NumberFormatException e) {
			errorsCount++;
		} catch (IndexOutOfBoundsException e) {
			errorsCount++;
		}
		return result;
	}

	/**
	 * Discards unread bytes from an earlier reply, then sends the command. It sleeps the full
	 * timeout whether or not the reply has already arrived, then reads up to the prompt. The
	 * timeout is therefore a fixed delay, not a limit.
	 */
	private String executeELMCommand(OutputStream out, InputStream in,
			String command, int timeout) throws IOException, InterruptedException {
		// пропустим остаток старого ответа
		in.skip(in.available());
		sendELMCommand(out, command);
		Thread.sleep(timeout);
		return getELMResponse(in);
	}

	private void sendELMCommand(OutputStream out, String command)
			throws IOException {
		// The adapter takes a command as ending at a carriage return.
		out.write((command + "\r").getBytes());
		out.flush();
	}

	/**
	 * Blocks reading byte by byte until the '>' prompt, which is excluded from the result. End of
	 * stream becomes an IOException, so the caller drops the connection.
	 */
	private String getELMResponse(InputStream in) throws IOException {
		StringBuilder builder = new StringBuilder();
		int read;
		while ((read = in.read()) != '>') {
			if (read == -1) {
				// end of stream: the prompt will never arrive
				throw new IOException("End of stream");
			}
			builder.append((char) (byte) read);
		}
		return builder.toString();
	}

	/**
	 * Picks the bonded device whose address equals mDeviceAddress and cancels any discovery,
	 * because an active discovery slows connecting. It then opens an insecure RFCOMM socket on
	 * SPP_UUID and keeps its streams. On failure the socket is closed and in and out stay null.
	 */
	private boolean attemptConnection() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		boolean result = false;
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				BluetoothDevice mBluetoothDevice = null;
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
						.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						if (device.getAddress().equals(mDeviceAddress)) {
							mBluetoothDevice = device;
						}
					}
				}

				if (mBluetoothDevice != null) {
					try {
						mBluetoothAdapter.cancelDiscovery();

						mSocket = mBluetoothDevice
								.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
						mSocket.connect();
						in = mSocket.getInputStream();
						out = mSocket.getOutputStream();
						result = true;
					} catch (IOException e1) {
						try {
							if (mSocket != null) {
								mSocket.close();
							}
						} catch (IOException e2) {
						}
					}
				}
			}
		}
		return result;
	}

}
