// Stand-in for the FTDI D2xx USB driver (vendor-only): the manager that MainActivity.initFtdi gets
// and FtdiModeControl lists and opens devices with. It lists the devices a test or the start
// attaches with attach(...) (none by default); each device carries bytes to and from the Line it
// was attached with (e.g. the ECU stand-in's K-line front).
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
	private static D2xxManager instance;
	private static final List<FT_Device> attached = new ArrayList<>();
	private final List<FT_Device> listed = new ArrayList<>();

	/** For a test or the start: plugs in one device whose wire is line. */
	public static synchronized FT_Device attach(String description, FT_Device.Line line) {
		FT_Device device = new FT_Device(description, line);
		attached.add(device);
		return device;
	}

	/** For a test: unplugs every device. */
	public static synchronized void detachAll() {
		for (FT_Device device : attached)
			device.close();
		attached.clear();
	}

	public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null)
			throw new D2xxException("no context");
		if (instance == null)
			instance = new D2xxManager();
		return instance;
	}

	/** Adds a vendor/product id pair the driver takes; false for an invalid pair. */
	public boolean setVIDPID(int vid, int pid) {
		// Nothing is stored, unlike the FTDI driver, which adds the pair to the ids it opens; here
		// the range is only checked.
		return vid > 0 && vid <= 0xFFFF && pid > 0 && pid <= 0xFFFF;
	}

	/** Takes a fresh list of the plugged-in devices, returns their count. */
	public int createDeviceInfoList(Context context) {
		synchronized (D2xxManager.class) {
			listed.clear();
			// The context is ignored and no USB scan is made: only devices given to attach appear,
			// unlike the FTDI driver.
			listed.addAll(attached);
		}
		return listed.size();
	}

	/** Fills out[0..n-1] from the last list taken; returns the count filled. */
	public int getDeviceInfoList(int n, FtDeviceInfoListNode[] out) {
		int count = Math.min(n, Math.min(out.length, listed.size()));
		for (int k = 0; k < count; k++)
			out[k] = new FtDeviceInfoListNode(listed.get(k).description);
		return count;
	}

	/** The device at index of the last list, opened; null when there is none. */
	public FT_Device openByIndex(Context context, int index) {
		if (index < 0 || index >= listed.size())
			return null;
		FT_Device device = listed.get(index);
		device.open();
		return device;
	}

	/** The exception getInstance may throw. */
	public static class D2xxException extends Exception {
		public D2xxException(String message) {
			super(message);
		}
	}

	/** The device-list entry that getDeviceInfoList fills. Only the member the app reads: the device description. */
	public static class FtDeviceInfoListNode {
		public String description;

		public FtDeviceInfoListNode(String description) {
			this.description = description;
		}
	}
}
