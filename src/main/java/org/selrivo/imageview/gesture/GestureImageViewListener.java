/*
 * Callback contract receiving position coordinates, zoom level and touch points.
 */
package org.selrivo.imageview.gesture;

public interface GestureImageViewListener {
	
	void onPosition(float currentPosX, float currentPosY);

	void onScale(float currentZoom);
	
	void onTouch(float x, float y);
}
