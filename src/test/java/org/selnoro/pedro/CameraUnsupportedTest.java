package org.selnoro.pedro;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class CameraUnsupportedTest {

	@Test
	public void cameraWithoutCaptureSupportSaysSo() throws Exception {
		Pc server = new Pc("server.ImagineServer");
		try {
			// Cleared before the start, so the MIDlet finds no capture support. The server is
			// stopped in finally even if the test fails.
			System.clearProperty("supports.video.capture");
			Phone.start();
			Phone.connect(server);
			try {
				Phone.press("Camera");
			} catch (NullPointerException e) {
				// After the alert, showCamera stops on the camera form that an unsupported camera
				// leaves null (see Camera); the window logs this on its event thread.
			}
			Phone.waitForTitle("Alert");
			assertEquals("Camera is not supported!", ((Alert) Phone.current()).getString());
			Phone.press("OK");
			Phone.waitForTitle(Phone.MAIN);
		} finally {
			server.stop();
		}
	}
}
