/*
 * Stand-in for the phone camera (JSR-135 Manager): it shadows MicroEmulator's own Manager, whose
 * createPlayer returns null. "capture://video" gives a player whose camera sees the picture file
 * named by the system property camera.picture, read again on each call.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator))
			throw new MediaException("Not supported: " + locator);
		return new CapturePlayer();
	}

	static class CapturePlayer implements Player, VideoControl {

		public void realize() {
		}

		public void start() {
		}

		public void close() {
		}

		public Control getControl(String controlType) {
			return controlType.endsWith("VideoControl") ? this : null;
		}

		/**
		 * Ignores mode and returns a still image, where JSR-135 gives live video.
		 */
		public Object initDisplayMode(int mode, Object arg) {
			try {
				byte[] jpeg = getSnapshot(null);
				return new ImageItem(null, Image.createImage(jpeg, 0, jpeg.length),
						ImageItem.LAYOUT_CENTER, "Camera");
			} catch (MediaException e) {
				throw new IllegalStateException(e.getMessage());
			}
		}

		/**
		 * Ignores imageType and always gives JPEG; JSR-135 picks the format from it.
		 */
		public byte[] getSnapshot(String imageType) throws MediaException {
			String name = System.getProperty("camera.picture");
			try {
				BufferedImage seen = ImageIO.read(new File(String.valueOf(name)));
				if (seen == null)
					throw new MediaException("Not a picture: " + name);
				BufferedImage rgb = new BufferedImage(seen.getWidth(), seen.getHeight(),
						BufferedImage.TYPE_INT_RGB);
				rgb.getGraphics().drawImage(seen, 0, 0, null);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(rgb, "jpeg", jpeg);
				return jpeg.toByteArray();
			} catch (IOException e) {
				throw new MediaException("Camera picture " + name + ": " + e.getMessage());
			}
		}
	}
}
