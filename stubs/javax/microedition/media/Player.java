/*
 * Stand-in for the JSR-135 Player of the phone camera: only the members that the MIDlet calls.
 * It shadows MicroEmulator's own Player, together with Manager and Controllable.
 */
package javax.microedition.media;

public interface Player extends Controllable {

	void realize() throws MediaException;

	void start() throws MediaException;

	void close();
}
