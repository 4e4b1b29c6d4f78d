/*
 * Stand-in for the phone camera's JSR-135 VideoControl (MicroEmulator has none): only the
 * members that the MIDlet calls. The implementation is the capture player in Manager.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);

	byte[] getSnapshot(String imageType) throws MediaException;
}
