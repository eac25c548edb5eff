/*
 * Writes a hex dump of ByteSearch.memory to the debug log; nothing happens while there is no
 * image.
 */
package com.ixtario;

import android.util.Log;

/**
 * Debug dump of the image about to be written to the ECU.
 */
public class DebugTrace {
	// Logs the first count bytes of the image (all of it for -1), 32 bytes a line with their
	// address, leaving out lines that are all 0xff.
	public static void dump(int count) {
		byte[] image = ByteSearch.memory;
		if (image == null)
			return;
		int end = count < 0 || count > image.length ? image.length : count;
		for (int line = 0; line < end; line += 32) {
			StringBuilder sb = new StringBuilder(String.format("%06x:", line));
			boolean erased = true;
			for (int i = line; i < line + 32 && i < end; i++) {
				sb.append(String.format(" %02x", image[i] & 0xff));
				erased &= image[i] == (byte) 0xff;
			}
			if (!erased)
				Log.d("DebugTrace", sb.toString());
		}
	}
}
