/*
 * The MIDlet owns the Display and every top-level screen, and routes all commands through one
 * commandAction that decides by which screen raised them. The Devices command starts an ObexClient
 * search that fills the devices list. Picking an entry starts service discovery on that device.
 * setConnected then shows or hides Chat, Camera and Joystick. Camera and Joystick are built lazily
 * and share this MIDlet for display switching and for sending. Every outgoing message goes through
 * ObexClient.PutMessage with a numeric type. Chat text uses type 1, joystick labels type 2 and
 * Camera images type 3.
 */
package org.selnoro.pedro;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobileImagineConnectorClient extends MIDlet implements
		CommandListener {

	private Display			display;

	private Camera			camera;

	private ObexClient		obexClient;

	private Canvas			joystick;

	private Form			formMain = new Form("Mobile Imagine Connector");

	private Form			formChat;

	private Alert			alert;

	private Command			cmdExit, cmdDevices, cmdBack, cmdChat,
								cmdCamera, cmdJoystick, cmdSendMessage, cmdNewMessage;

	/** Shows all discovered devices. */
	private List			devicesList;
	
	/** Used for writing a message. */
	private TextBox			txtMessageBox;

	
	public MobileImagineConnectorClient() {
		formMain.append("Start by searching for devices.\n\n");

		formChat = new Form("Chat");
		cmdBack = new Command("Back", Command.BACK, 0);

		formChat.addCommand(cmdBack);
		cmdNewMessage = new Command("New message", Command.SCREEN, 0);
		formChat.addCommand(cmdNewMessage);
		formChat.setCommandListener(this);
		
		cmdChat = new Command("Chat", Command.SCREEN, 0);
		cmdCamera = new Command("Camera", Command.SCREEN, 0);
		cmdJoystick = new Command("Joystick", Command.SCREEN, 0);
		
		cmdDevices = new Command("Devices", Command.SCREEN, 0);
		formMain.addCommand(cmdDevices);
		cmdExit = new Command("Exit", Command.EXIT, 0);
		formMain.addCommand(cmdExit);
		formMain.setCommandListener(this);
	}

	
	protected void startApp() throws MIDletStateChangeException {
		// display is first set here, and setMIDletDisplay needs it, so no screen switch can happen
		// before startApp runs.
		display = Display.getDisplay(this);

		setMIDletDisplay(null, formMain);

		// startApp runs again after a pause; the client keeps its devices and its connection.
		if (obexClient == null)
			obexClient = new ObexClient(this);
	}

	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	
	protected void pauseApp() {
	}

	
	private void exitMIDlet() {
		this.setMIDletDisplay(null, null);
		try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}


	/**
	 * With no alert the next screen is shown at once. Otherwise the alert is shown first and
	 * nextDisplayable follows when it is dismissed or times out.
	 */
	void setMIDletDisplay(Alert alert, Displayable nextDisplayable) {
		if (alert == null)
			display.setCurrent(nextDisplayable);
		else
			display.setCurrent(alert, nextDisplayable);
	}


	private void showAlert(String title, String message, AlertType type,
			int timeout, Displayable nextDisplayable) {
		alert = new Alert(title, message, null, type);
		// The timeout is in milliseconds. For example, the Devices hint passes 5000, so it stays
		// up for five seconds.
		alert.setTimeout(timeout);
		setMIDletDisplay(alert, nextDisplayable);
	}


	void printToForm(String str) {
		formMain.append(str + "\n\n");
	}


	Display getDisplay() {
		return display;
	}


	/**
	 * Built on first use and then reused, so getCamera, switchToCamera and switchToImages all act
	 * on the same Camera and its forms.
	 */
	Camera getCamera() {
		if (camera == null)
			camera = new Camera(this);
		return camera;
	}


	Form getFormMain() {
		return formMain;
	}

	
	Form getFormChat() {
		return formChat;
	}
	
	
	void switchToCamera() {
		if (camera == null)
			camera = new Camera(this);
		camera.showCamera();
	}


	void switchToImages() {
		if (camera == null)
			camera = new Camera(this);
		setMIDletDisplay(null, camera.getFormImages());
	}

	
	void switchToJoystick (){
		if (joystick == null)
			joystick = new Joystick(this);
		setMIDletDisplay(null, joystick);
	}
	
	Command getCommandDevices() {
		return cmdDevices;
	}


	ObexClient getObexClient() {
		return obexClient;
	}


	List getDevicesList() {
		if (devicesList == null) {
			// An IMPLICIT list, so choosing an entry raises List.SELECT_COMMAND, which
			// commandAction handles. The list is built once and cleared before each search.
			devicesList = new List("Found devices", List.IMPLICIT);
			devicesList.addCommand(cmdBack);
			devicesList.setCommandListener(this);
		}
		return devicesList;
	}


	private TextBox getTxtMessageBox() {
		if(txtMessageBox == null){
			txtMessageBox = new TextBox("Message", null, 1000, TextField.ANY);
			cmdSendMessage= new Command("Send", Command.ITEM, 0);
			
			txtMessageBox.addCommand(cmdSendMessage);
			txtMessageBox.addCommand(cmdBack);
			txtMessageBox.setCommandListener(this);
		}
		return txtMessageBox;
	}

	void sendMessageToServer(String messageString, int messageType) {
		// String.getBytes encodes with the platform default character encoding.
		obexClient.PutMessage(messageString.getBytes(), messageType);
	}

	void sendMessageToServer(byte[] messageBytes, int messageType) {
		obexClient.PutMessage(messageBytes, messageType);
	}

	public void commandAction(Command command, Displayable displayable) {
		
		// Branches on the source screen first, because cmdBack is shared by the devices list, the
		// chat form and the message box.
		if (displayable == formMain) {
			if (command == cmdExit)
				exitMIDlet();
			else if (command == cmdDevices) {
				// Removing Devices means a second search cannot be started from this form while
				// the command is absent.
				formMain.removeCommand(cmdDevices);
				getDevicesList().deleteAll();
				obexClient.getDevices();
				showAlert("Info",
						"Make sure the server is running before selecting a device!",
						AlertType.INFO, 5000, formMain);
			}
			else if (command == cmdChat) {
				setMIDletDisplay(null, formChat);
			}
			else if (command == cmdCamera) {
				switchToCamera();
			}
			else if (command == cmdJoystick) {
				switchToJoystick();
			}
		} else if (displayable == devicesList) {
			if (command == List.SELECT_COMMAND) {
				getDevicesList().append("selecting devide", null);
				// get selected device and find services
				RemoteDevice rd = (RemoteDevice) obexClient.getDevicesVector()
						.elementAt(getDevicesList().getSelectedIndex());
				try {
					printToForm("Choosen device: " + rd.getFriendlyName(false));
				} catch (IOException e) {
				}
				obexClient.startDiscoverService(rd);
				setMIDletDisplay(null, getFormMain());
			} else if (command == cmdBack)
				setMIDletDisplay(null, getFormMain());
		}
		else if (displayable == formChat) {
			if (command == cmdBack) {
				setMIDletDisplay(null, getFormMain());
			}
			else if (command == cmdNewMessage) {
				setMIDletDisplay(null, getTxtMessageBox());
			}
		}
		else if (displayable == txtMessageBox) {
			if (command == cmdBack) {
				setMIDletDisplay(null, formChat);
			}
			else if (command == cmdSendMessage) {
				// Sent as type 1. The box is cleared so the next message starts empty.
				sendMessageToServer(txtMessageBox.getString(), 1);
				txtMessageBox.setString("");
				setMIDletDisplay(null, getFormChat());
			}
		}
	}

	/**
	 * All three commands are added or removed together. Adding a command already on a form has no
	 * effect, so repeated connected calls do not duplicate them.
	 */
	void setConnected(boolean connected){
		if(connected){
			formMain.addCommand(cmdChat);
			formMain.addCommand(cmdCamera);
			formMain.addCommand(cmdJoystick);
		}
		else{
			formMain.removeCommand(cmdChat);
			formMain.removeCommand(cmdCamera);
			formMain.removeCommand(cmdJoystick);
		}
	}

}
