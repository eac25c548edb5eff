package com.ixtario;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import com.ixtario.stub.EcuSimulator;
import com.ixtario.stub.KLineBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class UsbDebugScratch {
	@Test
	public void trace() throws Exception {
		System.setProperty("kline.trace", "true");
		final Thread main = Thread.currentThread();
		Thread dog = new Thread(() -> { try { for (int k = 0; k < 6; k++) { Thread.sleep(15000); StringBuilder b = new StringBuilder("DOG "); for (StackTraceElement x : main.getStackTrace()) b.append(" | ").append(x); System.out.println(b.substring(0, Math.min(1500, b.length()))); } } catch (InterruptedException e) { } });
		dog.setDaemon(true); dog.start();
		com.a.a.b.attach("FT232R USB UART", new KLineBus(EcuSimulator.load(null)));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Harness.run(0.5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(a);
		System.out.println("btConnected=" + MainActivity.btConnected + " autoMode=" + MainActivity.autoMode + " devCount=" + FtdiModeControl.deviceCount);
		shadowOf(a).clickMenuItem(R.id.menu_connect);
		for (int i = 0; i < 10; i++) { Harness.run(0.5); System.out.println("auto=" + MainActivity.autoMode + " bt=" + MainActivity.btConnected + " mode=" + EcuSession.mode + " proto=" + FtdiModeControl.currentProtocol + " live=" + MainActivity.liveData + " rr=" + FtdiModeControl.readerRunning + " tick=" + FtdiModeControl.tickCount + " toast=" + ShadowToast.getTextOfLatestToast()); }
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { StringBuilder b = new StringBuilder(); for (StackTraceElement x : e.getValue()) if (b.length() < 900) b.append(" | ").append(x); if (b.toString().contains("ixtario") || b.toString().contains("b.a.a")) System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState() + b); }
		System.out.println("rawMode=" + EcuSession.rawMode + " last=" + FtdiModeControl.lastTxMillis + " now=" + System.currentTimeMillis() + " txBusy=" + FtdiModeControl.txBusy + " nextDelay=" + FtdiModeControl.nextDelay);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog " + (d != null && d.isShowing() ? shadowOf(d).getMessage() : null));
	}
}
