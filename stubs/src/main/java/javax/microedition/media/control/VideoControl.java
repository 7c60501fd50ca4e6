/*
 * Stand-in for JSR-135 (Mobile Media API) javax.microedition.media.control.VideoControl, which
 * MicroEmulator 2.0.4 does not supply. Only what the app calls; the camera player that implements
 * it is made by the stand-in javax.microedition.media.Manager for "capture://video".
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
