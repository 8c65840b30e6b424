// Stand-in for Google Maps' UiSettings: keeps the flags set on it.
package com.google.android.gms.maps;

public class UiSettings {

	/**
	 * Every flag starts false here, while Google Maps starts with the compass and the gestures
	 * enabled.
	 */
	private boolean zoomControls, compass, myLocationButton, scrollGestures, zoomGestures, tiltGestures, rotateGestures;

	public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
	public void setCompassEnabled(boolean b) { compass = b; }
	public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
	public void setScrollGesturesEnabled(boolean b) { scrollGestures = b; }
	public void setZoomGesturesEnabled(boolean b) { zoomGestures = b; }
	public void setTiltGesturesEnabled(boolean b) { tiltGestures = b; }
	public void setRotateGesturesEnabled(boolean b) { rotateGestures = b; }

	public boolean isZoomControlsEnabled() { return zoomControls; }
	public boolean isCompassEnabled() { return compass; }
	public boolean isMyLocationButtonEnabled() { return myLocationButton; }
	public boolean isScrollGesturesEnabled() { return scrollGestures; }
	public boolean isZoomGesturesEnabled() { return zoomGestures; }
	public boolean isTiltGesturesEnabled() { return tiltGestures; }
	public boolean isRotateGesturesEnabled() { return rotateGestures; }
}
