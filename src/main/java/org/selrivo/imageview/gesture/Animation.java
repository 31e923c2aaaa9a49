/*
 * Contract for a time-driven step applied to a gesture image view.
 */
package org.selrivo.imageview.gesture;

public interface Animation {

	boolean update(GestureImageView imgView, long time);

}
