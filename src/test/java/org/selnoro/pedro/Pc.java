package org.selnoro.pedro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

/**
 * A PC in BlueCove's emulated air, in a JVM of its own: the server stand-in, or (main) a device
 * that runs no server. The first one started holds the air. It keeps the lines it prints.
 */
class Pc {

	/**
	 * The first Pc in this JVM starts the RMI registry and later ones join it. The flag is set
	 * only after that Pc has printed its line, so the registry is up.
	 */
	private static boolean airHeld;

	private final Vector lines = new Vector();

	private final Process process;

	Pc(String mainClass) throws Exception {
		// Uses the same classpath and the test's registry port. target/received is where the
		// server writes images; Pc.main ignores it.
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistry=" + !airHeld, "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
				mainClass, "target/received").redirectErrorStream(true).start();
		// Keeps every line. Vector is synchronized, so waitForLine can read while this thread
		// appends.
		new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				for (String line; (line = in.readLine()) != null;)
					lines.addElement(line);
			} catch (Exception e) {
			}
		}).start();
		// Both mains print "running on " once ready.
		waitForLine("running on ");
		airHeld = true;
	}

	/** The device name that the PC printed. */
	String name() throws Exception {
		String line = waitForLine("running on ");
		// The name lies between "running on " (11 characters) and " (".
		return line.substring(line.indexOf("running on ") + 11, line.indexOf(" ("));
	}

	String waitForLine(String part) throws Exception {
		// Returns the first matching line and fails after 30 s.
		Phone.waitFor("\"" + part + "\" from the PC: " + lines, () -> lines.toString().indexOf(part) != -1);
		for (Object line : lines)
			if (((String) line).indexOf(part) != -1)
				return (String) line;
		return null;
	}

	void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}

	public static void main(String[] args) throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		System.out.println("No server running on " + local.getFriendlyName() + " (" + local.getBluetoothAddress() + ")");
		// Stays discoverable until stop() destroys the process.
		Thread.sleep(Long.MAX_VALUE);
	}
}
