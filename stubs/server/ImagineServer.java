/*
 * Stand-in for the server program on the PC, which can't be had: it registers the OBEX service
 * that the MIDlet looks for on BlueCove's emulated Bluetooth stack, accepts the CONNECT and
 * prints each PUT. Types 1 (chat) and 2 (joystick) are text; type 3 (image) is written to a new
 * .jpeg file in the folder given as the first argument.
 * Start it first, with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true
 * -Dbluecove.emu.rmiRegistryHost=localhost: it then also holds the emulated air.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public class ImagineServer extends ServerRequestHandler {

	static final String SERVICE_UUID = "5E1A0B0E5EDB40C0A1CE0B0E5E7A9E70";

	static final int HEADER_MESSAGE_TYPE = 0xF0;

	private final File folder;

	private int images;

	ImagineServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : ".");
		folder.mkdirs();
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		SessionNotifier notifier = (SessionNotifier) Connector
				.open("btgoep://localhost:" + SERVICE_UUID + ";name=ImagineServer");
		System.out.println("Server running on " + local.getFriendlyName() + " ("
				+ local.getBluetoothAddress() + "), images go to " + folder.getAbsolutePath());
		ImagineServer handler = new ImagineServer(folder);
		while (true)
			notifier.acceptAndOpen(handler);
	}

	public int onConnect(HeaderSet request, HeaderSet reply) {
		System.out.println("Client connected");
		return ResponseCodes.OBEX_HTTP_OK;
	}

	public void onDisconnect(HeaderSet request, HeaderSet reply) {
		System.out.println("Client disconnected");
	}

	public int onPut(Operation operation) {
		try {
			Long type = (Long) operation.getReceivedHeaders().getHeader(HEADER_MESSAGE_TYPE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = operation.openInputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			in.close();
			if (type != null && type.intValue() == 3) {
				File file = new File(folder, "image_" + System.currentTimeMillis() + "_"
						+ (++images) + ".jpeg");
				FileOutputStream out = new FileOutputStream(file);
				bytes.writeTo(out);
				out.close();
				System.out.println("Message type 3: image " + file.getPath() + " (" + bytes.size()
						+ " bytes)");
			} else
				System.out.println("Message type " + type + ": " + bytes.toString("UTF-8"));
			return ResponseCodes.OBEX_HTTP_OK;
		} catch (IOException e) {
			System.out.println("PUT failed: " + e);
			return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
		}
	}
}
