import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import netP5.NetAddress;
import oscP5.OscMessage;
import oscP5.OscP5;

/** Each job end to end: the program started by its own main, the device stand-in on its serial port,
 *  and this test as the OSC peer. The tests run in order on one run of the program. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class IlluciaConnectTest {
	/**
	 * Filled on OscP5's listener thread through oscEvent. expectOsc takes messages in arrival
	 * order, so one unexpected message throws off every later expectation.
	 */
	static final BlockingQueue<OscMessage> received = new LinkedBlockingQueue<>();
	static final NetAddress program = new NetAddress("127.0.0.1", 12000);
	static OscP5 osc;
	static Process device, sketch;
	static BlockingQueue<String> deviceLines, sketchLines;

	/**
	 * Must stay public, because OscP5 finds it with getMethod, which sees only public methods.
	 */
	public void oscEvent(OscMessage message) { received.add(message); }

	static BlockingQueue<String> lines(Process process) {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// The reader stops at end of stream, and an IOException ends it silently. As a daemon
		// thread, it never keeps the JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; )
					lines.add(line);
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return lines;
	}

	static void awaitLine(BlockingQueue<String> lines, String expected) throws InterruptedException {
		// Drops each line that doesn't match. The ten seconds restart with every line, so a steady
		// stream of other lines can keep this waiting longer.
		for (String line; (line = lines.poll(10, TimeUnit.SECONDS)) != null; )
			if (line.equals(expected))
				return;
		throw new AssertionError("no line \"" + expected + "\"");
	}

	static Process startProgram() throws IOException {
		// Reuses this JVM's class path so the program and the stubs load. Merging stderr puts
		// stack traces in the same line queue.
		return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "illuciaConnect")
				.redirectErrorStream(true).start();
	}

	@BeforeAll
	static void start() throws Exception {
		// The handler writes only to static fields, so a fresh instance serves as the target.
		osc = new OscP5(new IlluciaConnectTest(), 12001);
		device = new ProcessBuilder("python3", "stubs/dtr_device.py").redirectErrorStream(true).start();
		deviceLines = lines(device);
		awaitLine(deviceLines, "device on /dev/ttyUSB99, waiting for the handshake");
		// Starting the program only after the device reports it is waiting lets the handshake find
		// the port.
		sketch = startProgram();
		sketchLines = lines(sketch);
	}

	@AfterAll
	static void stop() throws InterruptedException {
		if (sketch != null)
			sketch.destroyForcibly();
		device.destroy(); // SIGTERM, so that the stand-in removes its link
		device.waitFor(5, TimeUnit.SECONDS);
	}

	static void deviceSends(String... messages) throws IOException {
		OutputStream in = device.getOutputStream();
		for (String message : messages)
			in.write((message + "\n").getBytes());
		in.flush();
	}

	static void oscSend(String address, Object... arguments) {
		OscMessage message = new OscMessage(address);
		message.setArguments(arguments);
		osc.send(message, program);
	}

	static void expectOsc(String address, float value) throws InterruptedException {
		OscMessage message = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(message, "no OSC message, expected " + address);
		// Address and value are compared as one string, so a failure shows both. get(0) needs at
		// least one numeric argument.
		assertEquals(address + " " + value, message.addrPattern() + " " + message.get(0).floatValue());
	}

	@Test @Order(1)
	void handshake() throws Exception {
		awaitLine(sketchLines, "Handshake Complete");
		awaitLine(deviceLines, "80");
		awaitLine(deviceLines, "handshake done, ready");
	}

	@Test @Order(2)
	void continuousControls() throws Exception {
		// These two lines must yield exactly one message here, or the later expectations shift.
		deviceSends("0 9 1 0", "0 0 3 255");
		expectOsc("/dtr/Continuous/1", 1.0f);
	}

	@Test @Order(3)
	void digitalControls() throws Exception {
		deviceSends("1 2 5 0", "1 2 1 0");
		expectOsc("/dtr/Digital/3", 0.0f);
		expectOsc("/dtr/Digital/3", 1.0f);
	}

	@Test @Order(4)
	void patchJacksAndForwarding() throws Exception {
		deviceSends("2 0 3 1");
		expectOsc("/dtr/JackIsPatched/1", 1.0f);
		// While jack 1 is patched, a value sent to OutputJack/1 comes back on InputJack/4.
		oscSend("/dtr/OutputJack/1", 0.25f);
		expectOsc("/dtr/InputJack/4", 0.25f);
		deviceSends("2 0 3 0");
		expectOsc("/dtr/JackIsPatched/1", 0.0f);
	}

	@Test @Order(5)
	void ledBrightness() throws Exception {
		oscSend("/dtr/LED/9", 1.0f);
		oscSend("/other/LED/1", 1.0f);
		oscSend("/dtr/LED/2", 0.5f);
		// Only the third message may reach the device. A line from either of the first two would
		// be polled here instead.
		assertEquals("1 1 127", deviceLines.poll(5, TimeUnit.SECONDS));
	}

	@Test @Order(6)
	void pollDeviceState() throws Exception {
		oscSend("/dtr/PollDeviceState");
		// Expected values follow from earlier tests: Digital 3 was left at 1, Continuous 1 at 1,
		// and the jack was unpatched.
		for (int i = 1; i <= 8; i++)
			expectOsc("/dtr/Digital/" + i, i == 3 ? 1.0f : 0.0f);
		for (int i = 1; i <= 6; i++)
			expectOsc("/dtr/Continuous/" + i, i == 1 ? 1.0f : 0.0f);
		for (int i = 1; i <= 16; i++)
			expectOsc("/dtr/JackIsPatched/" + i, 0.0f);
	}

	@Test @Order(7)
	void exitTurnsLedsOff() throws Exception {
		// The termination signal runs the program's exit handling, and the device must see exactly
		// these lines in this order.
		sketch.destroy();
		for (String line : new String[] { "1 0 0", "1 1 0", "1 2 0", "1 3 0", "0" })
			assertEquals(line, deviceLines.poll(5, TimeUnit.SECONDS));
	}

	@Test @Order(8)
	void withoutDeviceLedAndExitWriteNothing() throws Exception {
		device.destroy();
		device.waitFor(5, TimeUnit.SECONDS);
		sketch = startProgram();
		// A poll that comes before the setup is done fails; the first reply shows that it is done.
		for (int i = 0; i < 40 && received.poll(500, TimeUnit.MILLISECONDS) == null; i++)
			oscSend("/dtr/PollDeviceState");
		oscSend("/dtr/LED/1", 1.0f);
		// Gives the LED message time to be handled before the program is stopped.
		Thread.sleep(1000);
		sketch.toHandle().destroy(); // unlike Process.destroy(), leaves its output readable
		String output = new String(sketch.getInputStream().readAllBytes());
		assertTrue(output.contains("Exiting.") && !output.contains("at illuciaConnect.setLED")
				&& !output.contains("at illuciaConnect$1.run"), output);
	}
}
