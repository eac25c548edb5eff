// Stand-in for the FTDI D2xx USB driver (vendor-only; D2xxManager, shrunk to com.a.a.b): the
// manager that MainActivity.initFtdi gets and FtdiModeControl lists and opens devices with. It
// lists the devices a test or the start attaches with attach(...) (none by default); each device
// carries bytes to and from the Line it was attached with (e.g. the ECU stand-in's K-line front).
package com.a.a;

import android.content.Context;

import b.a.a.f;
import b.a.a.i;

import java.util.ArrayList;
import java.util.List;

public class b {
	private static b instance;
	private static final List<i> attached = new ArrayList<>();
	private final List<i> listed = new ArrayList<>();

	/** For a test or the start: plugs in one device whose wire is line. */
	public static synchronized i attach(String description, i.Line line) {
		i device = new i(description, line);
		attached.add(device);
		return device;
	}

	/** For a test: unplugs every device. */
	public static synchronized void detachAll() {
		for (i device : attached)
			device.a();
		attached.clear();
	}

	/** getInstance */
	public static synchronized b a(Context context) throws e {
		if (context == null)
			throw new e("no context");
		if (instance == null)
			instance = new b();
		return instance;
	}

	/** setVIDPID: adds a vendor/product id pair the driver takes; false for an invalid pair. */
	public boolean a(int vid, int pid) {
		return vid > 0 && vid <= 0xFFFF && pid > 0 && pid <= 0xFFFF;
	}

	/** createDeviceInfoList: takes a fresh list of the plugged-in devices, returns their count. */
	public int f(Context context) {
		synchronized (b.class) {
			listed.clear();
			listed.addAll(attached);
		}
		return listed.size();
	}

	/** getDeviceInfoList: fills out[0..n-1] from the last list taken; returns the count filled. */
	public int i(int n, f[] out) {
		int count = Math.min(n, Math.min(out.length, listed.size()));
		for (int k = 0; k < count; k++)
			out[k] = new f(listed.get(k).description);
		return count;
	}

	/** openByIndex: the device at index of the last list, opened; null when there is none. */
	public i m(Context context, int index) {
		if (index < 0 || index >= listed.size())
			return null;
		i device = listed.get(index);
		device.open();
		return device;
	}
}
