/*
 * Starts the MIDlet in MicroEmulator without a window and drives it through DisplayAccess. A test
 * presses commands by label, and the labels come from the screen's command list read by
 * reflection. Every wait polls the current screen or a condition every 100 ms for up to 30 s, and
 * fails the test if the time runs out. All state lives in MicroEmulator's MIDletBridge, so these
 * static methods act on whichever MIDlet is running.
 */
package org.selnoro.pedro;

import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window and works it as a user does. */
class Phone {

	static final String MAIN = "Mobile Imagine Connector";

	static void start() throws Exception {
		// --impl loads MicroEmulator's file system implementation so that file connections work.
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem",
				MobileImagineConnectorClient.class.getName() });
		waitForTitle(MAIN);
	}

	/** From the main form: Devices, then the named device; returns what that adds to the form. */
	static String choose(String name) throws Exception {
		Form main = (Form) current();
		// Item count before the search. Choosing adds two items, and the text from this index on
		// is returned.
		int items = main.size();
		press("Devices");
		waitForTitle("Found devices");
		List devices = (List) current();
		for (int i = 0; i < devices.size(); i++)
			if (devices.getString(i).equals(name))
				devices.setSelectedIndex(i, true);
		// Fires the list's select as a user's choice would.
		display().commandAction(List.SELECT_COMMAND, devices);
		// With 1 item before, this waits for 3 items and returns the text of items 1 and 2.
		waitFor("the service search", () -> main.size() == items + 2);
		return text(main, items);
	}

	static void connect(Pc server) throws Exception {
		// Chooses the server only when Chat is missing, so repeated calls don't search again.
		if (labels(current()).indexOf("[Chat]") == -1)
			choose(server.name());
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static Vector commands(Displayable screen) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		// Lets the reflective call run whatever access getCommands has.
		getCommands.setAccessible(true);
		return (Vector) getCommands.invoke(screen);
	}

	static String labels(Displayable screen) throws Exception {
		String labels = "";
		for (Object command : commands(screen))
			labels += "[" + ((Command) command).getLabel() + "]";
		return labels;
	}

	/** Chooses the command with this label on the current screen. */
	static void press(String label) throws Exception {
		Displayable screen = current();
		for (Object command : commands(screen))
			if (((Command) command).getLabel().equals(label)) {
				display().commandAction((Command) command, screen);
				return;
			}
		// The failure message lists the labels that are there.
		fail("no command " + label + " on " + screen.getTitle() + ": " + labels(screen));
	}

	/** The text of the form's items from the given one on. */
	static String text(Form form, int from) {
		String text = "";
		for (int i = from; i < form.size(); i++)
			text += ((StringItem) form.get(i)).getText();
		return text;
	}

	static void waitForTitle(String title) throws Exception {
		// current() is null until the first screen is set.
		waitFor("the screen " + title, () -> current() != null && title.equals(current().getTitle()));
	}

	static void waitFor(String what, BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		// Checked once more after the last sleep, so a condition met at the very end still passes.
		if (!done.getAsBoolean())
			fail("waited 30 s for " + what);
	}
}
