/*
 * Stand-in for the JSR-135 Controllable of the phone camera: only the member that the MIDlet
 * calls. It shadows MicroEmulator's own Controllable.
 */
package javax.microedition.media;

public interface Controllable {

	Control getControl(String controlType);
}
