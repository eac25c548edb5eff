/*
 * Immutable pair of floats x and y, used as points by DisplayItem.
 */
package com.ixtario;

public class FloatPair {
	public final float x, y;

	public FloatPair(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
