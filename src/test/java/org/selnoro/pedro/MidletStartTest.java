/*
 * Checks that a fresh start shows the main form's text and commands, and that Exit ends the
 * MIDlet.
 */
package org.selnoro.pedro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MidletStartTest {

	@Test
	public void startShowsTheMainFormAndExitEndsTheMidlet() throws Exception {
		Phone.start();
		// Joins the text of every item, so any extra item on the form would fail this.
		assertEquals("Start by searching for devices.\n\n", Phone.text((Form) Phone.current(), 0));
		assertEquals("[Devices][Exit]", Phone.labels(Phone.current()));

		Phone.press("Exit");
		// MicroEmulator's launcher, which lists no MIDlet, takes over.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
