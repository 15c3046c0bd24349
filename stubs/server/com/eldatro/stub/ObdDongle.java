// The OBD Bluetooth dongle stand-in (a device, a plain stand-in): it shows up in Bluetooth discovery
// through Robolectric's BluetoothAdapter, and once the app connects its RFCOMM socket it answers over
// Robolectric's BluetoothSocket streams: the "$..*" frames that ObdController/OBDBase send, the generic
// PID requests inside them ("16": modes 01, 03, 04 -> "17"), and plain ELM327 AT/PID text commands.
// The car state it reports moves over time while `driving` (speed, rpm, coolant, fuel, distance...);
// tests may set any value, and set fault codes (raised with a "14" frame, read with mode 03, cleared
// with mode 04 or the "15" command). As a phone's Bluetooth stack does, it broadcasts the link's
// ACL_CONNECTED / ACL_DISCONNECTED when the app's socket session starts and ends.
package com.eldatro.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ObdDongle {
	public static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** How often the car state moves and a streamed "05" frame goes out, in ms. */
	public static final long TICK = 500;

	public final String name;
	public final String address;
	/** The 11-character serial that every frame carries; characters 1-2 give the protocol version. */
	public final String deviceId;
	public final BluetoothDevice device;

	// ---- the simulated car ----
	/** While true the car drives a repeating speed profile and the other values follow it. */
	public volatile boolean driving = true;
	/** While false the dongle is unplugged: not found by discovery and connecting fails. */
	public volatile boolean powered = true;
	public volatile float speed = 0;
	public volatile int rpm = 800;
	public volatile float coolant = 20;
	public volatile float percentFuel = 60;
	public volatile float load = 20;
	public volatile float bat = 12.6f;
	public volatile float ambient = 25;
	public volatile double distance = 0;
	public volatile double fuel = 0;
	public volatile float instantFuel = 0;
	public volatile long tripTime = 0, idleTime = 0, stopTime = 0;
	/** Current fault codes as the frames carry them: 4 hex digits, e.g. "0133" for P0133. */
	public final List<String> faultCodes = Collections.synchronizedList(new ArrayList<String>());
	/** Completed trips kept on the device for history sync ("0F"): each a comma-joined "04" payload. */
	public final List<String> history = Collections.synchronizedList(new ArrayList<String>());
	/** Every command the app sent, as received (frames without "$"/"*", ELM text as sent). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final long startedAt = System.currentTimeMillis();
	private long clockOffset = 0;
	private volatile boolean running;
	private volatile boolean streaming;
	private Thread thread;
	private int profileStep = 0;
	private List<String> lastReportedCodes = new ArrayList<String>();

	public ObdDongle(String name, String address, String deviceId) {
		this.name = name;
		this.address = address;
		this.deviceId = deviceId;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	/** Version 1 (V01) for serials whose characters 1-2 are "00" or "01", else 2 (V02); C/D serials are V02. */
	public int version() {
		if (deviceId.startsWith("C") || deviceId.startsWith("D")) {
			return 2;
		}
		return Integer.parseInt(deviceId.substring(1, 3)) <= 1 ? 1 : 2;
	}

	/** Switches the dongle on: it answers discovery and connections until stop(). */
	public ObdDongle start() {
		ShadowBluetoothDevice.reset();
		running = true;
		thread = new Thread(this::run, "ObdDongle-" + deviceId);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() {
		running = false;
		if (thread != null) {
			try {
				thread.join(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ShadowBluetoothDevice.reset();
	}

	/** Sets the car to a fixed state (and stops it moving by itself). */
	public void hold(float speed, int rpm, float coolant, float percentFuel) {
		driving = false;
		this.speed = speed;
		this.rpm = rpm;
		this.coolant = coolant;
		this.percentFuel = percentFuel;
	}

	// ------------------------------------------------------------------------------------------

	private void run() {
		long nextTick = System.currentTimeMillis() + TICK;
		BluetoothSocket session = null;
		InputStream sink = null;
		OutputStream feeder = null;
		StringBuilder in = new StringBuilder();
		while (running) {
			try {
				answerDiscovery();
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP);
				shadowOf(socket).setConnectException(powered ? null : new IOException("device not available"));
				if (session == null && powered && socket.isConnected()) {
					session = socket;
					sink = shadowOf(socket).getOutputStreamSink();
					feeder = shadowOf(socket).getInputStreamFeeder();
					in.setLength(0);
					streaming = false;
					link(BluetoothDevice.ACTION_ACL_CONNECTED);
				}
				if (session != null && (!session.isConnected() || !powered)) {
					endSession(feeder);
					session = null;
					continue;
				}
				if (session != null) {
					while (sink.available() > 0) {
						in.append((char) sink.read());
					}
					handleInput(in, feeder);
				}
				if (System.currentTimeMillis() >= nextTick) {
					nextTick += TICK;
					tick();
					if (session != null && streaming) {
						send(feeder, "05", realtime());
					}
					if (session != null && !faultCodes.equals(lastReportedCodes)) {
						lastReportedCodes = new ArrayList<String>(faultCodes);
						send(feeder, "14", String.join(",", lastReportedCodes));
					}
				}
				Thread.sleep(20);
			} catch (IOException e) {
				// The app's side went away (its reading thread ended): the session is over.
				if (session != null) {
					endSession(feeder);
					session = null;
				}
			} catch (InterruptedException e) {
				break;
			}
		}
		if (session != null) {
			endSession(feeder);
		}
	}

	private void endSession(OutputStream feeder) {
		streaming = false;
		link(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		try {
			feeder.close();
		} catch (IOException e) {
			// already closed
		}
		// The closed socket is Robolectric's shared one: drop it so the next connect gets a new one.
		ShadowBluetoothDevice.reset();
	}

	/** The phone's Bluetooth stack tells the app that the link to the dongle came up or went down. */
	private void link(String action) {
		final Context app = RuntimeEnvironment.getApplication();
		new Handler(Looper.getMainLooper()).post(
				() -> app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)));
	}

	/** While the adapter discovers, the dongle is found once, then discovery finishes. */
	private void answerDiscovery() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!powered || !adapter.isDiscovering()) {
			return;
		}
		final Context app = RuntimeEnvironment.getApplication();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!adapter.isDiscovering()) {
				return;
			}
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothDevice.EXTRA_NAME, name));
			adapter.cancelDiscovery();
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		});
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Moves the car on by one tick. */
	synchronized void tick() {
		double hours = TICK / 3600000.0;
		if (driving) {
			// accelerate to 60, cruise, brake to a stop, idle; over and over
			int step = profileStep++ % 80;
			float target = step < 10 ? step * 6 : step < 50 ? 60 + (step % 5) : step < 60 ? (60 - (step - 50) * 6) : 0;
			speed = Math.max(0, target);
			rpm = speed == 0 ? 800 : (int) (900 + speed * 35);
			load = speed == 0 ? 18 : 25 + speed / 3;
			coolant = Math.min(90, coolant + 1);
		}
		instantFuel = speed == 0 ? (rpm > 0 ? 0.8f : 0) : 5 + speed / 20;
		if (rpm > 0) {
			distance += speed * hours;
			double used = speed == 0 ? instantFuel * hours : instantFuel * speed * hours / 100;
			fuel += used;
			if (driving) {
				percentFuel = (float) Math.max(0, percentFuel - used);
			}
			if (speed > 0) {
				tripTime++;
			} else {
				idleTime++;
			}
		} else {
			stopTime++;
		}
	}

	// ---- protocol ----

	private void handleInput(StringBuilder in, OutputStream out) throws IOException {
		while (true) {
			int start = in.indexOf("$");
			int cr = in.indexOf("\r");
			if (start == 0) {
				int end = in.indexOf("*");
				if (end < 0) {
					return;
				}
				String frame = in.substring(1, end);
				in.delete(0, end + 1);
				received.add(frame);
				handleFrame(frame, out);
			} else if (cr >= 0 && (start < 0 || cr < start)) {
				String line = in.substring(0, cr).trim();
				in.delete(0, cr + 1);
				if (!line.isEmpty()) {
					received.add(line);
					write(out, elm(line.toUpperCase(Locale.ROOT).replace(" ", "")) + "\r\r>");
				}
			} else if (start > 0) {
				in.delete(0, start);
			} else {
				return;
			}
		}
	}

	/** One "$" frame without its "$" and "*": cmd(2) + serial(11) + length(2) + data + checksum(2). */
	private void handleFrame(String frame, OutputStream out) throws IOException {
		if (frame.length() < 17) {
			return;
		}
		String body = frame.substring(0, frame.length() - 2);
		if (!frame.substring(frame.length() - 2).equals(checkSum(body))) {
			return;
		}
		String cmd = body.substring(0, 2);
		if (!body.substring(2, 13).equals(deviceId)) {
			// another device's command: not for this dongle
			return;
		}
		String data = body.substring(15);
		switch (cmd) {
		case "01": // realtime data: one now, then streamed
			streaming = true;
			send(out, "05", realtime());
			break;
		case "0D": // start-up record
			send(out, "0E", version() == 1 ? String.valueOf((System.currentTimeMillis() - startedAt) / 1000)
					: timeString(deviceNow()));
			break;
		case "03": // set the device clock
			clockOffset = parseTime(data) - System.currentTimeMillis();
			send(out, "00", "03,0");
			break;
		case "0F": // history since a time, then the start-up record closes the sync
			send(out, "00", "0F,0");
			long from = version() == 1 ? Long.parseLong(data) : parseTime(data);
			synchronized (history) {
				for (String record : history) {
					long t = version() == 1 ? Long.parseLong(record.split(",")[0]) : parseTime(record.split(",")[0]);
					if (t >= from) {
						send(out, "04", record);
					}
				}
			}
			if (!faultCodes.isEmpty()) {
				send(out, "06", (version() == 1 ? String.valueOf((System.currentTimeMillis() - startedAt) / 1000)
						: timeString(deviceNow())) + "," + String.join(",", faultCodes));
			}
			send(out, "0E", version() == 1 ? String.valueOf((System.currentTimeMillis() - startedAt) / 1000)
					: timeString(deviceNow()));
			break;
		case "13": // diagnose
		case "19": // current fault codes
			lastReportedCodes = new ArrayList<String>(faultCodes);
			send(out, "14", String.join(",", lastReportedCodes));
			break;
		case "15": // clear fault codes
			faultCodes.clear();
			lastReportedCodes = new ArrayList<String>();
			send(out, "00", "15,0");
			break;
		case "16": // generic OBD request
			String answer = obd(data);
			if (answer != null) {
				send(out, "17", answer);
			}
			break;
		default:
			send(out, "00", cmd + ",1");
			break;
		}
	}

	/** Answers an ELM327 text command. */
	private String elm(String line) {
		if (line.startsWith("AT")) {
			if (line.equals("ATZ") || line.equals("ATI")) {
				return "ELM327 v1.5";
			}
			if (line.equals("ATRV")) {
				return String.format(Locale.ROOT, "%.1fV", bat);
			}
			return "OK";
		}
		String answer = obd(line);
		if (answer == null) {
			return "NO DATA";
		}
		StringBuilder spaced = new StringBuilder();
		for (int i = 0; i < answer.length(); i += 2) {
			spaced.append(i == 0 ? "" : " ").append(answer, i, Math.min(i + 2, answer.length()));
		}
		return spaced.toString();
	}

	/** Mode 01 PIDs, mode 03 (stored codes) and mode 04 (clear): the hex answer, or null when unsupported. */
	synchronized String obd(String request) {
		if (request.startsWith("03")) {
			return "43" + String.join("", faultCodes);
		}
		if (request.startsWith("04")) {
			faultCodes.clear();
			return "44";
		}
		if (!request.startsWith("01") || request.length() < 4) {
			return null;
		}
		int pid = Integer.parseInt(request.substring(2, 4), 16);
		String value = pid(pid);
		return value == null ? null : "41" + request.substring(2, 4) + value;
	}

	private static final int[] SUPPORTED = { 0x03, 0x04, 0x05, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12,
			0x1C, 0x1F, 0x20, 0x21, 0x2F, 0x33, 0x40, 0x42, 0x46, 0x51 };

	private String pid(int pid) {
		switch (pid) {
		case 0x00:
		case 0x20:
		case 0x40:
			long bits = 0;
			for (int p : SUPPORTED) {
				if (p > pid && p <= pid + 32) {
					bits |= 1L << (32 - (p - pid));
				}
			}
			return String.format("%08X", bits);
		case 0x03:
			return "0200";
		case 0x04:
			return hex1(load * 255 / 100);
		case 0x05:
			return hex1(coolant + 40);
		case 0x0A:
			return hex1(100);
		case 0x0B:
			return hex1(35 + load / 2);
		case 0x0C:
			return hex2(rpm * 4);
		case 0x0D:
			return hex1(speed);
		case 0x0E:
			return hex1((10 + 64) * 2);
		case 0x0F:
			return hex1(ambient + 15 + 40);
		case 0x10:
			return hex2(rpm * load / 40);
		case 0x11:
			return hex1(Math.min(100, load + speed / 4) * 255 / 100);
		case 0x12:
			return "01";
		case 0x1C:
			return "06";
		case 0x1F:
			return hex2(tripTime + idleTime);
		case 0x21:
			return hex2(faultCodes.isEmpty() ? 0 : distance);
		case 0x2F:
			return hex1(percentFuel * 255 / 100);
		case 0x33:
			return hex1(101);
		case 0x42:
			return hex2(bat * 1000);
		case 0x46:
			return hex1(ambient + 40);
		case 0x51:
			return "01";
		}
		return null;
	}

	private static String hex1(double v) {
		return String.format("%02X", Math.max(0, Math.min(255, (int) v)));
	}

	private static String hex2(double v) {
		return String.format("%04X", Math.max(0, Math.min(65535, (int) v)));
	}

	/** The "05" payload: 15 fields for V01, 18 for V02. */
	synchronized String realtime() {
		StringBuilder s = new StringBuilder();
		s.append(fmt(speed)).append(',').append(rpm).append(',').append(fmt(coolant)).append(',')
				.append(fmt(percentFuel)).append(',').append(fmt(load)).append(',').append(fmt(bat)).append(',')
				.append(tripTime).append(',').append(idleTime).append(',').append(stopTime).append(',')
				.append(fmt(instantFuel)).append(',').append(fmt((float) distance)).append(',')
				.append(fmt((float) fuel)).append(',')
				.append(fmt(distance > 0 ? (float) (fuel * 100 / distance) : 0)).append(",1.0,0");
		if (version() == 2) {
			s.append(',').append(fmt(instantFuel)).append(',').append(fmt((float) fuel)).append(',')
					.append(fmt(distance > 0 ? (float) (fuel * 100 / distance) : 0));
		}
		return s.toString();
	}

	private static String fmt(float v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private long deviceNow() {
		return System.currentTimeMillis() + clockOffset;
	}

	static String timeString(long time) {
		return new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(new Date(time));
	}

	static long parseTime(String s) {
		try {
			return new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).parse(s).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** A frame to the app: "$" + type + serial + length(2) + payload + checksum + "*". */
	void send(OutputStream out, String type, String payload) throws IOException {
		String body = type + deviceId + String.format("%02X", payload.length() & 0xFF) + payload;
		write(out, "$" + body + checkSum(body) + "*");
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes());
		out.flush();
	}

	static String checkSum(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			sum += s.charAt(i);
		}
		return String.format("%02X", sum & 0xFF);
	}
}
