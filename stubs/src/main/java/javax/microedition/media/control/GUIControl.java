/*
 * Stand-in for JSR-135 (Mobile Media API) javax.microedition.media.control.GUIControl, which
 * MicroEmulator 2.0.4 does not supply. Only what the app calls (through VideoControl).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	Object initDisplayMode(int mode, Object arg);
}
