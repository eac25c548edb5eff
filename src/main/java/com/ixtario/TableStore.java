/*
 * Keeps imported trim tables in sorted maps keyed by id. Each setTable call stores or replaces one
 * table with its axes, then rebuilds TableData.trimData and recounts fuelTrimCount over all stored
 * ids.
 */
package com.ixtario;

import java.util.Map;
import java.util.TreeMap;

/**
 * Tables imported from a PC trim file. Ids (n << 8) + 1 are the fuel trims of cylinder n, 0x402
 * the ignition trim. Each stored table becomes one entry of TableData.trimData, in id order;
 * TableData.fuelTrimCount counts the fuel trims. Values run along the column axis within a row.
 */
public class TableStore {
	static final Map<Integer, float[]> values = new TreeMap<Integer, float[]>();
	// row and column axis of each table
	static final Map<Integer, short[][]> axes = new TreeMap<Integer, short[][]>();

	public static void setTable(short[] rowAxis, short[] columnAxis, float[] data, int id) {
		values.put(id, data);
		axes.put(id, new short[][] { rowAxis, columnAxis });
		// TreeMap order makes trimData follow ascending id, for example 0x101, 0x201, 0x402.
		TableData.trimData = values.values().toArray(new float[values.size()][]);
		int fuel = 0;
		for (int key : values.keySet())
			if ((key & 0xff) == 1)
				fuel++;
		TableData.fuelTrimCount = fuel;
	}
}
