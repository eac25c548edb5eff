// Stand-in for a.h.d.c.q, the shrunk name of androidx.core's ResourcesCompat that
// PlaybackTickRunnable calls: a(...) is ResourcesCompat.getDrawable.
package a.h.d.c;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public class q {
	public static Drawable a(Resources res, int id, Resources.Theme theme) {
		return ResourcesCompat.getDrawable(res, id, theme);
	}
}
