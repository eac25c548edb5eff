// ECU stand-in, adapter front: an ELM327-type OBD adapter (no adapter is attached here). It takes
// the app's text commands (AT commands, or hex request bytes) from an InputStream, e.g. the
// Bluetooth serial socket, and writes the adapter's text back: echo while on, reply lines, one
// '>' prompt per command. Requests go to the EcuSimulator behind it, framed as the protocol set
// with ATSP/ATSH says (K-line: ISO 9141-2 / ISO 14230; CAN: ISO 15765, 11 or 29 bit ids). It is
// also an FT_Device.Line, so an FTDI stand-in device described as an OBDLink SX carries the same text.
package com.ixtario.stub;

import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ElmAdapter implements FT_Device.Line {
	final EcuSimulator ecu;
	boolean echo, headers, spaces, linefeeds, autoFormat;
	int protocol;
	byte[] header;
	int priority, receiveFilter;
	boolean busInit;
	String lastCommand = "";
	// consecutive frames held until the app sends its flow control (CAN, ATCAF0)
	final List<int[]> heldFrames = new ArrayList<>();
	private final StringBuilder usbLine = new StringBuilder();
	private volatile Thread thread;

	public ElmAdapter(EcuSimulator ecu) {
		this.ecu = ecu;
		reset();
	}

	void reset() {
		echo = true;
		headers = false;
		spaces = true;
		linefeeds = false;
		autoFormat = true;
		protocol = 0;
		header = null;
		priority = 0x18;
		receiveFilter = -1;
		busInit = false;
		heldFrames.clear();
	}

	/** Serves one connection on its own long-lived thread until stop() or an I/O error. */
	public Thread start(final InputStream fromApp, final OutputStream toApp) {
		thread = new Thread(() -> serve(fromApp, toApp), "ElmAdapter");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public void stop() {
		Thread t = thread;
		thread = null;
		if (t != null)
			t.interrupt();
	}

	void serve(InputStream in, OutputStream out) {
		StringBuilder line = new StringBuilder();
		while (thread == Thread.currentThread()) {
			try {
				// A pipe's blocked read only wakes each second unless the writer flushes, which a
				// socket's writer need not do: the adapter looks for bytes every few ms instead.
				if (in.available() == 0) {
					Thread.sleep(5);
					continue;
				}
				int c = in.read();
				if (c < 0)
					break;
				if (c == '\r') {
					out.write(command(line.toString()).getBytes(StandardCharsets.US_ASCII));
					out.flush();
					line.setLength(0);
				} else if (c != '\n')
					line.append((char) c);
			} catch (IOException e) {
				// A pipe reports its writing thread's end as "Write end dead" or "Pipe broken": the
				// app writes again from another thread, so the adapter waits; anything else ends it.
				String m = String.valueOf(e.getMessage());
				if (!m.contains("Write end dead") && !m.contains("Pipe broken"))
					break;
				try {
					Thread.sleep(20);
				} catch (InterruptedException stop) {
					break;
				}
			} catch (InterruptedException stop) {
				break;
			}
		}
	}

	/** FTDI front (OBDLink-type device): bytes from the app, the answer goes back to the device. */
	@Override
	public void transmit(FT_Device device, byte[] data, int length, int baudRate) {
		for (int k = 0; k < length; k++) {
			char c = (char) (data[k] & 0xFF);
			if (c == '\r') {
				byte[] answer = command(usbLine.toString()).getBytes(StandardCharsets.US_ASCII);
				usbLine.setLength(0);
				device.receive(answer, 0, answer.length);
			} else if (c != '\n')
				usbLine.append(c);
		}
	}

	@Override
	public void setBreak(FT_Device device, boolean on) {
		// the adapter drives the bus itself
	}

	/** One command line (without CR) in, the adapter's whole answer out, ending in '>'. */
	public synchronized String command(String text) {
		StringBuilder out = new StringBuilder();
		if (echo)
			out.append(text).append('\r');
		String cmd = text.replace(" ", "").toUpperCase();
		if (cmd.isEmpty())
			cmd = lastCommand;
		lastCommand = cmd;
		List<String> lines = new ArrayList<>();
		// Every ST command but STI answers '?', as on an adapter without the ST command set;
		// adapters that have it know many more.
		if (cmd.startsWith("AT"))
			at(cmd.substring(2), lines);
		else if (cmd.startsWith("ST"))
			lines.add(cmd.equals("STI") ? ecu.stnId : "?");
		else if (cmd.matches("([0-9A-F]{2})+"))
			data(EcuSimulator.bytes(cmd), lines);
		else
			lines.add("?");
		String eol = linefeeds ? "\r\n" : "\r";
		for (String l : lines)
			out.append(l).append(eol);
		return out.append(eol).append('>').toString();
	}

	void at(String a, List<String> lines) {
		String ok = "OK";
		// Commands are matched in this order, so any other AT command of letters and hex digits
		// reaches the catch-all near the end and answers OK with no effect, where a real adapter
		// answers '?' to a command it does not know.
		if (a.equals("Z") || a.equals("WS")) {
			reset();
			lines.add(ecu.adapterId);
		} else if (a.equals("D")) {
			reset();
			lines.add(ok);
		} else if (a.equals("I"))
			lines.add(ecu.adapterId);
		else if (a.equals("@1"))
			lines.add("OBDII to RS232 Interpreter");
		else if (a.equals("RV"))
			lines.add(ecu.adapterVolts);
		else if (a.equals("DPN"))
			lines.add(Integer.toHexString(protocol).toUpperCase());
		else if (a.equals("DP"))
			lines.add(protocolName());
		else if (a.matches("E[01]"))
			echo = flag(a, lines);
		else if (a.matches("H[01]"))
			headers = flag(a, lines);
		else if (a.matches("S[01]"))
			spaces = flag(a, lines);
		else if (a.matches("L[01]"))
			linefeeds = flag(a, lines);
		else if (a.matches("CAF[01]"))
			autoFormat = flag(a, lines);
		else if (a.matches("(SP|TP)A?[0-9A-C]")) {
			protocol = Integer.parseInt(a.substring(a.length() - 1), 16);
			header = null;
			busInit = false;
			heldFrames.clear();
			lines.add(ok);
		} else if (a.matches("SH([0-9A-F]{3}|[0-9A-F]{6}|[0-9A-F]{8})")) {
			String h = a.substring(2);
			header = EcuSimulator.bytes(h.length() == 3 ? "0" + h : h);
			lines.add(ok);
		} else if (a.matches("CP[0-9A-F]{2}")) {
			priority = Integer.parseInt(a.substring(2), 16);
			lines.add(ok);
		} else if (a.matches("CRA([0-9A-F]{3}|[0-9A-F]{8})")) {
			// Only plain hex digits are taken, where a real adapter also accepts X as a wildcard
			// digit in the filter.
			receiveFilter = Integer.parseInt(a.substring(3), 16);
			lines.add(ok);
		} else if (a.equals("CRA") || a.equals("AR")) {
			receiveFilter = -1;
			lines.add(ok);
		} else if (a.equals("PC")) {
			busInit = false;
			lines.add(ok);
		} else if (a.matches("[A-Z@]+[0-9A-F]*"))
			lines.add(ok); // settings with no effect here (timeouts, adaptive timing, wakeup...)
		else
			lines.add("?");
	}

	static boolean flag(String a, List<String> lines) {
		lines.add("OK");
		return a.endsWith("1");
	}

	String protocolName() {
		String[] names = { "AUTO", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)",
				"ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)",
				"ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)",
				"USER1 CAN (11* /125)", "USER2 CAN (11* /50)" };
		return names[protocol];
	}

	// ------------------------------------------------------------------------------------------

	void data(byte[] q, List<String> lines) {
		// Auto (0) does no protocol search here: it always runs as protocol 5, KWP fast init, and
		// ATDPN keeps reporting 0, where a real adapter tries the protocols in turn and then
		// reports the one it found with an A in front. Protocols 1, 2 and A to C are accepted by
		// ATSP, but every request on them answers NO DATA.
		int p = protocol == 0 ? 5 : protocol;
		if (p >= 3 && p <= 5)
			kLine(p, q, lines);
		else if (p >= 6 && p <= 9)
			can(p == 7 || p == 9, q, lines);
		else
			lines.add("NO DATA");
	}

	// K-line: header fmt/target/tester from ATSH (default 68 6A F1 for ISO 9141, C1 33 F1 for KWP).
	// A CARB-type header (01xxxxxx) is answered 48 6B src, the others with the ISO 14230 header.
	void kLine(int p, byte[] q, List<String> lines) {
		byte[] h = header != null && header.length == 3 ? header
				: EcuSimulator.bytes(p == 5 ? "C133F1" : "686AF1");
		int target = h[1] & 0xFF, tester = h[2] & 0xFF;
		boolean carb = (h[0] & 0xC0) == 0x40;
		EcuSimulator.Unit u = ecu.unitAt(target);
		if (u == null && (target == 0x33 || target == 0x6A))
			u = ecu.engine;
		if (!busInit) {
			// 5-baud init to 0x33 (ISO 9141-2, KWP 5 baud) or fast init to the target (KWP fast)
			EcuSimulator.Unit init = p == 5 ? u : ecu.unitForInit(0x33);
			if (init == null) {
				lines.add("BUS INIT: ...ERROR");
				return;
			}
			busInit = true;
			lines.add("BUS INIT: ...OK");
		}
		byte[] r = u == null ? null : ecu.request(u, q);
		if (r == null) {
			lines.add("NO DATA");
			return;
		}
		byte[] frame;
		int hl;
		if (carb) {
			hl = 3;
			frame = new byte[r.length + 4];
			frame[0] = 0x48;
			frame[1] = 0x6B;
			frame[2] = (byte) (u.carbSource >= 0 ? u.carbSource : u.address);
			KLineBus.withChecksum(frame, hl, r);
		} else {
			frame = KLineBus.frame(u, tester, r);
			hl = frame.length - r.length - 1;
		}
		lines.add(headers ? hex(frame, 0, frame.length) : hex(frame, hl, r.length));
	}

	// CAN: the id from ATSH (3 digits: 11 bit; 6 digits: 29 bit with the ATCP priority). The engine
	// takes ISO 15765 frames (with ATCAF1 the adapter adds the length byte), the dashboard raw frames.
	void can(boolean ext, byte[] q, List<String> lines) {
		int id;
		if (ext)
			id = header == null ? 0x18DB33F1
					: header.length == 4 ? (int) EcuSimulator.u24(header, 1) | (header[0] & 0x1F) << 24
					: priority << 24 | EcuSimulator.u24(header, header.length - 3);
		else
			id = header == null ? 0x7DF : ((header[header.length - 2] & 0x07) << 8) | (header[header.length - 1] & 0xFF);
		List<int[]> frames = new ArrayList<>();
		EcuSimulator.Unit u = ecu.engine;
		boolean toEngine = ext ? id == u.can29Request || (id & 0xFFFF00FF) == 0x18DB00F1
				: id == u.canRequest || id == 0x7DF;
		if (toEngine) {
			int replyId = ext ? u.can29Reply : u.canReply;
			byte[] message = q;
			if (!autoFormat) {
				int pci = q.length > 0 ? q[0] & 0xFF : 0xFF;
				if (pci >> 4 == 3) {
					// flow control from the app: the held consecutive frames follow
					frames.addAll(heldFrames);
					heldFrames.clear();
					message = null;
				} else if (pci >> 4 == 0 && pci > 0 && pci < q.length) {
					message = new byte[pci];
					System.arraycopy(q, 1, message, 0, pci);
				} else
					message = null;
			}
			byte[] r = message == null ? null : ecu.request(u, message);
			if (r != null)
				isoTp(replyId, r, frames);
		} else if (!ext && id == ecu.dashRequest)
			frames.addAll(ecu.dashboard(q));
		StringBuilder l = new StringBuilder();
		for (int[] f : frames) {
			if (receiveFilter >= 0 && f[0] != receiveFilter)
				continue;
			l.setLength(0);
			if (headers)
				l.append(f[0] > 0x7FF ? hex(EcuSimulator.number(f[0], 4), 0, 4) : String.format("%03X", f[0]))
						.append(spaces ? " " : "");
			// The frame's first data byte (the ISO 15765 PCI) is shown even with headers off, so a
			// multi-frame reply prints as raw frames. Under ATCAF1 and ATH0 a real adapter drops
			// that byte and shows a multi-frame reply as a byte-count line followed by numbered
			// lines (0:, 1:, ...).
			byte[] d = new byte[f.length - 1];
			for (int i = 1; i < f.length; i++)
				d[i - 1] = (byte) f[i];
			l.append(hex(d, 0, d.length));
			lines.add(l.toString());
		}
		if (lines.isEmpty())
			lines.add("NO DATA");
	}

	// ISO 15765-2: a single frame, or a first frame and consecutive frames (padded to 8 bytes). With
	// ATCAF1 the adapter does the flow control and shows a single frame without its padding; with
	// ATCAF0 the consecutive frames wait for the app's flow control.
	void isoTp(int id, byte[] r, List<int[]> frames) {
		heldFrames.clear();
		if (r.length <= 7) {
			int[] f = new int[autoFormat ? r.length + 2 : 9];
			f[0] = id;
			f[1] = r.length;
			for (int i = 0; i < r.length; i++)
				f[2 + i] = r[i] & 0xFF;
			frames.add(f);
			return;
		}
		int[] first = new int[9];
		first[0] = id;
		first[1] = 0x10 | (r.length >> 8);
		first[2] = r.length & 0xFF;
		for (int i = 0; i < 6; i++)
			first[3 + i] = r[i] & 0xFF;
		frames.add(first);
		List<int[]> rest = autoFormat ? frames : heldFrames;
		for (int pos = 6, n = 1; pos < r.length; pos += 7, n++) {
			int[] f = new int[9];
			f[0] = id;
			f[1] = 0x20 | (n & 0x0F);
			for (int i = 0; i < 7 && pos + i < r.length; i++)
				f[2 + i] = r[pos + i] & 0xFF;
			rest.add(f);
		}
	}

	String hex(byte[] b, int from, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + count; i++) {
			if (spaces && i > from)
				s.append(' ');
			s.append(String.format("%02X", b[i] & 0xFF));
		}
		return s.toString();
	}
}
