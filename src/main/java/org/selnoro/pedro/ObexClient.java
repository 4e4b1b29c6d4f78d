/*
 * Runs the phone's side of the Bluetooth link. getDevices starts an inquiry, and deviceDiscovered
 * adds each device to devicesVector and its name to the MIDlet's devices list, both in discovery
 * order. startDiscoverService searches the chosen device for SERVICE_UUID, servicesDiscovered
 * keeps a connection URL, and serviceSearchCompleted opens an OBEX session and sends CONNECT.
 * PutMessage then sends each message on that session as a single PUT. Outcomes and errors are
 * written as text to the MIDlet's form.
 */
package org.selnoro.pedro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Finds devices over Bluetooth, looks for the server's OBEX service on the chosen one and sends
 * every message to it as one OBEX PUT.
 */
public class ObexClient implements DiscoveryListener {

	/** The OBEX service that the server program registers on the PC. */
	public static final UUID	SERVICE_UUID		= new UUID("5E1A0B0E5EDB40C0A1CE0B0E5E7A9E70", false);

	/** User-defined OBEX header (4-byte value) that carries the message type. */
	public static final int		HEADER_MESSAGE_TYPE	= 0xF0;

	/**
	 * The MIDlet whose form, devices list and commands this class reports to.
	 */
	private MobileImagineConnectorClient	midlet;

	/**
	 * Set by getDevices and reused by startDiscoverService, so a device search must run before any
	 * service search.
	 */
	private DiscoveryAgent	agent;

	/** The found devices, in the order of the devices list. */
	private Vector			devicesVector = new Vector();

	/**
	 * Cleared before each service search and set only by servicesDiscovered. If it is still null
	 * at the end, serviceSearchCompleted knows that no device offered the service.
	 */
	private String			serviceURL;

	/**
	 * Opened and connected in serviceSearchCompleted, and PutMessage uses it, so sending needs a
	 * completed connect first.
	 */
	private ClientSession	session;


	public ObexClient(MobileImagineConnectorClient midlet) {
		this.midlet = midlet;
	}


	void getDevices() {
		devicesVector.removeAllElements();
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// Returns at once; results come later through deviceDiscovered and inquiryCompleted.
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			midlet.printToForm("Devices search failed: " + e.getMessage());
			// Offers Devices on the main form again so another search can start, as
			// inquiryCompleted also does.
			midlet.getFormMain().addCommand(midlet.getCommandDevices());
		}
	}


	Vector getDevicesVector() {
		return devicesVector;
	}


	void startDiscoverService(RemoteDevice device) {
		serviceURL = null;
		try {
			// A null attribute set asks only for the default attributes; the record comes to
			// servicesDiscovered and the end to serviceSearchCompleted.
			agent.searchServices(null, new UUID[] { SERVICE_UUID }, device, this);
		} catch (BluetoothStateException e) {
			midlet.printToForm("Service search failed: " + e.getMessage());
		}
	}


	void PutMessage(byte[] message, int messageType) {
		try {
			HeaderSet headers = session.createHeaderSet();
			// Headers 0xF0 to 0xFF hold 4-byte integers, which HeaderSet takes as a Long.
			headers.setHeader(HEADER_MESSAGE_TYPE, new Long(messageType));
			headers.setHeader(HeaderSet.LENGTH, new Long(message.length));
			Operation operation = session.put(headers);
			OutputStream os = operation.openOutputStream();
			os.write(message);
			// Closing the stream ends the body, so the final PUT packet is sent and a response
			// code can be read.
			os.close();
			int code = operation.getResponseCode();
			operation.close();
			if (code != ResponseCodes.OBEX_HTTP_OK)
				midlet.printToForm("Message not accepted: " + code);
		} catch (IOException e) {
			midlet.printToForm("Sending failed: " + e.getMessage());
		}
	}


	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		String name;
		try {
			// false lets the stack use a known name; if the name can't be read, the address is
			// shown instead.
			name = device.getFriendlyName(false);
		} catch (IOException e) {
			name = device.getBluetoothAddress();
		}
		devicesVector.addElement(device);
		midlet.getDevicesList().append(name, null);
	}


	public void inquiryCompleted(int discType) {
		// The list is shown whatever the result, even if the search was cut short or found
		// nothing.
		if (discType == INQUIRY_ERROR)
			midlet.printToForm("Devices search failed.");
		midlet.setMIDletDisplay(null, midlet.getDevicesList());
		midlet.getFormMain().addCommand(midlet.getCommandDevices());
	}


	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Uses the first record, with neither authentication nor encryption.
		serviceURL = servRecord[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}


	public void serviceSearchCompleted(int transID, int respCode) {
		if (serviceURL == null) {
			midlet.printToForm("The server is not running on this device.");
			return;
		}
		try {
			// A btgoep URL makes Connector return an OBEX ClientSession.
			session = (ClientSession) Connector.open(serviceURL);
			HeaderSet response = session.connect(null);
			if (response.getResponseCode() != ResponseCodes.OBEX_HTTP_OK) {
				midlet.printToForm("The server refused the connection.");
				return;
			}
			// ObexClientTest expects Chat, Camera and Joystick on the main form after this.
			midlet.setConnected(true);
			midlet.printToForm("Connected to the server.");
		} catch (IOException e) {
			midlet.printToForm("Connection failed: " + e.getMessage());
		}
	}
}
