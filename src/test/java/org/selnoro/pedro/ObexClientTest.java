/*
 * Tests device search, service search, connecting and sending over emulated Bluetooth, with two
 * processes: an ImagineServer and a Pc that offers no service. The tests run in name order and
 * build on each other. test1 and test2 run while unconnected, and test3 connects. test4 and test5
 * call Phone.connect, which chooses the server only if Chat is not already offered.
 */
package org.selnoro.pedro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 2 to 5 with the server stand-in running; the tests before the first connect come first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObexClientTest {

	/**
	 * server offers the OBEX service; noServer is a discoverable device without it.
	 */
	static Pc server, noServer;

	@BeforeClass
	public static void start() throws Exception {
		server = new Pc("server.ImagineServer");
		// Runs Pc's own main, which makes the device discoverable, prints its name and registers
		// nothing.
		noServer = new Pc(Pc.class.getName());
		Phone.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		noServer.stop();
		server.stop();
	}

	@Test
	public void test1DevicesListsEachFoundDevice() throws Exception {
		Phone.press("Devices");
		// An Alert is current right after the press, before the search ends.
		assertTrue(Phone.current() instanceof Alert);
		Phone.waitForTitle("Found devices");
		List devices = (List) Phone.current();
		String names = devices.size() + ": " + devices.getString(0) + ", " + devices.getString(1);
		// The list order is not fixed, so both names are looked for in the first two entries of a
		// list that must hold exactly 2.
		assertTrue(names, names.startsWith("2: ") && names.indexOf(server.name()) != -1
				&& names.indexOf(noServer.name()) != -1);

		Phone.press("Back");
		Phone.waitForTitle(Phone.MAIN);
		// The search adds Devices again, so it now comes after Exit; at start it came first.
		assertEquals("[Exit][Devices]", Phone.labels(Phone.current()));
	}

	@Test
	public void test2DeviceWithoutTheServerLeavesChatCameraJoystickAway() throws Exception {
		String added = Phone.choose(noServer.name());
		assertTrue(added, added.startsWith("Choosen device: " + noServer.name()));
		// No Chat, Camera or Joystick command is added, since no session was opened.
		assertTrue(added, added.indexOf("The server is not running") != -1);
		assertEquals("[Exit][Devices]", Phone.labels(Phone.current()));
	}

	@Test
	public void test3ChoosingTheServerConnects() throws Exception {
		String added = Phone.choose(server.name());
		assertTrue(added, added.startsWith("Choosen device: " + server.name()));
		// The server printing "Client connected" confirms that it received the OBEX CONNECT.
		assertEquals("[Exit][Devices][Chat][Camera][Joystick]", Phone.labels(Phone.current()));
		server.waitForLine("Client connected");
	}

	@Test
	public void test4ChatMessageReachesTheServerAsTypeOne() throws Exception {
		Phone.connect(server);
		// The platform pauses and resumes the MIDlet; the connection stays.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.press("Chat");
		Phone.waitForTitle("Chat");
		Phone.press("New message");
		Phone.waitForTitle("Message");
		((TextBox) Phone.current()).setString("hello from the phone");
		Phone.press("Send");
		server.waitForLine("Message type 1: hello from the phone");
		Phone.waitForTitle("Chat");
		Phone.press("Back");
		Phone.waitForTitle(Phone.MAIN);
	}

	@Test
	public void test5JoystickKeysReachTheServerAsTypeTwo() throws Exception {
		Phone.connect(server);
		Phone.press("Joystick");
		Phone.waitFor("the joystick", () -> Phone.current() instanceof Canvas);
		// Sends the key code for the LEFT game action, as a key press on the canvas would.
		Phone.display().keyPressed(((Canvas) Phone.current()).getKeyCode(Canvas.LEFT));
		server.waitForLine("Message type 2: Button pressed: [LEFT]");
		Phone.press("Back");
		Phone.waitForTitle(Phone.MAIN);
	}
}
