// ECU stand-in (no motorcycle is attached here): the responder model behind ElmAdapter (ELM327
// text on the Bluetooth serial socket) and KLineBus (raw K-line bytes for the FTDI stand-in). It
// holds the engine ECU, the ABS unit, the dashboard and the TPMS sensors, all loaded from a data
// file (ecu-default.properties beside this file, or one given at start), and builds every reply
// from that data and from the requests: a clear empties the code list, a write changes the
// memory image, a wrong key is refused.
package com.ixtario.stub;

import com.ixtario.EcuSession;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

/**
 * Services are KWP2000 (ISO 14230-3) service bytes in, service bytes out (a negative reply is
 * 7F SID NRC). The engine answers 81 82 10 11 14 18 1A 21 23 27 30 31 34 36 37 3B 3E; the ABS unit
 * 81 82 10 14 18 1A 21 31 3E. The dashboard takes raw CAN frames (reply byte = request byte |
 * 0x80), and the TPMS sensors answer every poll on the dashboard's bus with 0x602/0x600 frames.
 */
public class EcuSimulator {
	public static final String DEFAULT_DATA = "stubs/com/ixtario/stub/ecu-default.properties";

	/** One ECU on the K-line (and optionally on CAN): its addresses, identification, codes and live values. */
	public static class Unit {
		final String name;
		int address, carbSource = -1;
		byte[] keyBytes = { (byte) 0xEF, (byte) 0x8F };
		final List<Integer> initAddresses = new ArrayList<>();
		int canRequest = -1, canReply = -1, can29Request = -1, can29Reply = -1;
		final Map<Integer, byte[]> ident = new TreeMap<>();
		final Map<Integer, byte[]> live = new TreeMap<>();
		final List<int[]> dtcs = new ArrayList<>();
		final Map<Integer, Integer> routines = new TreeMap<>();
		int session = 0x81;
		final List<Integer> routineLog = new ArrayList<>();
		// actuator tests (service 30): the codes the unit has, the one running (-1 none), each start
		final List<Integer> tests = new ArrayList<>();
		public int activeTest = -1;
		final List<Integer> testLog = new ArrayList<>();

		Unit(String name) {
			this.name = name;
		}

		/** True when the length of a frame from this unit may sit in the format byte (key byte 1, bit AL0). */
		boolean lengthInFormat() {
			return (keyBytes[0] & 1) != 0;
		}

		public List<int[]> codes() {
			return dtcs;
		}

		public byte[] value(int lid) {
			return live.get(lid);
		}

		public List<Integer> routinesRun() {
			return routineLog;
		}

		public List<Integer> testsRun() {
			return testLog;
		}
	}

	public final Unit engine = new Unit("engine");
	public final Unit abs = new Unit("abs");
	public final String adapterId, adapterVolts, stnId;
	public byte[] memory;
	final boolean readNeedsKey;
	final Random seeds;
	boolean unlocked;
	int seed, wrongKeys, keyXor;
	int downloadAddress = -1, downloadEnd;
	final int maxBlock;
	// dashboard (raw CAN) and TPMS
	public final int dashRequest, dashReply, tpmsStatusId = 0x600, tpmsValueId = 0x602;
	public int serviceInterval, serviceUnit, serviceRemaining;
	public boolean tpmsEnabled, tpmsBar;
	final int[][] tpms; // per sensor: id, pressure (bar x 40), temperature (C + 40), ready
	int tpmsPoll;

	public EcuSimulator(Properties p) {
		adapterId = p.getProperty("adapter.id", "ELM327 v1.5");
		adapterVolts = p.getProperty("adapter.volts", "12.6V");
		stnId = p.getProperty("adapter.sti", "?");
		loadUnit(engine, p);
		loadUnit(abs, p);
		int size = hex(p, "memory.size", 0x10000);
		memory = new byte[size];
		new Random(hex(p, "memory.seed", 1)).nextBytes(memory);
		for (String key : p.stringPropertyNames())
			if (key.startsWith("memory.at.")) {
				byte[] bytes = bytes(p.getProperty(key));
				int at = Integer.parseInt(key.substring(10), 16);
				System.arraycopy(bytes, 0, memory, at, Math.min(bytes.length, size - at));
			}
		readNeedsKey = Boolean.parseBoolean(p.getProperty("memory.readNeedsKey", "false"));
		maxBlock = hex(p, "memory.maxBlock", 0x82);
		seeds = new Random(hex(p, "security.seed", 0x1234));
		keyXor = hex(p, "security.xor", 0x5A5A);
		dashRequest = hex(p, "dash.request", 0x6F4);
		dashReply = hex(p, "dash.reply", 0x704);
		serviceInterval = Integer.parseInt(p.getProperty("service.interval", "6000"));
		serviceUnit = "miles".equals(p.getProperty("service.unit", "km")) ? 1 : 0;
		serviceRemaining = Integer.parseInt(p.getProperty("service.remaining", Integer.toString(serviceInterval)));
		tpmsEnabled = Boolean.parseBoolean(p.getProperty("tpms.enabled", "true"));
		tpmsBar = !"psi".equals(p.getProperty("tpms.unit", "bar"));
		String[] wheels = { "front", "rear" };
		tpms = new int[wheels.length][];
		for (int w = 0; w < wheels.length; w++) {
			String s = p.getProperty("tpms." + wheels[w]);
			if (s != null) {
				// id, pressure in bar, temperature in C, ready
				String[] f = s.trim().split("\\s*,\\s*");
				tpms[w] = new int[] { Integer.parseInt(f[0], 16), Math.round(Float.parseFloat(f[1]) * 40),
						Integer.parseInt(f[2]) + 40, f.length > 3 && f[3].equals("0") ? 0 : 1 };
			}
		}
	}

	public static EcuSimulator load(String path) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path == null ? DEFAULT_DATA : path)) {
			p.load(in);
		}
		return new EcuSimulator(p);
	}

	static void loadUnit(Unit u, Properties p) {
		String pre = u.name + ".";
		u.address = hex(p, pre + "address", -1);
		u.carbSource = hex(p, pre + "iso9141.source", -1);
		if (p.getProperty(pre + "keybytes") != null)
			u.keyBytes = bytes(p.getProperty(pre + "keybytes"));
		for (String a : p.getProperty(pre + "initAddresses", "").split("[,\\s]+"))
			if (!a.isEmpty())
				u.initAddresses.add(Integer.parseInt(a, 16));
		u.canRequest = hex(p, pre + "can.request", -1);
		u.canReply = hex(p, pre + "can.reply", -1);
		u.can29Request = hex(p, pre + "can29.request", -1);
		u.can29Reply = hex(p, pre + "can29.reply", -1);
		for (String key : p.stringPropertyNames()) {
			String v = p.getProperty(key).trim();
			if (key.startsWith(pre + "ident.")) {
				// "text" in quotes is ASCII, anything else hex bytes
				byte[] b = v.startsWith("\"") ? v.substring(1, v.length() - 1).getBytes(StandardCharsets.US_ASCII) : bytes(v);
				u.ident.put(Integer.parseInt(key.substring(pre.length() + 6), 16), b);
			} else if (key.startsWith(pre + "live.")) {
				// raw value, byte count
				String[] f = v.split("\\s*,\\s*");
				u.live.put(Integer.parseInt(key.substring(pre.length() + 5), 16),
						number(Long.decode(f[0]), f.length > 1 ? Integer.parseInt(f[1]) : 2));
			} else if (key.startsWith(pre + "routine.")) {
				u.routines.put(Integer.parseInt(key.substring(pre.length() + 8), 16), Integer.parseInt(v, 16));
			}
		}
		for (String t : p.getProperty(pre + "tests", "").split("[,\\s]+"))
			if (!t.isEmpty())
				u.tests.add(Integer.parseInt(t, 16));
		for (String c : p.getProperty(pre + "dtc", "").split("[,\\s]+"))
			if (!c.isEmpty()) {
				String[] f = c.split(":");
				u.dtcs.add(new int[] { dtcNumber(f[0]), f.length > 1 ? Integer.parseInt(f[1], 16) : 0xE0 });
			}
	}

	/** "P0130" to 0x0130, "C1012" to 0x5012: the letter takes the two top bits (P C B U). */
	static int dtcNumber(String code) {
		return "PCBU".indexOf(Character.toUpperCase(code.charAt(0))) << 14 | Integer.parseInt(code.substring(1), 16);
	}

	static int hex(Properties p, String key, int def) {
		String v = p.getProperty(key);
		return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim(), 16);
	}

	static byte[] bytes(String hex) {
		hex = hex.replaceAll("\\s", "");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	static byte[] number(long value, int count) {
		byte[] b = new byte[count];
		for (int i = count - 1; i >= 0; i--, value >>= 8)
			b[i] = (byte) value;
		return b;
	}

	/** The K-line unit with this physical address (or its ISO 9141 source byte), or null. */
	public Unit unitAt(int address) {
		if (address == engine.address || address == engine.carbSource)
			return engine;
		if (address == abs.address || address == abs.carbSource)
			return abs;
		return null;
	}

	/** The K-line unit that answers a 5-baud init to this address, or null. */
	public Unit unitForInit(int address) {
		if (engine.initAddresses.contains(address) || address == engine.address)
			return engine;
		if (abs.initAddresses.contains(address) || address == abs.address)
			return abs;
		return null;
	}

	// -------------------------------------------------------------------------------------------
	// KWP2000 services

	static byte[] reply(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) b[i];
		return r;
	}

	static byte[] join(byte[] head, byte[] tail) {
		byte[] r = new byte[head.length + tail.length];
		System.arraycopy(head, 0, r, 0, head.length);
		System.arraycopy(tail, 0, r, head.length, tail.length);
		return r;
	}

	static byte[] negative(int sid, int code) {
		return reply(0x7F, sid, code);
	}

	static int u24(byte[] q, int at) {
		return (q[at] & 0xFF) << 16 | (q[at + 1] & 0xFF) << 8 | (q[at + 2] & 0xFF);
	}

	/** One request to one unit; returns the reply message, or null when the unit stays silent. */
	public synchronized byte[] request(Unit u, byte[] q) {
		if (q.length == 0)
			return null;
		int sid = q[0] & 0xFF;
		boolean isEngine = u == engine;
		switch (sid) {
		case 0x81: // StartCommunication
			return reply(0xC1, u.keyBytes[0] & 0xFF, u.keyBytes[1] & 0xFF);
		case 0x82: // StopCommunication
			// Only the engine's unlock is dropped, and the unit keeps answering later requests
			// with no new StartCommunication, where a KWP2000 ECU ends the link here and needs a
			// new initialisation.
			if (isEngine)
				unlocked = false;
			return reply(0xC2);
		case 0x10: // StartDiagnosticSession
			if (q.length < 2)
				return negative(sid, 0x12);
			// Any session byte is stored and echoed back, where an ISO 14230-3 ECU answers NRC 12
			// to a session it does not support.
			u.session = q[1] & 0xFF;
			return reply(0x50, u.session);
		case 0x3E: // TesterPresent
			return reply(0x7E);
		case 0x11: // ECUReset
			if (!isEngine)
				return negative(sid, 0x11);
			// The reset is instant and the link stays up, where a real ECU restarts and needs a
			// new initialisation. Only the lock, the wrong-key count, the download window and the
			// engine session go back to their start values; codes, memory and live values stay as
			// they are.
			unlocked = false;
			wrongKeys = 0;
			downloadAddress = -1;
			engine.session = 0x81;
			return reply(0x51, q.length > 1 ? q[1] & 0xFF : 1);
		case 0x1A: { // ReadEcuIdentification
			byte[] id = q.length > 1 ? u.ident.get(q[1] & 0xFF) : null;
			if (id == null)
				return negative(sid, 0x12);
			return join(reply(0x5A, q[1] & 0xFF), id);
		}
		case 0x21: { // ReadDataByLocalIdentifier
			if (q.length < 2)
				return negative(sid, 0x12);
			int lid = q[1] & 0xFF;
			if (!isEngine && lid == 0x01 && u.live.containsKey(0x01))
				return join(reply(0x61, 0x01), absStatus());
			byte[] v = u.live.get(lid);
			return v == null ? negative(sid, 0x31) : join(reply(0x61, lid), v);
		}
		case 0x18: { // ReadDiagnosticTroubleCodesByStatus: all codes of the list
			// The request's status and group bytes are ignored, and every stored code is sent as
			// two number bytes and its status byte, where ISO 14230-3 filters the codes by those
			// bytes.
			byte[] r = new byte[2 + u.dtcs.size() * 3];
			r[0] = 0x58;
			r[1] = (byte) u.dtcs.size();
			for (int i = 0; i < u.dtcs.size(); i++) {
				int[] c = u.dtcs.get(i);
				r[2 + i * 3] = (byte) (c[0] >> 8);
				r[3 + i * 3] = (byte) c[0];
				r[4 + i * 3] = (byte) c[1];
			}
			return r;
		}
		case 0x14: { // ClearDiagnosticInformation: FF00 (or FFFF) is every group
			if (q.length < 3)
				return negative(sid, 0x12);
			int group = (q[1] & 0xFF) << 8 | (q[2] & 0xFF);
			if (group == 0xFF00 || group == 0xFFFF)
				u.dtcs.clear();
			else
				u.dtcs.removeIf(c -> (c[0] & 0xFF00) == (group & 0xFF00));
			return reply(0x54, q[1] & 0xFF, q[2] & 0xFF);
		}
		case 0x31: // StartRoutineByLocalIdentifier
			return routine(u, q);
		default:
			break;
		}
		if (!isEngine)
			return negative(sid, 0x11);
		switch (sid) {
		case 0x27: { // SecurityAccess: odd level asks the seed, even level sends the key
			if (q.length < 2)
				return negative(sid, 0x12);
			int level = q[1] & 0xFF;
			if ((level & 1) == 1) {
				seed = unlocked ? 0 : 1 + seeds.nextInt(0xFFFE);
				return reply(0x67, level, seed >> 8, seed & 0xFF);
			}
			// After three wrong keys every key request gets NRC 36. No timer ends this lockout,
			// and a correct key is never checked while it lasts, so only an ECUReset (which sets
			// wrongKeys back to 0) opens the service again.
			if (wrongKeys >= 3)
				return negative(sid, 0x36);
			int key = q.length > 3 ? (q[2] & 0xFF) << 8 | (q[3] & 0xFF) : -1;
			if (seed == 0 || key != (EcuSession.keyFromSeed(seed) ^ 0x5A5A ^ keyXor)) {
				wrongKeys++;
				return negative(sid, 0x35);
			}
			unlocked = true;
			wrongKeys = 0;
			return reply(0x67, level, 0x34);
		}
		case 0x23: { // ReadMemoryByAddress: address(3) size
			if (q.length < 5)
				return negative(sid, 0x12);
			if (readNeedsKey && !unlocked)
				return negative(sid, 0x33);
			int at = u24(q, 1), n = q[4] & 0xFF;
			if (n == 0 || at + n > memory.length)
				return negative(sid, 0x31);
			byte[] r = new byte[n + 1];
			r[0] = 0x63;
			System.arraycopy(memory, at, r, 1, n);
			return r;
		}
		case 0x34: { // RequestDownload: address(3) format size(3)
			if (!unlocked)
				return negative(sid, 0x33);
			if (q.length < 8)
				return negative(sid, 0x12);
			int at = u24(q, 1), n = u24(q, 5);
			if (at + n > memory.length)
				return negative(sid, 0x31);
			downloadAddress = at;
			downloadEnd = at + n;
			return reply(0x74, maxBlock);
		}
		case 0x36: { // TransferData: the bytes go into the memory image
			if (downloadAddress < 0)
				return negative(sid, 0x22);
			int n = q.length - 1;
			if (downloadAddress + n > downloadEnd || n + 1 > maxBlock)
				return negative(sid, 0x31);
			System.arraycopy(q, 1, memory, downloadAddress, n);
			downloadAddress += n;
			return reply(0x76);
		}
		case 0x37: // RequestTransferExit
			if (downloadAddress < 0)
				return negative(sid, 0x22);
			downloadAddress = -1;
			return reply(0x77);
		case 0x30: { // InputOutputControlByLocalIdentifier: code, 07 (short-term adjustment) on, 00 back to the ECU
			if (q.length < 3)
				return negative(sid, 0x12);
			int code = q[1] & 0xFF, control = q[2] & 0xFF;
			if (!u.tests.contains(code) || (control != 0x07 && control != 0x00))
				return negative(sid, 0x31);
			if (control == 0x07) {
				u.activeTest = code;
				u.testLog.add(code);
			} else if (u.activeTest == code)
				u.activeTest = -1;
			return reply(0x70, code, control);
		}
		case 0x3B: { // WriteDataByLocalIdentifier: identification (e.g. 99 date) or a live value
			if (q.length < 3)
				return negative(sid, 0x12);
			int lid = q[1] & 0xFF;
			byte[] data = new byte[q.length - 2];
			System.arraycopy(q, 2, data, 0, data.length);
			if (u.ident.containsKey(lid))
				u.ident.put(lid, data);
			else
				u.live.put(lid, data);
			return reply(0x7B, lid);
		}
		default:
			return negative(sid, 0x11);
		}
	}

	// 31 rid [options]: the rids of the data file, by kind: 1 erase and 2 checksum of the memory
	// image from start(3) to end(3), 3 TPS reset (refused unless LID 80, the throttle, is at most
	// 64), 0 any other step (e.g. a bleed step); each run is logged and its bytes echoed.
	byte[] routine(Unit u, byte[] q) {
		if (q.length < 2)
			return negative(0x31, 0x12);
		int rid = q[1] & 0xFF;
		Integer kind = u.routines.get(rid);
		if (kind == null)
			return negative(0x31, 0x12);
		u.routineLog.add(rid);
		if (kind == 3 && (u.live.get(0x80) == null || (u.live.get(0x80)[u.live.get(0x80).length - 1] & 0xFF) > 64))
			return negative(0x31, 0x22); // TPS reset: only with the throttle closed
		if (kind == 1 || kind == 2) { // 1 erase, 2 checksum of start..end
			if (q.length < 8)
				return negative(0x31, 0x12);
			int from = u24(q, 2), to = u24(q, 5);
			if (from > to || to > memory.length)
				return negative(0x31, 0x31);
			if (kind == 1) {
				if (!unlocked)
					return negative(0x31, 0x33);
				for (int i = from; i < to; i++)
					memory[i] = (byte) 0xFF;
				return reply(0x71, rid);
			}
			int sum = 0;
			for (int i = from; i < to; i++)
				sum += memory[i] & 0xFF;
			return reply(0x71, rid, (sum >> 8) & 0xFF, sum & 0xFF);
		}
		byte[] r = new byte[q.length];
		System.arraycopy(q, 0, r, 0, q.length);
		r[0] = 0x71;
		return r;
	}

	// ABS LID 01: front and rear wheel speed (km/h x 10), brake switch, lamp (on while a code is active)
	byte[] absStatus() {
		byte[] v = abs.live.get(0x01);
		byte[] r = new byte[6];
		System.arraycopy(v, 0, r, 0, Math.min(5, v.length));
		boolean active = false;
		for (int[] c : abs.dtcs)
			active |= (c[1] & 0x80) != 0;
		r[5] = (byte) (active ? 1 : 0);
		return r;
	}

	// -------------------------------------------------------------------------------------------
	// CAN: the dashboard's raw frames and the TPMS sensors on its bus

	/** A raw frame to the dashboard; returns the frames seen on the bus after it: {id, data...}. */
	public synchronized List<int[]> dashboard(byte[] q) {
		List<int[]> frames = new ArrayList<>();
		if (q.length > 0) {
			int cmd = q[0] & 0xFF, arg = q.length > 1 ? q[1] & 0xFF : -1, status = 0x00;
			switch (cmd) {
			case 0x0D: // open: 01 = ready
				status = 0x01;
				break;
			case 0x31: // TPMS on (00) or off (01)
				if (arg == 0 || arg == 1)
					tpmsEnabled = arg == 0;
				else
					status = 0xFF;
				break;
			case 0x30: // TPMS unit: 06 bar, 00 psi
				if (arg == 0x06 || arg == 0x00)
					tpmsBar = arg == 0x06;
				else
					status = 0xFF;
				break;
			case 0x33: // service interval in km / 100
			case 0x34: // in miles / 100
				if (arg > 0) {
					serviceUnit = cmd - 0x33;
					serviceInterval = arg * 100;
					serviceRemaining = serviceInterval;
				} else
					status = 0xFF;
				break;
			case 0x5C: // service reset: the interval starts again
				serviceRemaining = serviceInterval;
				break;
			default:
				status = 0xFF;
				break;
			}
			frames.add(new int[] { dashReply, cmd | 0x80, status });
		}
		if (tpmsEnabled) {
			// pressure on even polls, temperature on odd ones; d0 bank, d1..d3 sensor id, d4 value,
			// d5 bit 0 kind, d7 bit 6 not ready
			int kind = tpmsPoll++ & 1;
			for (int w = 0; w < tpms.length; w++)
				if (tpms[w] != null) {
					int[] s = tpms[w];
					for (int id : new int[] { tpmsValueId, tpmsStatusId })
						frames.add(new int[] { id, w << 4, (s[0] >> 16) & 0xFF, (s[0] >> 8) & 0xFF, s[0] & 0xFF,
								s[1 + kind] & 0xFF, kind, 0, s[3] == 1 ? 0 : 0x40 });
				}
		}
		return frames;
	}
}
