/*
 * Tests that run Launcher in a JVM of its own, with user.home set to a temp folder and updates.url
 * set to a local HttpServer. The server answers /client/dclient.jar with a generated client jar
 * and a Last-Modified header, and 404 for every other path. Each test may seed home with an old
 * jar, move the served date or shorten the body, then launch. It then checks which jar bytes are
 * left in home and that dclient.log holds one "started" line. Answer wraps Launcher.main so that
 * it answers the update dialog.
 */
package launcher2;

import static java.time.temporal.ChronoUnit.DAYS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Each test starts the launcher in a JVM of its own, its home folder a temp folder, against a test update server.
class LauncherTest {

	@TempDir
	Path home;
	HttpServer server;
	/**
	 * Paths in the order they were asked for. The server's handler thread adds to it while the
	 * test thread reads it, which is why the list is copy-on-write.
	 */
	final List<String> asked = new CopyOnWriteArrayList<>();
	/**
	 * Starts as the time the test object is built. Tests shift it a day back or forward, so it is
	 * older or newer than the jar that Files.write stamps moments later.
	 */
	Instant modified = Instant.now();
	/**
	 * Bytes held back from the end of the body while the header still announces the full length.
	 * For example, with 100 the download ends 100 bytes short.
	 */
	int cut;
	/**
	 * The two jars differ only in their jar comment, so comparing bytes shows which one is in
	 * home.
	 */
	byte[] oldClient, newClient;

	@BeforeAll
	static void compileClient() {
		// Runs once before all tests and writes Client.class into target/client, where client()
		// reads it.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "target/client", "stubs/client/Client.java");
	}

	@BeforeEach
	void startServer() throws IOException {
		oldClient = client("old");
		newClient = client("new");
		// Port 0 lets the system choose a free port, which launch reads back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			if (exchange.getRequestURI().getPath().equals("/client/dclient.jar")) {
				exchange.getResponseHeaders().add("Last-Modified",
						DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC)));
				exchange.sendResponseHeaders(200, newClient.length);
				exchange.getResponseBody().write(newClient, 0, newClient.length - cut);
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void firstStartDownloadsTheClientAndStartsIt() throws Exception {
		launch(Launcher.class.getName());
		// The splash image gets a 404 from the server; the test checks only that it was requested.
		assertTrue(asked.contains("/images/splash.png"));
		assertStarted(newClient);
	}

	@Test
	void upToDateClientStartsWithoutDownload() throws Exception {
		Files.write(home.resolve("dclient.jar"), oldClient);
		modified = modified.minus(1, DAYS);
		launch(Launcher.class.getName());
		assertStarted(oldClient);
	}

	@Test
	void acceptedUpdateDownloadsTheNewClient() throws Exception {
		Files.write(home.resolve("dclient.jar"), oldClient);
		modified = modified.plus(1, DAYS);
		// The option is passed as a string; Answer parses it back with Integer.valueOf.
		launch(Answer.class.getName(), "" + JOptionPane.OK_OPTION);
		assertStarted(newClient);
	}

	@Test
	void cancelledUpdateStartsTheOldClient() throws Exception {
		Files.write(home.resolve("dclient.jar"), oldClient);
		modified = modified.plus(1, DAYS);
		launch(Answer.class.getName(), "" + JOptionPane.CANCEL_OPTION);
		assertStarted(oldClient);
	}

	@Test
	void interruptedUpdateStartsTheOldClient() throws Exception {
		Files.write(home.resolve("dclient.jar"), oldClient);
		modified = modified.plus(1, DAYS);
		cut = 100;
		launch(Answer.class.getName(), "" + JOptionPane.OK_OPTION);
		assertStarted(oldClient);
	}

	@Test
	void unreachableServerStartsTheExistingClient() throws Exception {
		Files.write(home.resolve("dclient.jar"), oldClient);
		// With the server stopped, the URL still names its port, but nothing answers there.
		server.stop(0);
		launch(Launcher.class.getName());
		assertStarted(oldClient);
	}

	void launch(String... mainAndArguments) throws Exception {
		// Uses the same java binary as the test JVM. The classpath includes test classes so that
		// Answer can be found.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-Dupdates.url=http://127.0.0.1:" + server.getAddress().getPort(),
				"-cp", "target/classes" + File.pathSeparator + "target/test-classes"));
		command.addAll(List.of(mainAndArguments));
		Process launcher = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/launcher.out"))).start();
		assertTrue(launcher.waitFor(60, TimeUnit.SECONDS));
		// Polls up to 100 times at 100 ms, about 10 seconds, for the log that the client may write
		// after the launcher exits. A timeout does not fail here; assertStarted fails instead.
		for (int i = 0; i < 100 && !Files.exists(home.resolve("dclient.log")); i++) {
			Thread.sleep(100);
		}
	}

	void assertStarted(byte[] client) throws IOException {
		assertArrayEquals(client, Files.readAllBytes(home.resolve("dclient.jar")));
		// Exactly one line means the client ran once.
		assertEquals("started\n", Files.readString(home.resolve("dclient.log")));
	}

	static byte[] client(String version) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Client");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
			out.setComment(version);
			out.putNextEntry(new JarEntry("Client.class"));
			out.write(Files.readAllBytes(Path.of("target/client/Client.class")));
		}
		return jar.toByteArray();
	}

	// Runs the launcher and answers its "Update Available" question with the option that it is given.
	static class Answer {

		public static void main(String[] arguments) {
			// Every 200 ms on the Swing event thread, finds a showing dialog titled "Update
			// Available". Setting the value on its JOptionPane closes it with that option. This
			// expects the pane to be the first component of the content pane.
			new Timer(200, event -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && window instanceof JDialog
							&& ((JDialog) window).getTitle().equals("Update Available")) {
						((JOptionPane) ((JDialog) window).getContentPane().getComponent(0))
								.setValue(Integer.valueOf(arguments[0]));
					}
				}
			}).start();
			// The timer starts first so it is already running when the dialog appears.
			Launcher.main(arguments);
		}
	}
}
