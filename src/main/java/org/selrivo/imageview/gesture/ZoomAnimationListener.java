/*
 * Callback contract for zoom steps at a point, plus completion.
 */
package org.selrivo.imageview.gesture;

public interface ZoomAnimationListener {

	void onZoom(float scale, float x, float y);

	void onComplete();

}
