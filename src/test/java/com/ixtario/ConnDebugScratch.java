package com.ixtario;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ConnDebugScratch {
	@Test
	public void trace() throws Exception {
		Harness.plugAdapter(null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Harness.run(0.5);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog " + (d != null && d.isShowing()));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(a);
		System.out.println("svc=" + a.bluetoothService + " btConnected=" + MainActivity.btConnected + " autoMode=" + MainActivity.autoMode + " dataSent=" + a.dataSent + " devCount=" + FtdiModeControl.deviceCount);
		shadowOf(a).clickMenuItem(R.id.menu_connect);
		Harness.allow(a);
		Harness.pickAdapter(a, 0);
		for (int i = 0; i < 10; i++) { Harness.run(0.5); System.out.println("isConn=" + MainActivity.autoMode + " ready=" + MainActivity.linkReady + " mode=" + EcuSession.mode + " cmd=" + a.currentCommand + " live=" + MainActivity.liveData + " rs=" + FtdiModeControl.readerStarted + " tick=" + FtdiModeControl.tickCount + " step=" + FtdiModeControl.stepCount + " err=" + FtdiModeControl.errorPending + " last=" + FtdiModeControl.lastTxMillis + " now=" + System.currentTimeMillis() + " toast=" + ShadowToast.getTextOfLatestToast()); }
		System.out.println("svc=" + a.bluetoothService + " btConnected=" + MainActivity.btConnected + " autoMode=" + MainActivity.autoMode + " dataSent=" + a.dataSent + " devCount=" + FtdiModeControl.deviceCount);
		System.out.println("forceExit=" + MainActivity.forceExit + " bondReq=" + MainActivity.bondRequested + " pending=" + MainActivity.bluetoothPending + " perm=" + shadowOf(a).getLastRequestedPermission().requestCode + " next=" + shadowOf(a).peekNextStartedActivityForResult() + " toast=" + ShadowToast.getTextOfLatestToast());
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { StringBuilder b = new StringBuilder(); for (StackTraceElement x : e.getValue()) if (b.length() < 900) b.append(" | ").append(x); if (b.toString().contains("ixtario")) System.out.println("THREAD " + e.getKey().getName() + " " + e.getKey().getState() + b); }
		d = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog " + (d != null && d.isShowing() ? shadowOf(d).getMessage() : null));
	}
}
