// Stand-in for androidx.core's ContextCompat (served only by Google's repository): only the
// member the app calls, handed on to the platform call.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
	public static int getColor(Context context, int id) {
		return context.getColor(id);
	}
}
