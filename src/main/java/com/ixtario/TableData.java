/*
 * Static state for the map editor. load reads the image held by ByteSearch and fills the
 * per-position arrays, table ranges, layout table and descriptors. It then calls loadOptions to
 * copy option-block values into MainActivity's parameter and device arrays. storeOptions writes
 * those arrays back to the same words, and applyTrims rewrites the fuel and ignition tables from
 * TableStore's imports. Both do nothing until load has set loaded.
 */
package com.ixtario;

import java.util.Arrays;

/**
 * Catalogue of the maps and options that can be edited for the identified ECU. load() fills it
 * for an ECU id; each list position p has a name, a table (channels[p], -1 when the ECU has
 * none), a table type (MainActivity.channelTypes) and three axis ids (axisInfo).
 *
 * Image layout used by ByteSearch: the calibration is the last 64 KiB of the image. It starts
 * with the option block (16-bit little-endian words: 0 and 1 device flags of bank 0 and 1,
 * 2 to 13 the parameters of both banks, 14 the fuel-flag word, 16 and 17 the quick shifter, 18 the
 * banner flag, 19 to 26 the banner text of 15 characters). Table t follows at
 * calibration + 0x100 + t * 0x400: column axis, row axis, then rows x columns values, each a
 * signed 16-bit little-endian word.
 */
public class TableData {
	static final String[] TABLE_NAMES = { "Fuel", "Ignition", "Fuel cyl 2", "Injection timing", "Throttle",
			"Rev limiter", "Idle speed", "Cold start", "Acceleration", "Lambda target", "Fan", "Ignition trim",
			"Fuel trim" };
	/**
	 * Type code of each position, copied into MainActivity.channelTypes; indexOfType maps a code
	 * back to its position.
	 */
	static final int[] TYPES = { 19, 49, 20, 23, 25, 31, 24, 6, 5, 28, 41, 38, 36 };
	static final int[] COLUMNS = { 16, 16, 16, 16, 16, 8, 8, 10, 10, 16, 4, 16, 16 };
	/**
	 * A position with one row has no row axis (axisInfo -1); applyTrims uses COLUMNS to split a
	 * flat cell index.
	 */
	static final int[] ROWS = { 12, 12, 12, 8, 8, 1, 1, 1, 4, 12, 1, 12, 12 };
	static final String[] PARAMETERS = { "Idle rpm", "Rev limit", "Fan on", "Shift light" };
	/**
	 * Index-aligned with PARAMETERS; a stored value outside min..max loads as the min.
	 */
	static final int[] PARAM_MIN = { 800, 5000, 80, 3000 }, PARAM_MAX = { 2000, 12000, 110, 12000 },
			PARAM_STEP = { 10, 100, 1, 100 };
	static final String[] DEVICES = { "Quick shifter", "Lap timer", "Heated grips", "Steering damper" };
	static final int OPTION_FLAG_WORD = 14;

	public static String[] names;
	// 1 shown, -1 hidden, -2 shown only when the fuel-flag bit of the image is set
	public static int[] available;
	// table of each position, -1 for none
	public static int[] channels;
	public static int[] columnMap;
	public static int[] axisInfo;
	public static int[] layoutTable;
	public static int[] trimFlags = new int[2];
	public static int[] optionList, optionListA;
	public static int optionMask, optionMaskA;
	// min and max display value of each table
	public static float[] ranges;
	// baseIndex and subIndex: the table set shown (always the first)
	public static int packedIndex, baseIndex, subIndex, tableCount, writableMask, fuelTrimCount;
	public static boolean extendedBase, loaded;
	// Trim tables imported by TableStore, null when none.
	public static float[][] trimData;
	/**
	 * Byte offset of the calibration in the image, set by load; tableAddress and the option
	 * methods depend on it.
	 */
	static int calibration;

	public TableData(MainActivity mainActivity) {
		loaded = false;
	}

	/**
	 * Bits 12 and 13 of ecuId choose the size. For example, id 0x1050 gives 0x50000 and a
	 * calibration start of 0x40000.
	 */
	static int imageSize(int ecuId) {
		int bank = ecuId & 0x3000;
		return bank == 0x2000 ? 0xa0000 : bank != 0 ? 0x50000 : 0x20000;
	}

	static int calibrationStart(int ecuId) {
		return imageSize(ecuId) - 0x10000;
	}

	/**
	 * Each table gets a 1 KiB slot after the 256-byte option area. For example, table 2 of a
	 * 0x20000 image is at 0x10000 + 0x100 + 0x800 = 0x10900.
	 */
	static int tableAddress(int table) {
		return calibration + 0x100 + table * 0x400;
	}

	/**
	 * Returns the first position with that type, or -1 if there is none.
	 */
	static int indexOfType(int type) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i] == type)
				return i;
		return -1;
	}

	// Fills the catalogue for ecuId from the image ByteSearch holds. Early ECUs (ids below 16)
	// have no tables from position 9 on.
	public static boolean load(int ecuId, String family) {
		loaded = false;
		// A negative id or a missing image leaves the previous arrays in place, but loaded is now
		// false.
		if (ecuId < 0 || ByteSearch.memory == null)
			return false;
		int count = TYPES.length;
		calibration = calibrationStart(ecuId);
		// Ids with bits 4 and 6 set and bits 8 to 15 clear, e.g. 0x55 but not 0x150, are flagged,
		// as is 1026; on those, present tables from position 3 on get -2.
		boolean flagged = (ecuId & 0xff50) == 80 || ecuId == 1026;
		names = TABLE_NAMES.clone();
		available = new int[count];
		channels = new int[count];
		columnMap = new int[count];
		axisInfo = new int[count * 3];
		ranges = new float[count * 2];
		tableCount = 0;
		for (int p = 0; p < count; p++) {
			// Ids of 16 and up have all positions; lower ids have only positions 0 to 8, and the
			// rest get channel -1 and are hidden.
			boolean present = ecuId >= 16 || p < 9;
			channels[p] = present ? p : -1;
			available[p] = !present ? -1 : (flagged && p >= 3) ? -2 : 1;
			columnMap[p] = p;
			axisInfo[p * 3] = 0;
			axisInfo[p * 3 + 1] = ROWS[p] > 1 ? 1 : -1;
			axisInfo[p * 3 + 2] = TYPES[p];
			if (present)
				tableCount++;
			float[] values = ByteSearch.readTable(p, false);
			float min = 0, max = 0;
			// min and max start at the first value; an empty table leaves both at 0.
			for (int i = 0; i < values.length; i++) {
				if (i == 0 || values[i] < min)
					min = values[i];
				if (i == 0 || values[i] > max)
					max = values[i];
			}
			ranges[p * 2] = min;
			ranges[p * 2 + 1] = max;
		}
		MainActivity.channelTypes = TYPES.clone();
		// Every row of the address table reads the same layout word: end of the image in bits
		// 12 to 20, calibration start in 4 KiB units in the low byte. Rows are addressed as
		// value * 48, up to value 110.
		layoutTable = new int[111 * 48];
		// For example, a 0x20000 image with calibration 0x10000 gives 0x20000 | 0x10 = 0x20010 in
		// every entry.
		Arrays.fill(layoutTable, imageSize(ecuId) | (calibration >> 12));
		// The calibration start in 8 KiB units, so 0x10000 gives 8.
		ByteSearch.descriptors[0] = calibration >> 13;
		ByteSearch.descriptors[38] = OPTION_FLAG_WORD;
		extendedBase = (ecuId & 0x3000) != 0;
		optionList = new int[] { ecuId };
		optionListA = new int[] { ecuId };
		// On extended ids the mask is the id itself, otherwise 1.
		optionMask = optionMaskA = extendedBase ? ecuId : 1;
		packedIndex = 0;
		baseIndex = subIndex = 0;
		// Fresh zeros, so neither trim counts as applied to the new image.
		trimFlags = new int[2];
		loadOptions();
		// Set last, so an exception in readTable or loadOptions leaves it false.
		loaded = true;
		return true;
	}

	// Parameters and device flags of both banks, read from the option block.
	static void loadOptions() {
		int n = PARAMETERS.length;
		MainActivity.parameterNames = PARAMETERS.clone();
		MainActivity.paramMin = PARAM_MIN.clone();
		MainActivity.paramMax = PARAM_MAX.clone();
		MainActivity.paramScale = PARAM_STEP.clone();
		MainActivity.paramIsBoolean = new int[n];
		MainActivity.paramValue = new int[n];
		MainActivity.paramDefaults = new int[12];
		for (int bank = 0; bank < 2; bank++)
			for (int i = 0; i < n; i++) {
				// Parameter i of bank b sits at byte calibration + (2 + 6b + i) * 2, so the bank 1
				// rev limit is at calibration + 18.
				int v = ByteSearch.readWord(calibration + (2 + bank * 6 + i) * 2);
				// A stored idle speed of 700 is below 800 and loads as 800.
				MainActivity.paramDefaults[bank * 6 + i] = v < PARAM_MIN[i] || v > PARAM_MAX[i] ? PARAM_MIN[i] : v;
			}
		// One bit per parameter, so four parameters give 15.
		writableMask = (1 << n) - 1;
		MainActivity.deviceNames = DEVICES.clone();
		MainActivity.selectedChannels = new boolean[DEVICES.length];
		// Six slots per bank, of which the first four carry devices.
		MainActivity.enabledChannels = new boolean[12];
		for (int bank = 0; bank < 2; bank++) {
			int flags = ByteSearch.readWord(calibration + bank * 2);
			for (int i = 0; i < DEVICES.length; i++)
				MainActivity.enabledChannels[bank * 6 + i] = flags != 0xffff && ((flags >> i) & 1) == 1;
		}
		// quick shifter: shift times 3 x 5 bits (x 10 ms), rpm thresholds / 100 in the two high
		// bytes; an erased block (all 0xffff) has none
		int shifter = ByteSearch.readWord(calibration + 32) | ByteSearch.readWord(calibration + 34) << 16;
		MainActivity.qshiftLevel = shifter == -1 ? 0 : shifter;
		int banner = ByteSearch.readWord(calibration + 36);
		MainActivity.bannerLevel = banner == 0xffff ? 0 : banner;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 15; i++)
			text.append((char) (ByteSearch.readWord(calibration + 38 + (i & ~1)) >> (i & 1) * 8 & 0xff));
		MainActivity.bannerText = text.toString();
	}

	// Applies the imported trims to the maps newly ticked in the trim dialog: the first fuel trim
	// (percent) to the fuel map, the ignition trim (0x402, tenths of a degree) to the ignition map.
	// A cell takes the trim at the last rpm (trim rows) and load (trim columns) points not above
	// its own.
	static void applyTrims(boolean[] checked) {
		// k 0 is the fuel table and k 1 the ignition table; the loop does nothing before load.
		for (int k = 0; k < 2 && loaded; k++) {
			int id = k == 0 ? 1 : 0x402;
			float[] trim = TableStore.values.get(id);
			// Skipped when the box is unticked, trimFlags marks the trim as applied, or no such
			// table was imported.
			if (!checked[k] || trimFlags[k] == 1 || trim == null)
				continue;
			short[][] axes = TableStore.axes.get(id);
			short[] rpm = ByteSearch.readAxis(k, false), load = ByteSearch.readAxis(k, true);
			float[] values = ByteSearch.readTable(k, false);
			for (int i = 0; i < values.length; i++) {
				// Flat index i is column i % COLUMNS[k] and row i / COLUMNS[k]; for a 16-column
				// table, i = 35 is column 3, row 2. The column's axis value picks the trim row and
				// the row's axis value picks the trim column.
				float t = trim[point(axes[0], rpm[i % COLUMNS[k]]) * axes[1].length + point(axes[1], load[i / COLUMNS[k]])];
				// Fuel scales by percent, so 10.0 with trim 5 becomes 10.5; ignition adds tenths,
				// so 20.0 with trim 15 becomes 21.5.
				values[i] = k == 0 ? values[i] * (100 + t) / 100 : values[i] + t / 10;
			}
			ByteSearch.writeTable(values, 0, TYPES[k], true);
		}
	}

	/**
	 * Returns the index of the last entry not above value on an ascending axis, and 0 below the
	 * first entry; for example, axis {1000, 2000, 3000} with 2500 gives 1.
	 */
	static int point(short[] axis, int value) {
		int i = 0;
		while (i + 1 < axis.length && axis[i + 1] <= value)
			i++;
		return i;
	}

	// Puts the parameters and device flags back into the option block before a map save or a write.
	static void storeOptions() {
		// Nothing is written before load has run loadOptions.
		if (!loaded || MainActivity.paramDefaults == null)
			return;
		for (int bank = 0; bank < 2; bank++) {
			// Device bits are rebuilt from enabledChannels, so bits above the four devices are
			// written as 0.
			int flags = 0;
			for (int i = 0; i < DEVICES.length; i++)
				if (MainActivity.enabledChannels[bank * 6 + i])
					flags |= 1 << i;
			ByteSearch.writeWord(calibration + bank * 2, flags);
			for (int i = 0; i < PARAMETERS.length; i++)
				ByteSearch.writeWord(calibration + (2 + bank * 6 + i) * 2, MainActivity.paramDefaults[bank * 6 + i]);
		}
		// A zero qshiftLevel leaves the image's quick shifter words as they were.
		if (MainActivity.qshiftLevel != 0) {
			ByteSearch.writeWord(calibration + 32, MainActivity.qshiftLevel);
			ByteSearch.writeWord(calibration + 34, MainActivity.qshiftLevel >>> 16);
		}
		if (MainActivity.bannerLevel != 0 && MainActivity.bannerText != null) {
			// Padding lets charAt reach index 15 for short text; eight words hold 16 characters,
			// one more than loadOptions reads back.
			String text = MainActivity.bannerText + "                ";
			for (int i = 0; i < 16; i += 2)
				ByteSearch.writeWord(calibration + 38 + i, text.charAt(i + 1) << 8 | text.charAt(i));
		}
	}
}
