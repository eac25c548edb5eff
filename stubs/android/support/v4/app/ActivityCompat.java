// Stand-in for ActivityCompat of the Android support library (support-v4), which no registry
// here serves as a jar: only the member the app calls, handed on to the platform call.
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
