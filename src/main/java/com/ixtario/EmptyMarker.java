/*
 * Class with no fields or methods, so its instances carry no state.
 */
package com.ixtario;

class EmptyMarker {
}
