// Stand-in for androidx.core's ResourcesCompat (served only by Google's repository): only the
// member the app calls, handed on to the platform call.
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
	public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
		return res.getDrawable(id, theme);
	}
}
