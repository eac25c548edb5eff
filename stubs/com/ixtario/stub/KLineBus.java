// ECU stand-in, K-line front: the single-wire K-line (ISO 9141 / ISO 14230) between the FTDI
// stand-in device (FT_Device) and the EcuSimulator's units (no bike is attached here). Every byte
// the app sends comes back as its echo; the line state the app sets with break on/off is read as
// a 5-baud address init (0x55 KB1 KB2, then the inverted address after the inverted KB2) or as a
// fast-init wake-up (25 ms low) before StartCommunication; request frames (format, target,
// tester, data, sum) are answered with ISO 14230 frames at 10400 baud.
package com.ixtario.stub;

import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KLineBus implements FT_Device.Line {
	static final int BAUD = 10400, BIT_MS = 200;
	final EcuSimulator ecu;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "KLineBus");
		t.setDaemon(true);
		return t;
	});
	// line levels of a 5-baud address: {time ms, level}, from its start bit on
	final List<long[]> edges = new ArrayList<>();
	long lowSince = -1;
	int generation;
	boolean wokenUp;
	// the unit in communication after an init, and the one waiting for the inverted KB2
	EcuSimulator.Unit active, pendingInit;
	int pendingAddress;
	final byte[] frame = new byte[300];
	int count;
	long lastByte;

	public KLineBus(EcuSimulator ecu) {
		this.ecu = ecu;
	}

	static long now() {
		return System.nanoTime() / 1000000L;
	}

	@Override
	public synchronized void setBreak(final FT_Device device, boolean on) {
		long t = now();
		if (on) {
			lowSince = t;
			if (edges.isEmpty()) {
				final int g = ++generation;
				timer.schedule(() -> decodeAddress(device, g), 10 * BIT_MS + 60, TimeUnit.MILLISECONDS);
			}
			edges.add(new long[] { t, 0 });
		} else if (lowSince >= 0) {
			long low = t - lowSince;
			lowSince = -1;
			// ISO 14230 wakes the line with a 25 ms low inside a 50 ms pattern, while this stub
			// takes any single low of 15 to 40 ms and never times the high phase after it.
			if (edges.size() == 1 && low >= 15 && low <= 40) {
				// fast init: the wake-up pattern, StartCommunication follows
				edges.clear();
				generation++;
				wokenUp = true;
				active = null;
			} else
				edges.add(new long[] { t, 1 });
		}
	}

	// Reads the 8 address bits (LSB first) in the middle of each 200 ms bit after the start bit.
	synchronized void decodeAddress(FT_Device device, int g) {
		if (g != generation || edges.isEmpty())
			return;
		long start = edges.get(0)[0];
		int address = 0;
		for (int bit = 0; bit < 9; bit++) {
			long at = start + (bit + 1) * BIT_MS + BIT_MS / 2;
			int level = 0;
			for (long[] e : edges)
				if (e[0] <= at)
					level = (int) e[1];
			if (bit < 8)
				address |= level << bit;
			else if (level == 0)
				address = -1; // no stop bit
		}
		edges.clear();
		EcuSimulator.Unit u = address < 0 ? null : ecu.unitForInit(address);
		if (u == null)
			return;
		active = null;
		pendingInit = u;
		pendingAddress = address;
		send(device, new byte[] { 0x55, u.keyBytes[0], u.keyBytes[1] }, 0);
	}

	@Override
	public synchronized void transmit(FT_Device device, byte[] data, int length, int baudRate) {
		device.receive(data, 0, length); // the echo on the single wire
		if (baudRate != BAUD)
			return; // the ECU reads nothing at another rate
		long t = now();
		if (pendingInit != null && length == 1 && data[0] == (byte) ~pendingInit.keyBytes[1]) {
			active = pendingInit;
			pendingInit = null;
			send(device, new byte[] { (byte) ~pendingAddress }, 30);
			return;
		}
		for (int k = 0; k < length; k++) {
			if (t - lastByte > 50)
				count = 0; // a gap ends a frame
			lastByte = t;
			if (count < frame.length)
				frame[count++] = data[k];
			int total = frameLength();
			if (total > 0 && count >= total) {
				request(device, total);
				count = 0;
			}
		}
	}

	// Length of the frame in the buffer from its header, 0 while the header is incomplete.
	int frameLength() {
		int fmt = frame[0] & 0xFF, header = (fmt & 0xC0) == 0 ? 1 : 3, len = fmt & 0x3F;
		if (len == 0) {
			if (count <= header)
				return 0;
			len = frame[header] & 0xFF;
			header++;
		}
		return header + len + 1;
	}

	void request(FT_Device device, int total) {
		int sum = 0;
		for (int i = 0; i < total - 1; i++)
			sum += frame[i] & 0xFF;
		// Frames whose format byte carries no address bytes are dropped here, though ISO 14230
		// allows that header form.
		if ((sum & 0xFF) != (frame[total - 1] & 0xFF) || (frame[0] & 0xC0) == 0)
			return; // a bad checksum is ignored
		int target = frame[1] & 0xFF, tester = frame[2] & 0xFF;
		int header = (frame[0] & 0x3F) == 0 ? 4 : 3;
		byte[] q = new byte[total - header - 1];
		System.arraycopy(frame, header, q, 0, q.length);
		EcuSimulator.Unit u = ecu.unitAt(target);
		if (u == null && target == 0x33)
			u = ecu.engine;
		if (u == null)
			return;
		if (wokenUp && q.length > 0 && (q[0] & 0xFF) == 0x81) {
			wokenUp = false;
			active = u;
		}
		if (active != u)
			return; // no communication started with this unit
		byte[] r = ecu.request(u, q);
		if (r == null)
			return;
		if ((r[0] & 0xFF) == 0xC2)
			active = null;
		send(device, frame(u, tester, r), 25);
	}

	// The unit's reply as a KWP frame: format byte (with the length in it when short enough),
	// tester, unit, [length], the reply, checksum.
	static byte[] frame(EcuSimulator.Unit u, int tester, byte[] r) {
		boolean inFormat = u.lengthInFormat() && r.length < 64;
		int hl = inFormat ? 3 : 4;
		byte[] out = new byte[r.length + hl + 1];
		out[0] = (byte) (inFormat ? 0x80 | r.length : 0x80);
		out[1] = (byte) tester;
		out[2] = (byte) u.address;
		if (!inFormat)
			out[3] = (byte) r.length;
		return withChecksum(out, hl, r);
	}

	// Puts the reply after the hl header bytes and the byte sum of all before it last.
	static byte[] withChecksum(byte[] out, int hl, byte[] r) {
		System.arraycopy(r, 0, out, hl, r.length);
		int sum = 0;
		for (int i = 0; i < out.length - 1; i++)
			sum += out[i] & 0xFF;
		out[out.length - 1] = (byte) sum;
		return out;
	}

	// The ECU's bytes reach the device after delayMs, readable only at the K-line rate.
	void send(final FT_Device device, final byte[] bytes, int delayMs) {
		timer.schedule(() -> {
			if (device.isOpen() && device.getBaudRate() == BAUD)
				device.receive(bytes, 0, bytes.length);
		}, delayMs, TimeUnit.MILLISECONDS);
	}
}
