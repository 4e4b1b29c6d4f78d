/*
 * Shows a full-screen canvas that turns each key press into a direction label, paints the latest
 * label centred, and sends it to the server through the midlet as message type 2. The Back command
 * returns to the midlet's main form.
 */
package org.selnoro.pedro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Joystick extends Canvas implements CommandListener {

	private MobileImagineConnectorClient	midlet;

	private Font			font;

	private String			message	= "[PRESS KEY]";

	private Command cmdBackToMidlet;


	public Joystick(MobileImagineConnectorClient midlet) {
		this.midlet =  midlet;
		cmdBackToMidlet = new Command("Back", Command.BACK, 0);
		
		addCommand(cmdBackToMidlet);
		setCommandListener(this);
			
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
	}
	
	
	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();

		// Paints a black background with a white border, then the current label centred on its
		// baseline.
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w - 1, h - 1);
		g.setColor(255, 255, 255);
		g.drawRect(0, 0, w - 1, h - 1);

		// draw message
		g.setFont(font);
		int x = w / 2;
		int y = h / 2;
		g.drawString(message, x, y, Graphics.HCENTER | Graphics.BASELINE);
	}

	/**
	 * Keys are mapped through getGameAction, so each device's own key codes reach the same labels.
	 * A key with no game action sets an empty label, and that empty label is still sent and
	 * painted.
	 */
	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);

		switch (action) {
		case Canvas.LEFT:
			message = "[LEFT]";
			break;
		case Canvas.RIGHT:
			message = "[RIGHT]";
			break;
		case Canvas.UP:
			message = "[UP]";
			break;
		case Canvas.DOWN:
			message = "[DOWN]";
			break;
		case Canvas.FIRE:
			message = "[FIRE]";
			break;
		case Canvas.GAME_C:
			message = "[LEFT_DOWN]";
			break;
		case Canvas.GAME_A:
			message = "[LEFT_UP]";
			break;
		case Canvas.GAME_D:
			message = "[RIGHT_DOWN]";
			break;
		case Canvas.GAME_B:
			message = "[RIGHT_UP]";
			break;
		default:
			message = "";
			break;
		}
		
		// Sends before repainting, so the server gets the label even if the repaint is delayed.
		sendKeyPressedToServer(message);

		repaint();
	}
	
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == cmdBackToMidlet)
			midlet.setMIDletDisplay(null, midlet.getFormMain());
	}

	private void sendKeyPressedToServer(String buttonName){
		midlet.sendMessageToServer("Button pressed: " + buttonName, 2);
	}

}
