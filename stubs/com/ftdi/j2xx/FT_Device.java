// Stand-in for the FTDI D2xx USB driver (vendor-only): one opened USB serial device, with only the
// members FtdiModeControl and SerialReaderThread call. Its TX side, break state and baud rate go to
// a Line (the wire, e.g. the ECU stand-in's K-line front); bytes the Line hands to receive() queue
// up for getQueueStatus()/read().
package com.ftdi.j2xx;

public class FT_Device {
	/** The other end of the cable: gets what the device sends and the line state it sets. */
	public interface Line {
		void transmit(FT_Device device, byte[] data, int length, int baudRate);

		void setBreak(FT_Device device, boolean on);
	}

	public final String description;
	final Line line;
	private final byte[] rxQueue = new byte[65536];
	private int rxHead, rxCount;
	private boolean open;
	private int baudRate = 9600;
	// The chip hands its bytes to the host at least once per latency period (setLatencyTimer).
	private int latency = 16;

	public FT_Device(String description, Line line) {
		this.description = description;
		this.line = line;
	}

	/** Called by the manager when the app opens the device. */
	public void open() {
		open = true;
		purge((byte) 3);
	}

	/** Called by the Line: bytes arriving from the wire. */
	public void receive(byte[] data, int off, int length) {
		synchronized (rxQueue) {
			for (int k = 0; k < length && rxCount < rxQueue.length; k++)
				rxQueue[(rxHead + rxCount++) % rxQueue.length] = data[off + k];
			rxQueue.notifyAll();
		}
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	/** The TX line is held low. */
	public void setBreakOn() {
		if (open && line != null)
			line.setBreak(this, true);
	}

	/** The TX line goes back to idle (high). */
	public void setBreakOff() {
		if (open && line != null)
			line.setBreak(this, false);
	}

	/** Writes the first length bytes of buf; returns the count written, -1 when closed. */
	public int write(byte[] buf, int length, boolean wait) {
		// The wait flag is ignored here: the bytes reach the Line at once on the caller's thread,
		// and the whole length is always reported as written.
		if (!open)
			return -1;
		if (line != null)
			line.transmit(this, buf.clone(), length, baudRate);
		return length;
	}

	/** Bit 0 empties the receive queue (bit 1, transmit, has nothing buffered here). */
	public boolean purge(byte flags) {
		if ((flags & 1) != 0) {
			synchronized (rxQueue) {
				rxHead = 0;
				rxCount = 0;
			}
		}
		return open;
	}

	/** Bytes waiting to be read; with none, the next USB packet comes within the latency. */
	public int getQueueStatus() {
		synchronized (rxQueue) {
			// When the queue is empty, this stub waits up to the latency period for bytes to
			// arrive, where the D2xx call reports the current count without waiting.
			if (rxCount == 0 && open)
				try {
					rxQueue.wait(latency);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			return rxCount;
		}
	}

	/** Reads up to length queued bytes into buf; returns the count read. */
	public int read(byte[] buf, int length) {
		synchronized (rxQueue) {
			int n = Math.min(length, rxCount);
			for (int k = 0; k < n; k++)
				buf[k] = rxQueue[(rxHead + k) % rxQueue.length];
			rxHead = (rxHead + n) % rxQueue.length;
			rxCount -= n;
			return n;
		}
	}

	public boolean setBaudRate(int baud) {
		baudRate = baud;
		return open;
	}

	public int getBaudRate() {
		return baudRate;
	}

	/** Data bits, stop bits, parity; the wire here carries 8N1 bytes. */
	public boolean setDataCharacteristics(byte bits, byte stop, byte par) {
		return open && bits == 8 && stop == 1 && par == 0;
	}

	/** Mode and the XON/XOFF characters; this cable has no flow control. */
	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return open;
	}

	/** Mask and mode; mode 0 is the plain serial (reset) mode, the only one here. */
	public boolean setBitMode(byte mask, byte mode) {
		return open && mode == 0;
	}

	/** The latency in ms. */
	public boolean setLatencyTimer(byte ms) {
		if (ms > 0)
			latency = ms;
		return open && ms > 0;
	}
}
