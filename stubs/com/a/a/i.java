// Stand-in for the FTDI D2xx USB driver (vendor-only, shrunk names com.a.a.*): the device type of
// that build, used by the app only as a field type (MainActivity.bluetoothLink). The working
// device is b.a.a.i.
package com.a.a;

public class i {
}
