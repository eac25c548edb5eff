/*
 * Shows a recorded log as a chart. onCreate either plots channels already parsed and passed in the
 * intent or opens a file dialog, whose picks end in loadLog. showLog turns each channel's records
 * into FloatPair points, builds one DisplayItem per id through seriesItem and sizes the RPM and
 * speed axes from the largest values seen. seriesTitles is filled in the same order as the LogView
 * series, so the legend dialog's ticks line up with the chart. finish returns LogView's zoom index
 * as the result.
 */
package com.ixtario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plots a recorded CSV log (channels parsed by MainActivity.parseDataFile, records "ms;value")
 * in LogView. Started by MainActivity with request code 8; answers the zoom step as "ZOOM".
 */
public class LogActivity extends Activity {

	// Colour per logged id (EcuFrameParser.logSample ids, below 100); LogView colours its axes
	// with the id that turns the axis on.
	static final int[] seriesColors = new int[100];
	/**
	 * Thirteen colours repeat over the 100 ids, so id 13 shares the colour of id 0.
	 */
	private static final int[] palette = {0xFFFF4040, 0xFF40C0FF, 0xFFFFD040, 0xFF40FF60, 0xFFFF8020, 0xFFC060FF,
			0xFFFFFFFF, 0xFF20E0C0, 0xFFFF60C0, 0xFFA0A0FF, 0xFFC0FF40, 0xFFFFA0A0, 0xFF80FFFF};

	static {
		for (int i = 0; i < seriesColors.length; i++)
			seriesColors[i] = palette[i % palette.length];
	}

	// [0] RPM axis top in thousands, [4] speed axis top (200 or 250)
	int[] seriesRanges = {10, 0, 0, 0, 200};
	/**
	 * Copied from MainActivity in onCreate; they only pick the unit strings in seriesItem, and the
	 * plotted values stay as logged.
	 */
	boolean useFahrenheit;
	boolean useMph;
	LogView logView;
	FileListAdapter fileAdapter;
	File currentDirectory;
	Dialog fileDialog;
	/**
	 * Handed with zoom to setZoomAndViewport on every showLog.
	 */
	int scrollPosition;
	String logPath;
	String logDescription;
	private ListView fileList;
	private int zoom;
	private final List<String> seriesTitles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		useFahrenheit = MainActivity.tempUnit;
		useMph = MainActivity.milesUnit;
		setContentView(R.layout.log_view);
		logView = (LogView) findViewById(R.id.log_chart);

		Intent intent = getIntent();
		// Zoom step 2 when the caller passes none.
		zoom = intent.getIntExtra("ZOOM", 2);
		String dir = intent.getStringExtra("DIR");
		// Without a DIR extra the file dialog starts in the app's external files folder.
		currentDirectory = dir != null ? new File(dir) : getExternalFilesDir(null);
		logPath = intent.getStringExtra("PATH");
		logDescription = intent.getStringExtra("DATE");
		String[][] data = (String[][]) intent.getSerializableExtra("DATA");
		// Without a parsed log the file dialog asks for one.
		if (data != null && intent.getIntArrayExtra("ORD") != null)
			showLog(data, intent.getIntArrayExtra("ORD"));
		else
			showFileDialog();
	}

	@Override
	public void finish() {
		// The zoom step goes back to MainActivity, which opens the next log with it.
		Intent result = new Intent();
		result.putExtra("ZOOM", logView.getZoomIndex());
		setResult(RESULT_OK, result);
		super.finish();
	}

	void loadLog(String path) {
		String[][] data = MainActivity.parseDataFile(path);
		// A single cell is the "Empty" or "Error" answer of parseDataFile.
		if (data.length == 1 && data[0].length == 1)
			showMessage(3, data[0][0].equals("Error") ? 1 : 0);
		else
			showLog(data, MainActivity.logChannelNumbers);
	}

	private void showLog(String[][] data, int[] order) {
		String[] names = getResources().getStringArray(R.array.log_series);
		float length = 0;
		float rpmTop = 0;
		float speedTop = 0;
		logView.clearSeries();
		seriesTitles.clear();
		for (int i = 0; i < data.length; i++) {
			// order[i] is the id of channel i, so order must be at least as long as data.
			int id = order[i];
			// Sized for every slot, including trailing nulls; copyOf below trims to count.
			FloatPair[] points = new FloatPair[data[i].length];
			int count = 0;
			// Channels with repeated values skipped leave empty slots at the end.
			for (String record : data[i]) {
				if (record == null)
					break;
				int sep = record.indexOf(';');
				// Times in ms become seconds: "1500;42.5" gives the point (1.5, 42.5).
				points[count++] = new FloatPair(Integer.parseInt(record.substring(0, sep)) / 1000f,
						Float.parseFloat(record.substring(sep + 1)));
			}
			// Channels with no records or an id outside 0..99 are dropped before a title is added,
			// which keeps seriesTitles and the LogView series in step.
			if (count == 0 || id < 0 || id >= seriesColors.length)
				continue;
			// The log length is the largest final time over all channels.
			length = Math.max(length, points[count - 1].x);
			for (int k = 0; k < count; k++) {
				if (id == 0) rpmTop = Math.max(rpmTop, points[k].y);
				if (id == 4) speedTop = Math.max(speedTop, points[k].y);
			}
			// An unnamed id shows as three digits, 7 as "007"; a log_series entry "7:Name"
			// replaces it, and the last matching entry wins.
			String title = String.format("%03d", id);
			for (String name : names)
				if (name.startsWith(id + ":"))
					title = name.substring(name.indexOf(':') + 1);
			seriesTitles.add(title);
			logView.addSeries(seriesItem(id, title, Arrays.copyOf(points, count)));
		}
		// At least one slot, so an empty log still gets a flags array; every series starts
		// enabled.
		LogView.seriesEnabledFlags = new int[Math.max(seriesTitles.size(), 1)];
		Arrays.fill(LogView.seriesEnabledFlags, 1);
		// The RPM axis runs in steps of 2000 up to the log's top, at least 10000.
		seriesRanges[0] = Math.max(10, ((int) rpmTop / 2000 + 1) * 2);
		seriesRanges[4] = speedTop > 200 ? 250 : 200;
		logView.setRpmMax(seriesRanges[0]);
		logView.setSpeedMax(seriesRanges[4]);
		logView.setSeriesLength(length);
		logView.setZoomAndViewport(zoom, scrollPosition);
		// File name, then the description after two spaces; either part may be missing.
		setTitle((logPath != null ? new File(logPath).getName() : "") + (logDescription != null ? "  " + logDescription : ""));
		logView.invalidate();
	}

	// Range, unit, decimals and drawing kind by the axis LogView gives the id.
	private DisplayItem seriesItem(int id, String title, FloatPair[] points) {
		switch (id) {
		case 0:
			// The range is the thousands value times 1000, so 12 gives 12000.
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, seriesRanges[0] * 1000, 0, "rpm", (short) 0);
		case 3:
		case 31:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 120, -20, useFahrenheit ? "°F" : "°C", (short) 0);
		case 4:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, seriesRanges[4], 0, useMph ? "mph" : "km/h", (short) 0);
		case 5:
			// On/off status, drawn as icons
			return new DisplayItem(id, title, seriesColors[id], (short) 4, points, 1, 0, "", (short) 0);
		case 40:
		case 41:
		case 42:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 100, -100, "", (short) 0);
		case 50:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 15, 8, "", (short) 1);
		case 60:
		case 61:
		case 62:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 5, 0, "V", (short) 2);
		case 7:
		case 71:
		case 72:
		case 73:
		case 74:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 80, -20, "°", (short) 1);
		case 8:
		case 9:
		case 81:
		case 82:
		case 83:
		case 84:
		case 91:
		case 92:
		case 93:
		case 94:
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 10, 0, "ms", (short) 2);
		default:
			// Any id without its own case plots 0 to 100 in percent.
			return new DisplayItem(id, title, seriesColors[id], (short) 0, points, 100, 0, "%", (short) 0);
		}
	}

	// Series choice, opened by a tap on the legend
	void onLegendClicked() {
		// The same enabled array goes to the list and to LogSeriesChoiceListener, so the OK
		// handler sees the ticks made in the dialog.
		boolean[] enabled = logView.getSeriesEnabled();
		String[] buttons = getResources().getStringArray(R.array.btn_alert);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.log_list).toString());
		builder.setMultiChoiceItems(seriesTitles.toArray(new CharSequence[0]), enabled, new LogMultiChoiceListener(this));
		builder.setPositiveButton(buttons[1], new LogSeriesChoiceListener(this, enabled));
		builder.setNegativeButton(buttons[0], new LogCancelClickListener(this));
		builder.create().show();
	}

	// action 7 (out of memory) closes the screen once the message is read.
	void showMessage(int title, int action) {
		// Action 7 gives the memory text, 1 the file error text and any other value the no-data
		// text.
		int message = action == 7 ? R.string.log_memory : action == 1 ? R.string.file_error : R.string.no_data;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getStringArray(R.array.title_alert)[title]);
		builder.setMessage(getText(message).toString());
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getStringArray(R.array.btn_alert)[1],
				action == 7 ? new ResultDialogListener(this, action, false) : new LogDialogIgnoreListener(this));
		builder.create().show();
	}

	private void showFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = getLayoutInflater().inflate(R.layout.list_file, null);
		builder.setView(v);
		builder.setTitle(getText(R.string.select_log).toString());
		fileList = (ListView) v.findViewById(R.id.list_fd);
		fileList.setOnItemClickListener(new LogFileItemClickListener(this));
		builder.setNegativeButton(getResources().getStringArray(R.array.btn_alert)[0], new LogCancelClickListener(this));
		// The dialog must exist before showDirectory, which sets its title and the list adapter.
		fileDialog = builder.create();
		showDirectory(currentDirectory);
		fileDialog.show();
	}

	// Lists the folders and the .csv logs of dir, newest name first, with ".." on top.
	void showDirectory(File dir) {
		List<SortableEntry> folders = new ArrayList<SortableEntry>();
		List<SortableEntry> logs = new ArrayList<SortableEntry>();
		// listFiles gives null for a folder that cannot be read, which leaves the list holding at
		// most "..".
		File[] children = dir.listFiles();
		if (children != null)
			for (File child : children) {
				String date = java.text.DateFormat.getDateTimeInstance().format(child.lastModified());
				// Names starting with a dot are skipped.
				if (child.getName().startsWith("."))
					continue;
				if (child.isDirectory())
					folders.add(new SortableEntry(child.getName(), "", date, child.getAbsolutePath(), "directory_icon"));
				else if (child.getName().toLowerCase().endsWith(".csv"))
					logs.add(new SortableEntry(child.getName(), child.length() + " o", date, child.getAbsolutePath(), "file_icon"));
			}
		Collections.sort(folders);
		// Folders sort ascending and logs in reverse of SortableEntry's order, then the logs
		// follow the folders.
		Collections.sort(logs, Collections.reverseOrder());
		folders.addAll(logs);
		if (dir.getParent() != null)
			folders.add(0, new SortableEntry("..", "", "", dir.getParent(), "directory_up"));
		fileDialog.setTitle(dir.getName());
		fileAdapter = new FileListAdapter(this, R.layout.file_view, folders);
		fileList.setAdapter(fileAdapter);
	}
}
