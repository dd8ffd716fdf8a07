// Stand-in for the Bluetooth OBD scan tool (an ELM-style J1850 VPW interface) and the motorcycle
// behind it, neither of which can be had here. It answers on the socket that ClientThread opens:
// under Robolectric the far ends of that socket's streams are ShadowBluetoothSocket's input feeder
// and output sink. It reads each command line and answers as the tool does, ending with the '>'
// prompt; ATMA streams bus frames until the next command. Every frame carries the J1850 CRC-8 and
// is computed from a vehicle state that changes with time: a ride of idling, pulling away through
// the gears, cruising and braking, with coolant warming, odometer and fuel counters running, a
// VIN, and stored trouble codes in the modules that ClearDTCs empties, which the check-engine
// tell-tale follows.
package com.caldemex.pdash;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScanTool {
	static final String VIN = "1HD1FBD135Y612345";

	private final Supervisor mSupervisor;
	private final long mStart = System.nanoTime();
	private volatile boolean mAnswering = true;
	private volatile String mSplitReplyTo = null;

	// Vehicle state
	private double mLastT = 0;
	private double mOdoCounts = 40000, mFuelCounts = 60000;
	double mSpeed, mThrottle;
	int mRpm, mGear;
	final Map<Integer, List<Integer>> mStoredCodes = new HashMap<Integer, List<Integer>>();

	/** Powers the tool up beside the dashboard: it answers each socket that ClientThread opens. */
	public static ScanTool attach(Supervisor sup) {
		final ScanTool tool = new ScanTool(sup);
		Thread watcher = new Thread("scan tool") {
			public void run() {
				tool.watch();
			}
		};
		watcher.setDaemon(true);
		watcher.start();
		return tool;
	}

	ScanTool(Supervisor sup) {
		mSupervisor = sup;
		mStoredCodes.put(0x60, new ArrayList<Integer>(Arrays.asList(0x0107, 0x0562)));  // ECM: P0107, P0562
		mStoredCodes.put(0x10, new ArrayList<Integer>(Arrays.asList(0x9004)));          // IM: B1004
		mStoredCodes.put(0x40, new ArrayList<Integer>());                               // TSSM
	}

	/** The tool goes silent (false) or answers again (true). */
	public void setAnswering(boolean answering) {
		mAnswering = answering;
	}

	/** The reply to this command comes in two parts, half a second apart, as over a slow link. */
	public void splitReplyTo(String command) {
		mSplitReplyTo = command;
	}

	private void watch() {
		BluetoothSocket current = null;
		Session session = null;
		while (true) {
			BluetoothSocket socket = socketOf(mSupervisor.mSerialThread);
			if (socket != null && socket != current) {
				if (session != null) session.mOpen = false;
				current = socket;
				ShadowBluetoothSocket far = Shadow.extract(socket);
				session = new Session(far.getOutputStreamSink(), far.getInputStreamFeeder());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static BluetoothSocket socketOf(ClientThread thread) {
		if (thread == null) return null;
		try {
			Field f = ClientThread.class.getDeclaredField("btSocket");
			f.setAccessible(true);
			return (BluetoothSocket) f.get(thread);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One connection: a reader for command lines and a responder that answers and streams. */
	private class Session {
		volatile boolean mOpen = true;
		private final LinkedBlockingQueue<String> mCommands = new LinkedBlockingQueue<String>();
		private final OutputStream mOut;
		private int mModule = 0x10;
		private volatile boolean mMonitoring = false;
		private int mNextFrame = 0;

		Session(final InputStream in, OutputStream out) {
			mOut = out;
			Thread reader = new Thread("scan tool reader") {
				public void run() {
					StringBuilder line = new StringBuilder();
					try {
						int b = 0;
						while (mOpen && b >= 0) {
							// Unflushed writes wake a blocked read only after a second, so poll.
							if (in.available() == 0) {
								Thread.sleep(5);
								continue;
							}
							b = in.read();
							if (mMonitoring) mMonitoring = false;  // any byte stops ATMA
							if (b == '\r') {
								mCommands.add(line.toString());
								line.setLength(0);
							} else if (b != '\n' && b != ' ') {
								line.append(Character.toUpperCase((char) b));
							}
						}
					} catch (IOException e) {
						// the socket closed
					} catch (InterruptedException e) {
						// stopped
					}
					mOpen = false;
				}
			};
			Thread responder = new Thread("scan tool responder") {
				public void run() {
					try {
						while (mOpen) {
							String cmd = mCommands.poll(30, TimeUnit.MILLISECONDS);
							if (!mAnswering) continue;
							if (cmd != null) {
								String reply = answer(cmd);
								if (cmd.equals(mSplitReplyTo)) {
									send(reply.substring(0, reply.length() / 2));
									Thread.sleep(500);
									reply = reply.substring(reply.length() / 2);
								}
								send(reply);
							} else if (mMonitoring) {
								send(hex(busFrame(mNextFrame++)) + "\r");
							}
						}
					} catch (IOException e) {
						// the socket closed
					} catch (InterruptedException e) {
						// stopped
					}
					mOpen = false;
				}
			};
			reader.setDaemon(true);
			responder.setDaemon(true);
			reader.start();
			responder.start();
		}

		private void send(String s) throws IOException {
			mOut.write(s.getBytes());
			mOut.flush();
		}

		private String answer(String cmd) {
			update();
			if (cmd.equals("ATMA")) {
				mMonitoring = true;
				return "";
			}
			if (cmd.equals("ATZ")) return "\r\rELM327 v1.5\r\r>";
			if (cmd.equals("ATRV")) return String.format("%.1fV\r\r>", mRpm > 1200 ? 14.2 : 12.6);
			// Only the middle header byte is kept, as the module addressed; an ELM327 sends all
			// three header bytes.
			if (cmd.startsWith("ATSH") && cmd.length() == 10) {
				mModule = Integer.parseInt(cmd.substring(6, 8), 16);
				return "OK\r\r>";
			}
			// These are acknowledged but change nothing: headers always go out as after ATH1, and
			// commands are never echoed, where an ELM327 echoes them and hides headers by default.
			if (cmd.matches("AT(E0|L0|S0|SP2|H1|AL)")) return "OK\r\r>";
			List<Integer> codes = mStoredCodes.get(mModule);
			if (cmd.matches("3C(0F|10|11)") && mModule == 0x10) {
				int seg = Integer.parseInt(cmd.substring(2), 16);
				int[] f = { 0x6C, 0xF0, mModule, 0x7C, seg, 0, 0, 0, 0, 0, 0 };
				String part = (VIN + "      ").substring(6 * (seg - 15), 6 * (seg - 15) + 6);
				for (int i = 0; i < 6; i++) f[5 + i] = part.charAt(i);
				return hex(f) + "\r\r>";
			}
			if (cmd.equals("1952FF00") && codes != null && !codes.isEmpty()) {
				StringBuilder s = new StringBuilder();
				for (int dtc : codes) {
					s.append(hex(new int[] { 0x6C, 0xF0, mModule, 0x59, dtc >> 8, dtc & 0xFF, 0x24 })).append('\r');
				}
				return s + "\r>";
			}
			if (cmd.equals("14") && codes != null) {
				codes.clear();
				return hex(new int[] { 0x6C, 0xF0, mModule, 0x54 }) + "\r\r>";
			}
			if (cmd.startsWith("2A01") && mModule == 0x10) {
				StringBuilder s = new StringBuilder();
				for (int i = 4; i + 2 <= cmd.length(); i += 2) {
					int record = Integer.parseInt(cmd.substring(i, i + 2), 16);
					if (record == 0xFF) break;
					s.append(hex(diagRecord(record))).append('\r');
				}
				return s + "\r>";
			}
			if (cmd.equals("XX")) return "?\r\r>";
			// Any other command, an unknown AT command included, gives NO DATA; an ELM327 answers
			// an AT command it does not know with a question mark.
			return "NO DATA\r\r>";
		}
	}

	/** Moves the ride on to now: a 40 s loop of idling, pulling away, cruising and braking. */
	synchronized void update() {
		double t = (System.nanoTime() - mStart) / 1e9;
		double dt = t - mLastT;
		mLastT = t;
		double c = t % 40;
		if (c < 5) { mSpeed = 0; mThrottle = 0; }
		else if (c < 25) { mSpeed = (c - 5) * 5; mThrottle = 45; }
		else if (c < 32) { mSpeed = 100; mThrottle = 20; }
		else { mSpeed = 100 - (c - 32) * 12.5; mThrottle = 0; }
		int[] ratio = { 0, 52, 36, 28, 23, 20 };
		mGear = mSpeed <= 0 ? 0 : mSpeed < 20 ? 1 : mSpeed < 40 ? 2 : mSpeed < 60 ? 3 : mSpeed < 80 ? 4 : 5;
		mRpm = mGear == 0 ? 1000 : (int) Math.max(1500, mSpeed * ratio[mGear]);
		double km = mSpeed * dt / 3600;
		mOdoCounts += km / 0.0003974;
		mFuelCounts += (0.0003 * dt + km * 0.05) / 5.475e-5;
	}

	synchronized int coolant() {
		return (int) Math.min(95, 25 + mLastT * 2);
	}

	/** The monitor stream, one frame after another in turn. */
	synchronized int[] busFrame(int n) {
		update();
		switch (n % 9) {
			case 0: case 3: return new int[] { 0x28, 0x1B, 0x10, 0x02, (mRpm * 4) >> 8, (mRpm * 4) & 0xFF };
			case 1: case 4: {
				int v = (int) (mSpeed * 128);
				return new int[] { 0x48, 0x29, 0x10, 0x02, v >> 8, v & 0xFF };
			}
			case 2: return mGear == 0 ? new int[] { 0xA8, 0x3B, 0x10, 0xA0 } : new int[] { 0xA8, 0x3B, 0x10, 0x03, 1 << mGear };
			case 5: return new int[] { 0xA8, 0x49, 0x10, 0x10, coolant() + 40 };
			case 6: {
				int odo = (int) mOdoCounts & 0xFFFF;
				return new int[] { 0xA8, 0x69, 0x10, 0x06, odo >> 8, odo & 0xFF };
			}
			case 7: {
				// Tell-tale 3, the check-engine lamp, is lit while the ECM holds trouble codes.
				boolean codes = !mStoredCodes.get(0x60).isEmpty();
				return new int[] { 0x48, 0x88, 0x10, (codes ? 0x80 : 0) | 3 };
			}
			default: {
				int fuel = (int) mFuelCounts & 0xFFFF;
				return new int[] { 0xA8, 0x83, 0x10, 0x0A, fuel >> 8, fuel & 0xFF };
			}
		}
	}

	/** A diagnostic record as the ECM's data port sends it. */
	synchronized int[] diagRecord(int record) {
		int[] d = new int[6];
		switch (record) {
			case 0x11: d = new int[] { mRpm >> 8, mRpm & 0xFF, 1000 >> 3, 138, 60 + (int) mThrottle, (int) (mThrottle / 0.45451) }; break;
			case 0x12: d = new int[] { coolant() + 16, 46, 90, 80, 0, (int) (mThrottle * 2 + 20) }; break;
			case 0x13: d = new int[] { 60, 56, 0, 0, 30, 1 }; break;
			case 0x14: d = new int[] { 32, 30, 0, 0, 0, (int) mSpeed }; break;
			case 0x15: d = new int[] { 135, 0, 0, 0, 0, 0 }; break;
			case 0x1B: d = new int[] { 0, 0, 0, 200, 0, (int) mSpeed }; break;
			case 0x1D: d = new int[] { 120, 122, 128, 126, 0, 0 }; break;
		}
		return new int[] { 0x6C, 0xF1, 0x10, 0x6A, record, d[0], d[1], d[2], d[3], d[4], d[5] };
	}

	/** Hex text of a frame with its J1850 CRC-8 appended. */
	static String hex(int[] frame) {
		int crc = 0xFF;
		StringBuilder s = new StringBuilder();
		for (int b : frame) {
			s.append(String.format("%02X", b & 0xFF));
			for (int bit = 0; bit < 8; bit++) {
				boolean top = ((crc ^ (b << bit)) & 0x80) != 0;
				crc = ((crc << 1) ^ (top ? 0x1D : 0)) & 0xFF;
			}
		}
		return s.append(String.format("%02X", ~crc & 0xFF)).toString();
	}
}
