/*
 * Tests the camera screens against an ImagineServer process over emulated Bluetooth. The camera
 * stub reads the picture file that see writes and names in camera.picture. Before any test, setup
 * draws a 320x240 picture, makes the photos folder, starts the server and phone, and connects. The
 * tests run in name order and share one phone. test1 leaves the captured image open, and test2 and
 * test3 press Send and Save on it. test4 ends on the main form, and test5 captures again so that
 * test6 can press Save.
 */
package org.selnoro.pedro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VideoControl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6 to 8, connected to the server stand-in; capture comes first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CameraTest {

	/**
	 * One server process for all tests, stopped after the last one.
	 */
	static Pc server;

	@BeforeClass
	public static void start() throws Exception {
		// What the camera sees, wider than the screen.
		see(320, 240);
		new File("target/home/.microemulator/filesystem/photos").mkdirs();

		server = new Pc("server.ImagineServer");
		Phone.start();
		Phone.connect(server);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** The camera sees a picture of this size, red on the left, blue on the right. */
	static void see(int width, int height) throws Exception {
		BufferedImage seen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = seen.getGraphics();
		g.setColor(Color.RED);
		// For a width of 320, red fills x 0 to 159 and blue fills x 160 to 319.
		g.fillRect(0, 0, width / 2, height);
		g.setColor(Color.BLUE);
		g.fillRect(width / 2, 0, width / 2, height);
		File file = new File("target/camera" + width + ".png");
		ImageIO.write(seen, "png", file);
		// The stub reads this on every snapshot, so a later call to see changes what the next
		// capture shows.
		System.setProperty("camera.picture", file.getPath());
	}

	/** Captures from the preview; the picture is scaled, left red, right blue. */
	static void captureShowsTheScaledPicture() throws Exception {
		Phone.press("Capture");
		Phone.waitForTitle("Captured image");
		Form images = (Form) Phone.current();
		assertEquals("[Camera][Back][Send][Save]", Phone.labels(images));

		// Scaled to the screen's width and 80% of it, left still red and right still blue.
		Image scaled = ((ImageItem) images.get(0)).getImage();
		// A form 240 wide expects a 240x192 image. The int cast truncates, so a width of 239
		// expects a height of 191.
		assertEquals(images.getWidth() + "x" + (int) (images.getWidth() * 0.8),
				scaled.getWidth() + "x" + scaled.getHeight());
		int[] rgb = new int[scaled.getWidth()];
		// Reads one row across the middle of the image, with the scan length equal to its width.
		scaled.getRGB(rgb, 0, rgb.length, 0, scaled.getHeight() / 2, rgb.length, 1);
		int left = rgb[0], right = rgb[rgb.length - 1];
		// On the left edge, red must be above 0xc0 and blue below 0x40; on the right edge it is
		// the other way round. The loose bounds allow for JPEG and scaling blur.
		assertTrue(Integer.toHexString(left) + " " + Integer.toHexString(right), (left >> 16 & 0xff) > 0xc0
				&& (left & 0xff) < 0x40 && (right & 0xff) > 0xc0 && (right >> 16 & 0xff) < 0x40);
	}

	static byte[] snapshot() throws Exception {
		// Takes a fresh snapshot of the same picture. The byte comparisons depend on the same
		// picture always encoding to the same JPEG bytes.
		return ((VideoControl) Manager.createPlayer("capture://video").getControl("VideoControl"))
				.getSnapshot("encoding=jpeg");
	}

	@Test
	public void test1CaptureShowsTheScaledPictureWithSendAndSave() throws Exception {
		Phone.press("Camera");
		Phone.waitForTitle("Camera");
		// The camera form shows its preview as the first item.
		assertTrue(((Form) Phone.current()).get(0) instanceof ImageItem);
		captureShowsTheScaledPicture();
	}

	@Test
	public void test2SendWritesTheSnapshotOnTheServer() throws Exception {
		Phone.press("Send");
		String line = server.waitForLine("Message type 3: image ");
		// Takes the path between "image " and the last " (". "Message type 3: image
		// target/received/image_5_1.jpeg (900 bytes)" gives target/received/image_5_1.jpeg.
		File received = new File(line.substring(line.indexOf("image ") + 6, line.lastIndexOf(" (")));
		assertArrayEquals(snapshot(), Files.readAllBytes(received.toPath()));
	}

	@Test
	public void test3SaveWritesTheSnapshotInThePhotosFolder() throws Exception {
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
		// The name carries the minute of saving. It is formatted both before and after the press,
		// so a save that crosses into the next minute still matches.
		String before = "ImagineMobile_" + minute.format(new Date()) + ".jpeg";
		Phone.press("Save");
		Phone.waitForTitle("Info");
		String saved = ((Alert) Phone.current()).getString();
		String name = saved.substring(saved.lastIndexOf('/') + 1);
		assertEquals("Image is saved in file:///photos/" + name, saved);
		assertTrue(name, name.equals(before) || name.equals("ImagineMobile_" + minute.format(new Date()) + ".jpeg"));
		assertArrayEquals(snapshot(),
				Files.readAllBytes(new File("target/home/.microemulator/filesystem/photos", name).toPath()));
		Phone.press("OK");
		// OK returns to the captured image, so test4 can press Save again.
		Phone.waitForTitle("Captured image");
	}

	@Test
	public void test4SaveOnAFullPhoneSaysTheWriteFailed() throws Exception {
		// The phone's storage takes no more than 1000 bytes in a file.
		String pid = new File("/proc/self").getCanonicalFile().getName();
		// "1000:" sets only the soft limit, so any write past 1000 bytes in a file fails. Exit
		// code 0 proves prlimit ran.
		assertEquals(0, new ProcessBuilder("prlimit", "--pid", pid, "--fsize=1000:").inheritIO().start().waitFor());
		try {
			Phone.press("Save");
		} finally {
			// Restored in finally, so a failing press can't leave the limit on for the later
			// tests.
			new ProcessBuilder("prlimit", "--pid", pid, "--fsize=unlimited:").inheritIO().start().waitFor();
		}
		assertEquals("IOException on writing to output stream", ((Alert) Phone.current()).getString());
		Phone.press("OK");
		// After a failed write, OK leads to the main form rather than the captured image.
		Phone.waitForTitle(Phone.MAIN);
	}

	@Test
	public void test5CaptureScalesUpAPictureNarrowerThanTheScreen() throws Exception {
		// 80x60 is narrower than the screen, so the same checks now cover scaling up.
		see(80, 60);
		Phone.press("Camera");
		Phone.waitForTitle("Camera");
		captureShowsTheScaledPicture();
	}

	@Test
	public void test6SaveWithoutPhotosFolderSaysSo() throws Exception {
		// Clears the system property for the photos folder, so the MIDlet can't look it up.
		System.clearProperty("fileconn.dir.photos");
		Phone.press("Save");
		Phone.waitForTitle("Error");
		assertEquals("Unable get photos folder name", ((Alert) Phone.current()).getString());
	}
}
