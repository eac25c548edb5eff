/*
 * Runs the app once on the host with a simulated ECU behind the Bluetooth adapter, and optionally
 * behind a USB cable too, then prints what the screen shows. It asserts nothing, so it passes
 * whatever the app displays.
 */
package com.ixtario;

import com.ixtario.stub.EcuSimulator;
import com.ixtario.stub.ElmAdapter;
import com.ixtario.stub.KLineBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part of launching the app (Robolectric stands in for the phone) and no
 * more. Bluetooth is on with one bonded adapter whose socket the ECU stand-in serves; MainActivity is
 * launched and its main looper run for -Dseconds; with -Dconnect=true the adapter is then picked from
 * the device list and connected, as a user would. The screen goes to target/screen.png and its text
 * to the console. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * [-Decu.data=FILE] [-Dseconds=N] [-Dconnect=true] [-Dusb=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class AppStart {
	@Test
	public void start() throws Exception {
		// Without -Decu.data the property is null and is passed as such; the returned adapter is
		// stopped at the end.
		ElmAdapter elm = Harness.plugAdapter(System.getProperty("ecu.data"));
		// -Dusb=true: the FTDI K-line cable to the same ECU is plugged in too; connect then takes it
		if (Boolean.getBoolean("usb"))
			com.ftdi.j2xx.D2xxManager.attach("FT232R USB UART", new KLineBus(EcuSimulator.load(System.getProperty("ecu.data"))));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// Seconds may be fractional and default to 3; the same time is given again after the
		// connect.
		Harness.run(Double.parseDouble(System.getProperty("seconds", "3")));
		// Boolean.getBoolean is true only when the system property's text is "true", in any case.
		if (Boolean.getBoolean("connect")) {
			Harness.connect(activity);
			Harness.run(Double.parseDouble(System.getProperty("seconds", "3")));
		}
		System.out.println(Harness.screen(activity, "target/screen.png"));
		elm.stop();
	}
}
