/*
 * Keeps the ECU memory image in static fields and converts between it, map files and the table
 * editor. parse checks a map and builds its image; identifyMap loads it as the working image and
 * compareMap as the reference. configure sizes the image and rebuilds the header, the bank layout
 * and the word cache that readWord and writeWord keep in step with memory. Table values pass
 * through scale on reads and writes, and setup fills MapTableView's static fields for display.
 * prepare and erase set up a flash write, and encode packs the image back into a map file.
 */
package com.ixtario;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the ECU memory image and the map file it came from. A map, as readTuneFile returns it,
 * is a 28-byte header (type byte, 0x13 0x04 0x18, map name at 4, 16-bit image checksum at 20,
 * ECU id at 24, type bytes at 26), the block count at 28, a table of 8-byte entries at 30
 * (address, length) and the blocks, followed by 8 bytes whose first four hold the checksum of
 * the block data. encode() writes the same map back as a file.
 */
public class ByteSearch {
	// working copy of the image, and the image it is compared with (the loaded or saved one, or
	// the second map of a comparison)
	public static byte[] memory, image;
	// the image as 16-bit little-endian words
	public static int[] words;
	// typeBytes: bits 4 to 7 of the first give the image size in 64 KiB
	public static byte[] header = new byte[28], mapHeader = new byte[32], typeBytes = new byte[2];
	/**
	 * dataBuffer holds the bank selectBank copied out; currentMap is the raw map last passed to
	 * identifyMap or compareMap.
	 */
	public static byte[] dataBuffer, currentMap, previousMap;
	/**
	 * currentId is set by configure and compareMap; storedChecksum is the byte sum of the two
	 * checksum bytes computeChecksum wrote into the header; selectedIndex is cleared by reset.
	 */
	public static int currentId = -1, previousId = -1, storedChecksum, selectedIndex;
	// total image size and bank size, and the last address of each bank
	public static int[] imageSizes = new int[2], bankEnds = new int[2];
	public static int[] descriptors = new int[40];
	/**
	 * First byte of the map name in the header, taken by identifyMap.
	 */
	public static char modelCode;
	/**
	 * Set by loadBank and cleared by reset.
	 */
	public static boolean secondBank;
	// flash set-up: ECU address, image offset, length, erased range and transfer block size
	public static int flashAddress, flashStart, dataLength, eraseStart, eraseEnd, blockSize = 32;
	// map catalogue rows: name, latest name, map text, ECU text; null until loaded
	public static List<String[]> entries;
	/**
	 * Set by writeWord only when a word really changes, and cleared by refresh.
	 */
	static boolean modified;
	/**
	 * Image blocks as (address, length) pairs, read from a map by identifyMap and written back by
	 * encode.
	 */
	static int[] blocks = new int[0];
	/**
	 * Index of the table setup last showed, -1 for none; writeTable refreshes the view only for
	 * this table.
	 */
	static int shownTable = -1;

	/**
	 * Keeps none of its arguments; all state is static.
	 */
	public ByteSearch(MainActivity activity, Context context, TableView tableView, MapTableView mapTable,
			TableData tableData) {
	}

	// Reads the map catalogue IxtaRio/mapList.txt (name;latest;map text;ECU text per line), if
	// the user has one.
	public void load() {
		File file = new File(Environment.getExternalStorageDirectory(), "IxtaRio" + File.separator + "mapList.txt");
		if (!file.exists())
			return;
		// Rows are gathered in a local list and published only after the whole file has been read,
		// so a read error or a missing file leaves the previous catalogue in place.
		List<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			// split with limit -1 keeps empty trailing fields, and copyOf pads a short line with
			// null fields or cuts extra ones, so every row has exactly four entries; blank lines
			// are skipped.
			while ((line = reader.readLine()) != null)
				if (line.trim().length() > 0)
					rows.add(Arrays.copyOf(line.split(";", -1), 4));
			entries = rows;
		} catch (IOException e) {
			Log.e("ByteSearch", Log.getStackTraceString(e));
		} finally {
			// Closing in finally releases the file after a read error too.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Log.e("ByteSearch", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Returns the first row whose name equals map trimmed, ignoring case; null when no catalogue
	 * is loaded, map is null or nothing matches.
	 */
	static String[] findEntry(String map) {
		if (entries != null && map != null)
			for (String[] row : entries)
				if (row[0].equalsIgnoreCase(map.trim()))
					return row;
		return null;
	}

	// "" when map is the latest, "?" when the catalogue does not know it, else the newer name.
	public static String latestVersion(String map) {
		String[] row = findEntry(map);
		if (row == null)
			return "?";
		// A row whose latest field is empty or repeats its own name counts as latest; e.g. the row
		// "A;B;;" gives "B" for "a".
		return row[1] == null || row[1].equals("") || row[1].equalsIgnoreCase(row[0]) ? "" : row[1];
	}

	// Catalogue text of map, at most length characters: field 0 the map text, 1 the ECU text.
	public static String describe(String map, int length, int field) {
		String[] row = findEntry(map);
		// Literal backslash-n pairs become CRLF line breaks before the cut, so each still counts
		// as two characters.
		String text = row == null || row[2 + field] == null ? "" : row[2 + field].replace("\\n", "\r\n");
		return text.length() > length ? text.substring(0, length) : text;
	}

	// Builds the image a map describes: its ECU id, or -2 for a malformed file, -1 for an
	// unknown ECU, -3 for blocks outside the ECU's image and -4 for a map without blocks.
	static int parse(byte[] map, byte[][] out) {
		// 38 bytes is the smallest valid map: 30 bytes up to the table, no entries and the 8-byte
		// trailer.
		if (map.length < 38)
			return -2;
		int count = map[28] & 0xff;
		// e.g. count 3 puts the block data at 30 + 24 = 54.
		int dataStart = 30 + count * 8;
		if (dataStart + 8 > map.length)
			return -2;
		long total = 0;
		// The block lengths are summed as a long, so large lengths cannot overflow the total.
		for (int n = 0; n < count; n++)
			total += MainActivity.readLittleEndian(map, 30 + n * 8 + 4, 4);
		// The file must end exactly 8 bytes after the last block, or it is rejected as malformed.
		if (dataStart + total + 8 != map.length)
			return -2;
		// The block data's byte sum must equal the first four bytes of that trailer.
		if (checksum(map, dataStart, (int) total, null) != MainActivity.readLittleEndian(map, map.length - 8, 4))
			return -2;
		int ecuId = (int) MainActivity.readLittleEndian(map, 24, 2);
		// Only ids from 1 to 0x3fff are accepted.
		if (ecuId <= 0 || ecuId >= 0x4000)
			return -1;
		// An empty block table passes every structure check and is caught only here, after the ECU
		// id.
		if (count == 0)
			return -4;
		byte[] img = new byte[TableData.imageSize(ecuId)];
		// Addresses no block covers keep 0xff, the erased value.
		Arrays.fill(img, (byte) 0xff);
		int pos = dataStart;
		for (int n = 0; n < count; n++) {
			long addr = MainActivity.readLittleEndian(map, 30 + n * 8, 4);
			int len = (int) MainActivity.readLittleEndian(map, 30 + n * 8 + 4, 4);
			// e.g. a block at 0x7ff00 of 0x200 bytes does not fit a 0x80000-byte image.
			if (addr + len > img.length)
				return -3;
			System.arraycopy(map, pos, img, (int) addr, len);
			pos += len;
		}
		// out receives the image only on success.
		out[0] = img;
		return ecuId;
	}

	// Takes map as the loaded map and returns its ECU id (or a negative code, see parse).
	public static int identifyMap(byte[] map) {
		byte[][] img = new byte[1][];
		int ecuId = parse(map, img);
		if (ecuId < 0)
			return ecuId;
		System.arraycopy(map, 0, header, 0, 28);
		int count = map[28] & 0xff;
		blocks = new int[count * 2];
		// Each 8-byte entry is read as two 4-byte fields, so blocks alternates address and length.
		for (int n = 0; n < count * 2; n++)
			blocks[n] = (int) MainActivity.readLittleEndian(map, 30 + n * 4, 4);
		memory = img[0];
		currentMap = map;
		// A newly loaded image ends any comparison.
		MapTableView.compareMode = false;
		modelCode = (char) (header[4] & 0xff);
		// configure keeps this image, whose length already matches the ECU's size, and builds
		// banks and words; refresh then takes it as the reference and stores its checksum.
		configure(0, ecuId);
		refresh();
		return ecuId;
	}

	// Takes map as the one the loaded image is compared with. Returns the number of differing
	// bytes, -4 when it belongs to another ECU, or a negative code of parse.
	public static int compareMap(byte[] map) {
		byte[][] img = new byte[1][];
		int ecuId = parse(map, img);
		if (ecuId < 0)
			return ecuId;
		// A reference is taken only for an image that is already loaded and for the same ECU.
		if (memory == null || ecuId != MainActivity.ecuId)
			return -4;
		// Only the reference changes; memory is left as it is.
		image = img[0];
		currentMap = map;
		currentId = ecuId;
		// the table marks the cells that differ and names the map compared
		MapTableView.compareMode = true;
		MapTableView.compareName = TuneCodec.readString(map, 4, 16, true, true);
		int diff = 0;
		// Bytes are compared up to the shorter of the two images.
		for (int i = 0; i < image.length && i < memory.length; i++)
			if (image[i] != memory[i])
				diff++;
		return diff;
	}

	// 16-bit sum of len bytes from offset, leaving out the (start, length) pairs of skip.
	public static int checksum(byte[] buf, int offset, int len, int[] skip) {
		int sum = 0;
		// e.g. the bytes 0xff, 0x02 sum to 0x101, or to 2 with skip {offset, 1}; only the low 16
		// bits are returned.
		for (int i = offset; i < offset + len; i++) {
			boolean skipped = false;
			// Every byte is checked against every pair; an odd last entry of skip is ignored.
			for (int k = 0; skip != null && k + 1 < skip.length; k += 2)
				skipped |= i >= skip[k] && i < skip[k] + skip[k + 1];
			if (!skipped)
				sum += buf[i] & 0xff;
		}
		return sum & 0xffff;
	}

	// Checksum of the first size bytes of the image (all of it for 0); store puts it in the header.
	public static int computeChecksum(int size, boolean store) {
		if (memory == null)
			return 0;
		// size 0, a negative size or a size not below the image length means the whole image.
		int sum = checksum(memory, 0, size > 0 && size < memory.length ? size : memory.length, null);
		if (store) {
			TuneCodec.putInt(header, 20, sum, 2);
			storedChecksum = checksum(header, 20, 2, null);
		}
		return sum;
	}

	// Sets the image up for ecuId with size bytes (0: the ECU's size), keeping its contents.
	public static void configure(int size, int ecuId) {
		if (size == 0)
			size = TableData.imageSize(ecuId);
		// The image is resized only when its length differs; e.g. growing from 0x80000 to 0xa0000
		// keeps the first 0x80000 bytes and fills the rest with 0xff.
		if (memory == null || memory.length != size) {
			int old = memory == null ? 0 : memory.length;
			memory = memory == null ? new byte[size] : Arrays.copyOf(memory, size);
			if (old < size)
				Arrays.fill(memory, old, size, (byte) 0xff);
		}
		// Read little-endian with the low five bits ignored, the first four header bytes must
		// match what the lines below write: bytes 1 to 3 as in the class comment and 0x60 in the
		// top bits of byte 0. Any other header, such as the cleared one connect leaves, is
		// replaced by a fresh one carrying the current map name.
		if ((MainActivity.readLittleEndian(header, 0, 4) & ~0x1fL) != 0x18041360L) {
			header = new byte[28];
			header[0] = (byte) (0x60 | TuneCodec.ecuVariant);
			header[1] = 0x13;
			header[2] = 0x04;
			header[3] = 0x18;
			byte[] name = (MainActivity.mapName == null ? "" : MainActivity.mapName).getBytes(StandardCharsets.ISO_8859_1);
			// At most 16 name bytes, one per character in ISO-8859-1.
			System.arraycopy(name, 0, header, 4, Math.min(16, name.length));
		}
		// Two banks when ecuId has bit 0x1000 or 0x2000 set.
		int banks = (ecuId & 0x3000) != 0 ? 2 : 1;
		TuneCodec.putInt(header, 24, ecuId, 2);
		// Only bits 16 to 19 of size are kept, so the nibble covers sizes below 0x100000; e.g.
		// 0x80000 with two banks gives 0x82.
		header[26] = (byte) (((size >> 16) & 0xf) << 4 | banks);
		typeBytes[0] = header[26];
		typeBytes[1] = header[27];
		imageSizes[0] = size;
		imageSizes[1] = size / banks;
		bankEnds = new int[banks];
		for (int b = 0; b < banks; b++)
			bankEnds[b] = (b + 1) * imageSizes[1] - 1;
		// Only the last block is checked: when it ends past size, or there are no blocks, the
		// table becomes one block over the whole image.
		if (blocks.length == 0 || blocks[blocks.length - 2] + blocks[blocks.length - 1] > size)
			blocks = new int[] { 0, size };
		currentId = ecuId;
		// The cache is rebuilt from memory on every call, one little-endian word per byte pair.
		words = new int[size / 2];
		for (int i = 0; i < words.length; i++)
			words[i] = (memory[i * 2] & 0xff) | (memory[i * 2 + 1] & 0xff) << 8;
		// mapHeader 0-15: header bytes 16-27 and the image size (openTune keeps the previous
		// map's in 16-31)
		System.arraycopy(header, 16, mapHeader, 0, 12);
		TuneCodec.putInt(mapHeader, 12, size, 4);
	}

	static int readWord(int addr) {
		// Addresses outside the image read as 0xffff, like erased flash; an odd address returns
		// the word starting one byte earlier.
		return addr >= 0 && addr / 2 < words.length ? words[addr / 2] : 0xffff;
	}

	static void writeWord(int addr, int value) {
		// An unchanged value returns early, so modified marks only real edits; memory and the word
		// cache are updated together.
		if (readWord(addr) == (value & 0xffff))
			return;
		memory[addr] = (byte) value;
		memory[addr + 1] = (byte) (value >> 8);
		words[addr / 2] = value & 0xffff;
		modified = true;
	}

	// Percent factor from display value to stored value, the one applyScaling uses.
	static float scale(int type, int ecuId) {
		switch (type) {
		case 19: case 20: case 21: case 22:
			return (ecuId & 0xff80) == 8448 ? 200 : 1000;
		case 23:
			return 10000.0F;
		case 24: case 25: case 49: case 50:
			return 255.0F;
		case 31:
			return 256.0F;
		case 36: case 37: case 38: case 83: case 84: case 85: case 86:
			return 1000.0F;
		default:
			return 100.0F;
		}
	}

	// Values of table t in display units from the working image, or from the reference image
	// when original is set.
	static float[] readTable(int t, boolean original) {
		int n = TableData.COLUMNS[t] * TableData.ROWS[t];
		float[] values = new float[n];
		byte[] src = original && image != null ? image : memory;
		// The values follow the column axis and then the row axis; e.g. a 16 x 12 table has its
		// values 56 bytes past the table address.
		int addr = TableData.tableAddress(t) + (TableData.COLUMNS[t] + TableData.ROWS[t]) * 2;
		float f = scale(TableData.TYPES[t], MainActivity.ecuId) / 100.0F;
		for (int i = 0; i < n; i++)
			values[i] = (short) MainActivity.readLittleEndian(src, addr + i * 2, 2) / f;
		return values;
	}

	static short[] readAxis(int t, boolean rows) {
		short[] axis = new short[rows ? TableData.ROWS[t] : TableData.COLUMNS[t]];
		// The row axis starts right after the column axis.
		int addr = TableData.tableAddress(t) + (rows ? TableData.COLUMNS[t] * 2 : 0);
		for (int i = 0; i < axis.length; i++)
			axis[i] = (short) readWord(addr + i * 2);
		return axis;
	}

	// Writes stored values (or display values when display is set) into the table of type.
	static void writeTable(float[] values, int offset, int type, boolean display) {
		int t = TableData.indexOfType(type);
		if (t < 0 || memory == null)
			return;
		int n = TableData.COLUMNS[t] * TableData.ROWS[t];
		int addr = TableData.tableAddress(t) + (TableData.COLUMNS[t] + TableData.ROWS[t]) * 2;
		// Without display the values are taken as stored units and only rounded.
		float f = display ? scale(type, MainActivity.ecuId) / 100.0F : 1;
		// e.g. type 23 turns 12.34 into 1234, while 400.0 would give 40000 and is clamped to
		// 32767; the loop stops at the table size or at the end of values, whichever comes first.
		for (int i = 0; i < n && i + offset < values.length; i++)
			writeWord(addr + i * 2, Math.max(-32768, Math.min(32767, Math.round(values[i + offset] * f))));
		// the table on screen shows the new values at once
		if (t == shownTable && MapTableView.mapData.length == n * 2)
			System.arraycopy(readTable(t, false), 0, MapTableView.mapData, 0, n);
	}

	// Shows the table of channelType in the map view: axes, current values in the first half of
	// mapData and those of the reference image in the second, and the range they span.
	public void setup(String levelCode, int channelType, int subtype, int ecuId) {
		int t = TableData.indexOfType(channelType);
		shownTable = t;
		// Without a table or an image, a 1 x 1 placeholder keeps the view's arrays non-empty, with
		// mapData still holding two values.
		if (t < 0 || memory == null) {
			MapTableView.columnLabels = new short[1];
			MapTableView.rowLabels = new short[1];
			MapTableView.mapData = new float[2];
			MapTableView.columnCount = 1;
			MapTableView.rowCount = 1;
		} else {
			float[] current = readTable(t, false);
			// Without a reference image this reads memory again, so both halves match.
			float[] reference = readTable(t, true);
			MapTableView.columnLabels = readAxis(t, false);
			MapTableView.rowLabels = readAxis(t, true);
			MapTableView.mapData = Arrays.copyOf(current, current.length * 2);
			System.arraycopy(reference, 0, MapTableView.mapData, current.length, reference.length);
			// Keeps the values as they were before any edit.
			MainActivity.baseTableValues = current.clone();
			// The range spans both halves; a flat table of 5s gives min 5, max 6 and a tick step
			// of 0.25.
			float min = current[0], max = current[0];
			for (float v : MapTableView.mapData) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			MapTableView.minValue = min;
			MapTableView.maxValue = max > min ? max : min + 1;
			MapTableView.tickStep = (MapTableView.maxValue - min) / 4;
			MapTableView.columnCount = TableData.COLUMNS[t];
			MapTableView.rowCount = TableData.ROWS[t];
		}
		MapTableView.decimalDigits = levelCode;
		// the label under the table (StatusBar.setTableText) names the table shown
		MapTableView.headerText = MapTableView.chartTitle;
		// value type of the table and its axis format: 8 one decimal, 32 signed (the trims)
		MapTableView.valueTypes = TableData.TYPES.clone();
		// The placeholder case shows type index 0.
		MapTableView.mapTypeIndex = Math.max(t, 0);
		MapTableView.typeFlags = new int[128];
		// levelCode must not be null; the flags are indexed by the low seven bits of channelType.
		MapTableView.typeFlags[channelType & 0x7f] = levelCode.equals("1") ? 8 : channelType >= 36 && channelType <= 38 ? 32 : 0;
		MapTableView.rowMarks = new byte[MapTableView.rowCount];
		MapTableView.columnMarks = new byte[MapTableView.columnCount];
		// Bytes of the values and of both axes; e.g. 16 x 12 gives 384 and 56.
		MapTableView.txLength = MapTableView.columnCount * MapTableView.rowCount * 2;
		MapTableView.rxLength = (MapTableView.columnCount + MapTableView.rowCount) * 2;
		// grid geometry and colours of the table drawn on the main screen
		if (MapTableView.mapView != null)
			MapTableView.mapView.setViewport(0, 0, MapTableView.rowCount > 1 ? 8 : 10, false);
	}

	// Copies the shown table's current values into plot from index 4.
	public static void storeValues(float[] plot, int type) {
		int t = TableData.indexOfType(type);
		if (t >= 0 && memory != null) {
			float[] values = readTable(t, false);
			// plot must have at least four entries; when it is shorter than the table, only what
			// fits is copied.
			System.arraycopy(values, 0, plot, 4, Math.min(values.length, plot.length - 4));
		}
	}

	// Puts values saved by storeValues back into the table of type.
	public static void loadValues(float[] plot, int type) {
		// The values are scaled back from display units, so a round trip goes through rounding.
		writeTable(plot, 4, type, true);
	}

	// Writes values already scaled to stored units into the table of type.
	public static void writeScaled(float[] values, int type, int ecuId) {
		writeTable(values, 0, type, false);
	}

	public static boolean isModified() {
		return modified;
	}

	// The image as saved becomes the reference.
	public static void refresh() {
		if (memory != null)
			image = memory.clone();
		// the words configure cached stand for the image read since
		for (int i = 0; memory != null && words != null && i < words.length && i * 2 + 1 < memory.length; i++)
			words[i] = (memory[i * 2] & 0xff) | (memory[i * 2 + 1] & 0xff) << 8;
		// The word cache is refreshed before the checksum is stored, and modified is cleared.
		modified = false;
		computeChecksum(0, true);
	}

	// Forgets the flash set-up and the selected bank; the image stays.
	public static void reset() {
		selectedIndex = 0;
		secondBank = false;
		flashAddress = flashStart = dataLength = eraseStart = eraseEnd = 0;
	}

	// Copies bank index of the image into dataBuffer.
	public static void selectBank(int index) {
		int start = index * imageSizes[1];
		// Bank 0 starts at 0 and bank 1 at the bank size; the copy does not follow later edits to
		// memory.
		dataBuffer = Arrays.copyOfRange(memory, start, start + imageSizes[1]);
	}

	// The map's bank code picks the active bank of a two-bank image (its parameters and devices
	// sit at offset 6).
	public static void loadBank(int code) {
		// Always false for a single-bank image.
		secondBank = imageSizes[1] < imageSizes[0] && (code & 1) == 1;
	}

	// A new connection starts with an erased image of the largest size and no header, ready to
	// receive an ECU read; false when there is no room for one.
	public static boolean connect() {
		try {
			// 0xa0000 bytes is the largest image this class sets up itself.
			memory = new byte[0xa0000];
			Arrays.fill(memory, (byte) 0xff);
			header = new byte[28];
			blocks = new int[0];
			// ecuId 0 gives one bank, and the cleared header fails the check in configure, so a
			// fresh one is built.
			configure(memory.length, 0);
			return true;
		} catch (OutOfMemoryError e) {
			return false;
		}
	}

	// Flash set-up: the image from start goes to the ECU at address. Without an erase only the
	// used part (up to the last byte that is not 0xff) is sent, in whole blocks.
	public static void prepare(int address, int start, boolean erase) {
		flashAddress = address;
		flashStart = start;
		if (!erase) {
			int end = memory.length;
			// Trailing 0xff bytes are trimmed; e.g. start 0 with the last used byte at 0x1232
			// gives end 0x1233, rounded up to 0x1240 for blockSize 32 and capped at the image end.
			while (end > start && memory[end - 1] == (byte) 0xff)
				end--;
			int len = (end - start + blockSize - 1) / blockSize * blockSize;
			dataLength = Math.min(len, memory.length - start);
		}
	}

	// Marks the dataLength bytes before end for erasing; fill also erases them in the image.
	public static boolean erase(int end, boolean fill) {
		// The range depends on the dataLength that prepare set, so prepare runs first.
		eraseStart = end - dataLength;
		eraseEnd = end;
		// Nothing is filled when the range is invalid, e.g. when dataLength exceeds end and the
		// start would be negative.
		boolean valid = memory != null && eraseStart >= 0 && end <= memory.length && blockSize > 0;
		if (valid && fill)
			Arrays.fill(memory, eraseStart, end, (byte) 0xff);
		return valid;
	}

	// Builds the map file: container with name, the image blocks and, when given, the info
	// trailer, scrambled by TuneCodec.
	public static byte[] encode(StringBuilder name, byte[] trailer) {
		// storeOptions runs first, so the checksum computed next covers whatever it writes into
		// the image.
		TableData.storeOptions();
		computeChecksum(0, true);
		int count = blocks.length / 2;
		int total = 0;
		for (int n = 0; n < count; n++)
			total += blocks[n * 2 + 1];
		byte[] text = name.toString().getBytes(StandardCharsets.ISO_8859_1);
		// Name length at 0x1c, the name at 0x1e, then four bytes before the block table.
		int tableAt = 0x1e + text.length + 4;
		int dataAt = tableAt + count * 8;
		byte[] out = new byte[dataAt + total + 8 + (trailer != null ? trailer.length : 0)];
		System.arraycopy(header, 0, out, 0, 28);
		TuneCodec.putInt(out, 0x1c, text.length, 2);
		System.arraycopy(text, 0, out, 0x1e, text.length);
		// The byte before these stays 0; the block count fills one byte, so only its low eight
		// bits are kept.
		out[tableAt - 3] = 0x66;
		out[tableAt - 2] = 0x6f;
		out[tableAt - 1] = (byte) count;
		int pos = dataAt;
		for (int n = 0; n < count; n++) {
			TuneCodec.putInt(out, tableAt + n * 8, blocks[n * 2], 4);
			TuneCodec.putInt(out, tableAt + n * 8 + 4, blocks[n * 2 + 1], 4);
			System.arraycopy(memory, blocks[n * 2], out, pos, blocks[n * 2 + 1]);
			pos += blocks[n * 2 + 1];
		}
		// After the blocks come the 4-byte sum of the block data, four zero bytes and then the
		// trailer, if given.
		TuneCodec.putInt(out, pos, checksum(out, dataAt, total, null), 4);
		if (trailer != null)
			System.arraycopy(trailer, 0, out, pos + 8, trailer.length);
		// The whole buffer, header included, is scrambled in place.
		TuneCodec.decode(out, true);
		return out;
	}

	// Banner text for the dashboard: letters without accents in capitals, characters the dash
	// cannot show become blanks.
	public static void encodeText(StringBuilder sb) {
		// NFD splits accented letters into a base letter and combining marks, which the loop
		// drops; e.g. "café!" becomes "CAFE!".
		String plain = java.text.Normalizer.normalize(sb.toString(), java.text.Normalizer.Form.NFD);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < plain.length(); i++) {
			char c = Character.toUpperCase(plain.charAt(i));
			if (Character.getType(c) == Character.NON_SPACING_MARK)
				continue;
			// Only 0x20 to 0x5f are kept; '~' or a letter that stays outside after upper-casing,
			// such as 'ß', becomes a blank.
			out.append(c >= 0x20 && c < 0x60 ? c : ' ');
		}
		sb.setLength(0);
		sb.append(out);
	}
}
