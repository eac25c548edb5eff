/*
 * Immutable record of one displayed item: a title and subtitle, a colour, a position given by left
 * and top, a kind, a level and an array of FloatPair points.
 */
package com.ixtario;

public class DisplayItem {
	public final int index;
	final int color;
	final int left;
	final int top;
	final short kind;
	final String subtitle;
	final String title;
	final short level;
	final FloatPair[] points;

	public DisplayItem(int index, String title, Integer color, short kind, FloatPair[] points, int left, int top, String subtitle, short level) {
		this.index = index;
		this.title = title;
		// A null colour falls back to a fixed default value.
		this.color = color == null ? -16746548 : color.intValue();
		this.kind = kind;
		this.points = points;
		this.left = left;
		this.top = top;
		this.subtitle = subtitle;
		this.level = level;
	}
}
