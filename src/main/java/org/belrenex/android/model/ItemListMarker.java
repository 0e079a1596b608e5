/*
 * Empty marker interface: it declares no methods and only tags implementing types.
 */
package org.belrenex.android.model;

public interface ItemListMarker {
}
