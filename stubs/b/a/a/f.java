// Stand-in for the FTDI D2xx USB driver (vendor-only, shrunk names b.a.a.*): the device-list entry
// that com.a.a.b.i(...) fills. Only the member the app reads: h, the device description.
package b.a.a;

public class f {
	public String h;

	public f(String description) {
		h = description;
	}
}
