// Stand-in for the FTDI D2xx USB driver (vendor-only, shrunk names com.a.a.*): the exception its
// getInstance may throw.
package com.a.a;

public class e extends Exception {
	public e(String message) {
		super(message);
	}
}
