/*
 * Converts between raw ECU images and the tune-file container. decode scrambles or unscrambles
 * everything past the four-byte header with a key stream seeded by the type byte. convertImage
 * builds an unscrambled container whose type byte carries ecuVariant, and convertKeyedImage first
 * XORs a keyed image with the key from the slot lookupIndex found. mapCode, parseCode and
 * readString pull codes and text out of names and buffers.
 */
package com.ixtario;

/**
 * Helpers for the tune-file container that readTuneFile parses and ByteSearch.encode writes.
 * The container starts with four plain bytes (type byte, then 0x13 0x04 0x18); everything after
 * them is stored scrambled by decode(buf, true) and read back with decode(buf, false).
 */
public class TuneCodec {
	// 0 standard, 1 and 2 the two other ECU types of the preferences (ecuType 6 and 10).
	public static byte ecuVariant;
	// Byte offset taken from a 'u' file's map name by parseCode (bits 16 and up).
	public static int byteOffset;
	// Key table of the keyed 1 MiB images. None is shipped, so such files are refused.
	public static byte[] tuneKey = null;

	// Unscrambles (encode false) or scrambles (encode true) buf in place from byte 4 on. The key
	// stream starts from the type byte, so both directions only need the plain header.
	public static void decode(byte[] buf, boolean encode) {
		int key = buf[0] & 0xff;
		for (int i = 4; i < buf.length; i++) {
			// Worked: type byte 0x60 gives key (0x60*0x41+0x1d)&0xff = 0x7d for byte 4, then
			// (0x7d*0x41+0x1d)&0xff = 0xda for byte 5. Adding and subtracting the same key cancel
			// out, and a buffer of four bytes or fewer is left as is.
			key = (key * 0x41 + 0x1d) & 0xff;
			buf[i] = (byte) (encode ? buf[i] + key : buf[i] - key);
		}
	}

	// With len < 0 the index is the byte stored at offset. Otherwise the len bytes at offset are
	// looked up in table, which holds entries of len bytes; the entry number is returned, or -1
	// when there is no table or no entry matches.
	public static int lookupIndex(byte[] buf, int offset, int len, byte[] table) {
		if (len < 0)
			return offset < buf.length ? buf[offset] & 0xff : -1;
		if (table == null)
			return -1;
		// Entry n spans table[n*len] to table[n*len+len-1]. For example, len 2, table {1,2,3,4}
		// and buf bytes 3,4 at offset give entry 1. buf must hold len bytes from offset, and with
		// len 0 entry 0 matches at once.
		for (int n = 0; (n + 1) * len <= table.length; n++) {
			int i = 0;
			while (i < len && table[n * len + i] == buf[offset + i])
				i++;
			if (i == len)
				return n;
		}
		return -1;
	}

	// Keyed images need the key slot found by lookupIndex; without a key nothing is converted.
	public static byte[] convertKeyedImage(byte[] image, String hexId, int slot, int variant, byte[] key) {
		if (key == null || slot < 0)
			return null;
		byte[] plain = image.clone();
		// The key is used from slot on and cycles over its remaining bytes: key length 10 and slot
		// 4 give len 6, so byte i is XORed with key[4 + i % 6]. A slot at or past the key's end
		// makes len 0 or less, and the image is converted unchanged.
		int len = key.length - slot;
		for (int i = 0; i < plain.length && len > 0; i++)
			plain[i] ^= key[slot + i % len];
		return convertImage(plain, variant < 0 ? 0 : variant);
	}

	// Wraps a raw ECU image in the (unscrambled) container: header, name, one block per bank.
	// Variant 0 is a single-bank image, 1 a two-bank one and 2 the two-bank layout marked
	// 0xb7b7 at 0x160; the ECU id is group 0x2000 above 0x50000 bytes, else 0x1000, plus the
	// variant.
	public static byte[] convertImage(byte[] image, int variant) {
		int banks = variant == 0 ? 1 : 2;
		String name = String.format("%08x", MainActivity.readLittleEndian(image, 0, 4));
		int bankLen = image.length / banks;
		byte[] out = new byte[28 + 2 + name.length() + 4 + banks * 8 + image.length + 8];
		out[0] = (byte) (0x60 | ecuVariant);
		out[1] = 0x13;
		out[2] = 0x04;
		out[3] = 0x18;
		System.arraycopy(name.getBytes(), 0, out, 4, name.length());
		int ecuId = (image.length > 0x50000 ? 0x2000 : 0x1000) | variant;
		int sum = ByteSearch.checksum(image, 0, image.length, null);
		putInt(out, 20, sum & 0xffff, 4);
		putInt(out, 24, ecuId, 2);
		// The high nibble holds bits 16 to 19 of the image length and the low nibble holds the
		// bank count. A 0x60000-byte two-bank image gives 0x62, ecuId 0x2001 for variant 1, and
		// bank blocks (0, 0x30000) and (0x30000, 0x30000).
		out[26] = (byte) (((image.length >> 16) & 0xf) << 4 | banks);
		putInt(out, 0x1c, name.length(), 2);
		System.arraycopy(name.getBytes(), 0, out, 0x1e, name.length());
		int p = 0x1e + name.length() + 1;
		out[p++] = 0x66;
		out[p++] = 0x6f;
		out[p++] = (byte) banks;
		for (int b = 0; b < banks; b++) {
			putInt(out, p, b * bankLen, 4);
			putInt(out, p + 4, bankLen, 4);
			p += 8;
		}
		System.arraycopy(image, 0, out, p, image.length);
		putInt(out, p + image.length, ByteSearch.checksum(image, 0, image.length, null), 4);
		return out;
	}

	// A valid code has six decimal digits in its nibbles (e.g. 0x123456); anything else is 0.
	public static int mapCode(int code) {
		for (int i = 0; i < 24; i += 4)
			if (((code >> i) & 0xf) > 9)
				return 0;
		return code;
	}

	// Reads up to maxLen bytes as Latin-1 text; nulEnds stops at the first zero byte and trim
	// drops surrounding blanks.
	public static String readString(byte[] buf, int offset, int maxLen, boolean nulEnds, boolean trim) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + maxLen && i < buf.length; i++) {
			if (buf[i] == 0 && nulEnds)
				break;
			sb.append((char) (buf[i] & 0xff));
		}
		return trim ? sb.toString().trim() : sb.toString();
	}

	// A map name in hex (as readTuneFile formats it) packs the reference checksum in its low 16
	// bits and the byte offset above them; other names give 0.
	public static int parseCode(String name) {
		try {
			// For example, "12345678" gives 0x12345678, that is offset 0x1234 and checksum 0x5678;
			// the cast keeps only the low 32 bits.
			return (int) Long.parseLong(name.trim(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Little-endian: the low byte of value goes to pos, and bits beyond count bytes are dropped.
	 */
	static void putInt(byte[] buf, int pos, int value, int count) {
		for (int i = 0; i < count; i++)
			buf[pos + i] = (byte) (value >> (8 * i));
	}
}
