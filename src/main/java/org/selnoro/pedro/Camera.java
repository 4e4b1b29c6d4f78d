package org.selnoro.pedro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Drives the camera preview form and the captured image form, and owns the Player while a preview
 * is running. Only one snapshot is kept, in imageRaw, and each capture replaces it.
 */
public class Camera implements CommandListener {

	private MobileImagineConnectorClient	midlet;

	private Form							formImages, formCamera;

	private Command							cmdBackToMidlet,
											cmdBackToImages, cmdCapture,
											cmdCamera, cmdSendImageToServer,
											cmdSave;

	private Player							player;

	private VideoControl					videoControl;

	private Video							video;

	private Alert							alert;

	byte[] imageRaw = null;

	
	public Camera(MobileImagineConnectorClient midlet) {
		this.midlet = midlet;

		if (!checkCameraSupport()) {
			// show alert and return to main midlet form
			showAlert("Alert", "Camera is not supported!", AlertType.ERROR,
					midlet.getFormMain());
			// Returning here leaves both forms and every command null, so getFormImages returns
			// null and showCamera fails on formCamera.
			return;
		}

		// prepare commands
		cmdCamera = new Command("Camera", Command.SCREEN, 0);
		cmdBackToImages = new Command("Images", Command.BACK, 0);
		cmdBackToMidlet = new Command("Back", Command.BACK, 0);
		cmdCapture = new Command("Capture", Command.SCREEN, 0);
		cmdSendImageToServer = new Command("Send", Command.SCREEN, 0);
		cmdSave = new Command("Save", Command.SCREEN, 0);

		// setup the captured images form
		formImages = new Form("Captured image");
		formImages.addCommand(cmdCamera);
		formImages.addCommand(cmdBackToMidlet);
		formImages.setCommandListener(this);

		// setup the camera video form
		formCamera = new Form("Camera");
		formCamera.addCommand(cmdCapture);
		formCamera.addCommand(cmdBackToImages);
		formCamera.setCommandListener(this);

		// prepare empty images form
		formImages.append("There are no captured images!\n");
	}

	
	Form getFormCamera() {
		return formCamera;
	}

	
	Form getFormImages() {
		return formImages;
	}

	
	void capture() {
		// isCaptured reports false from here until the Video thread stores the new snapshot.
		imageRaw = null;

		// The snapshot runs on its own thread so that getSnapshot does not block the event thread
		// that delivered the command.
		video = new Video(this);
		video.start();
	}

	
	boolean isCaptured() {
		if (imageRaw == null)
			return false;
		else
			return true;
	}

	
	private void setDisplay(Alert alert, Displayable nextDisplayable) {
		midlet.setMIDletDisplay(alert, nextDisplayable);
	}

	
	private void showAlert(String title, String message, AlertType type,
			Displayable nextDisplayable) {
		alert = new Alert(title, message, null, type);
		// With FOREVER the alert stays on screen until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		midlet.setMIDletDisplay(alert, nextDisplayable);
	}

	
	private boolean checkCameraSupport() {
		// The camera counts as supported only when this MMAPI property is exactly "true". A
		// missing property counts as unsupported.
		String propValue = System.getProperty("supports.video.capture");

		if ((propValue != null) && propValue.equals("true"))
			return true;
		return false;
	}

	
	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdCamera) {
			showCamera();
		} else if (command == cmdBackToImages) {
			// close player and videoControl
			if (player != null) {
				player.close();
				player = null;
			}
			videoControl = null;
			setDisplay(null, formImages);
		} else if (command == cmdBackToMidlet) {
			// close player and videoControl
			if (player != null) {
				player.close();
				player = null;
			}
			videoControl = null;
			setDisplay(null, midlet.getFormMain());
		} else if (command == cmdCapture) {
			capture();
		} else if (command == cmdSendImageToServer) {
			sendImageToServer();
		}
		else if (command == cmdSave) {
			saveImage();
		}
	}

	
	void sendImageToServer() {
		// Type 3 marks image data. Chat text uses 1 and joystick keys use 2.
		midlet.sendMessageToServer(imageRaw, 3);
	}


	/**
	 * Builds a name of the form year-MM-dd_HH-mm. MONTH is zero-based, hence the +1, and single
	 * digits are zero-padded, so hour 7 becomes "07". The resolution is one minute, so two saves
	 * in the same minute get the same name.
	 */
	private String getDateTime(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		
		String month = String.valueOf(calendar.get(Calendar.MONTH)+1);
		if(month.length()==1)
			month = "0" + month;
		
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if(day.length()==1)
			day = "0" + day;
		
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		if(hour.length()==1)
			hour = "0" + hour;
		
		String minute = String.valueOf(calendar.get(Calendar.MINUTE));
		if(minute.length()==1)
			minute = "0" + minute;
	
		return year + "-" + month + "-" + day + "_" + hour + "-" + minute;
	}
	
	private void saveImage() { 
		FileConnection fc = null; 
		OutputStream os = null; 
		// The file name is appended directly to this value, so the value must already end with a
		// path separator.
		String folder = System.getProperty("fileconn.dir.photos"); 

		if (folder == null){ 
			showAlert("Error", "Unable get photos folder name", AlertType.ERROR, midlet.getFormMain()); 		
			return;
		}
		folder += "ImagineMobile_" + getDateTime() + ".jpeg";
	
		try { 
			fc = (FileConnection) Connector.open(folder, Connector.READ_WRITE); 
		} catch (IOException ioe) { 
			showAlert("Error", "IOException on opening connector", AlertType.ERROR, midlet.getFormMain()); 
			return;
		} 

		// If create fails, only an alert is shown. The output stream step then fails and closes
		// the connection.
		if (!fc.exists()) { 
			try { 
				fc.create(); 
			} catch (IOException ioe) { 
				showAlert("Error", "IOException on creating file", AlertType.ERROR, midlet.getFormMain()); 
			} 
		} 

		try { 
			// An existing file of the same minute is overwritten, so drop its old bytes first.
			fc.truncate(0);
			os = fc.openOutputStream(); 
		} catch (IOException ioe) { 
			showAlert("Error", "IOException on opening output stream", AlertType.ERROR, midlet.getFormMain()); 
			try {
				fc.close();
			} catch (IOException e) {
			}
			return;
		} 

		try { 
			os.write(imageRaw); 
			showAlert("Info",  "Image is saved in " + folder, AlertType.INFO, formImages); 
		} catch (IOException ioe) { 
			showAlert("Error", "IOException on writing to output stream", AlertType.ERROR, midlet.getFormMain()); 
		} 

		// If os.close throws, fc.close is skipped.
		try { 
			if (os != null) { 
				os.close(); 
			} 
			if (fc != null) { 
				fc.close(); 
			} 
		} catch (Exception e) { 
			showAlert("Error", "IOException on closing output stream", AlertType.ERROR, midlet.getFormMain()); 
		} 
	} 


	void showCamera() {
		try {
			// close player and videoControl if they are already initialized
			if (player != null) {
				player.close();
				player = null;
			}
			videoControl = null;

			// create a player instance
			player = Manager.createPlayer("capture://video");
			// The player must be realized before getControl, which throws on an unrealized player.
			player.realize();

			// add a camera display component to the form
			videoControl = (VideoControl) player
					.getControl("VideoControl");
			// Clears the form so it holds only the new video item.
			formCamera.deleteAll();

			Item videoDisplay = (Item) videoControl.initDisplayMode(
					VideoControl.USE_GUI_PRIMITIVE, null);
			formCamera.append(videoDisplay);

			setDisplay(null, formCamera);

			// The player starts only after the form is on screen.
			player.start();
		} catch (IOException e) {
			formImages.append("IOException: " + e.toString() + "\n");
		} catch (MediaException me) {
			formImages.append("MediaException: " + me.toString() + "\n");
		}
	}

	
	/**
	 * Takes one snapshot from the running preview. It needs camera.videoControl set by showCamera,
	 * then shows the scaled result and closes the player.
	 */
	static class Video extends Thread {
		final Camera camera;

		
		Video(Camera camera) {
			this.camera = camera;
		}

		
		public void run() {
			captureVideo();
		}

		
		// perform the capture functionality and store the captured image into an
		// image object
		private void captureVideo() {
			// check determined encoding is supported by the device
			try {
				if (!checkJpegEncodingSupport()) {
					camera.midlet.printToForm("jpeg is not supported");
					camera.showAlert("Error", "Jpeg encoding is not supported!",
							AlertType.ERROR, camera.midlet.getFormMain());
					// continue anyway, returned data may be in other encoding
					// format
				}
				// add the send and save commands on the first capture
				if (!camera.isCaptured()) {
					camera.formImages.addCommand(camera.cmdSendImageToServer);
					camera.formImages.addCommand(camera.cmdSave);
				}

				// ask for the raw data
				camera.imageRaw = camera.videoControl
						.getSnapshot("encoding=jpeg");

				// create a scaled image as the camera video frame size is
				// bigger then display size
				Image imageScaled = createScaledImage(Image
						.createImage(camera.imageRaw, 0,
								camera.imageRaw.length));

				// create imageItem
				ImageItem imageItem = new ImageItem(null, imageScaled,
						ImageItem.LAYOUT_DEFAULT, "Image can not be displayed.");

				// add the image to the form
				camera.formImages.deleteAll();
				camera.formImages.append(imageItem);
				camera.setDisplay(null, camera.formImages);

				// close the player and videoControl as after capture don't need
				// existing instances
				camera.player.close();
				camera.player = null;
				camera.videoControl = null;
			} catch (MediaException me) {
				camera.showAlert("Error", me.toString(), AlertType.ERROR, camera.formCamera);
			}
		}

		
		// create a scaled image so it can fit the display
		private Image createScaledImage(Image image) {
			// propose scaled image size for the actual device
			int sourceWidth = image.getWidth();
			int sourceHeight = image.getHeight();
			// The target width is the width of the current screen and the height is 80% of it. For
			// example, width 240 gives height 192.
			int screenWidth = camera.midlet.getDisplay().getCurrent().getWidth();
			int screenHeight = (int) (screenWidth * 0.8D);

			// create true color destination image
			Image scaledImage = Image.createImage(screenWidth, screenHeight);
			Graphics g = scaledImage.getGraphics();

			// auxiliary arrays for image rendering
			int lineRGB[] = new int[sourceWidth];
			int scaledRGB[] = new int[screenWidth];
			int sourcePos[] = new int[screenWidth];

			int targetX = 0;
			// Starting at minus half the source width rounds each mapping to the nearest position.
			int error = -(sourceWidth >> 1);

			// calculate source x line pixels for target image
			for (int x = 0; x < sourceWidth; x++) {
				error += screenWidth;
				while ((error << 1) >= sourceWidth) {
					targetX++;
					if (targetX >= screenWidth)
						break;
					sourcePos[targetX] = x;
					error -= sourceWidth;
				}
			}

			// scale image y line by line
			for (int y = 0; y < screenHeight; y++) {
				// get one line of an image
				image.getRGB(lineRGB, 0, sourceWidth, 0, y * sourceHeight / screenHeight, sourceWidth, 1);
				// scale the line
				for (int x = 0; x < screenWidth; x++)
					// replacing missing pixels
					scaledRGB[x] = lineRGB[sourcePos[x]];
				// draw the scaled line to the output image
				g.drawRGB(scaledRGB, 0, screenWidth, 0, y, screenWidth, 1, false);
			}

			return scaledImage;
		}

		
		// check for in MIDP 2.0 determined type of encoding
		private boolean checkJpegEncodingSupport() {
			// This is a substring match, so any listed encoding that contains "jpeg" counts.
			String supportedEncoding = System.getProperty("video.snapshot.encodings");
			if ((supportedEncoding != null)
					&& (supportedEncoding.indexOf("jpeg") != -1)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
