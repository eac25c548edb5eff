/*
 * Three vertical placements in the order TOP, MIDDLE, BOTTOM, so their ordinal() values are 0, 1
 * and 2.
 */
package com.ixtario;

enum VerticalPosition {
    TOP,
    MIDDLE,
    BOTTOM
}
