/*
 * Drives the game in the emulator against a score server run as a separate Java process, covering
 * the world table, best-score submission, a refused connection and a cancelled request. The server
 * starts once for the whole class, and the game reaches it only because the HTTP proxy properties
 * name its port. Tests that point the proxy elsewhere set it back to that port. After each menu
 * action, answered or requestEnded waits for the game's background request thread before the
 * screen is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 6: the world table and submitting the best score, against the score server stand-in. */
public class WorldScoreTest {

	static Process server;
	static int port;

	@BeforeClass
	public static void startServerAndMidlet() throws Exception {
		port = freePort();
		server = new ProcessBuilder("java", "stubs/ScoreServer.java", String.valueOf(port)).start();
		// the stand-in says so once it listens
		server.getInputStream().read();
		// Set before the emulator starts, so the game's first request already goes to the server.
		useProxyPort(port);
		Emulator.start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Test
	public void theWorldTableShowsTheUploadsBestFirst() throws Exception {
		upload("ann", 40);
		upload("bo b", 90);
		Emulator.fromMainMenu("High scores", "World top ten");
		answered();
		assertEquals("World top ten", Emulator.menu().title);
		// Each entry takes two lines, name then score, and 90 sorts above 40.
		assertEquals("bo b", Emulator.lines().elementAt(0));
		assertEquals("90", Emulator.lines().elementAt(1));
		assertEquals("ann", Emulator.lines().elementAt(2));
	}

	@Test
	public void theBestScoreIsSubmittedOnceWithItsRank() throws Exception {
		MainCanvas.instance.highScores.addScore(70000, "me");
		upload("top", 80000);
		Emulator.fromMainMenu("High scores", "Submit best score");
		answered();
		assertEquals("Submit best score", Emulator.menu().title);
		// Of the entries uploaded in this class, only 80000 is at least 70000, so the best score
		// ranks second.
		assertEquals("Server reply: 2", Emulator.lines().elementAt(0));
		assertTrue(MainCanvas.instance.highScores.uploaded[0]);

		Emulator.key(Emulator.FIRE);
		Emulator.choose("Submit best score");
		assertEquals("Your best score has already been submitted.", Emulator.text());
		Emulator.key(Emulator.FIRE);
		assertEquals("High scores", Emulator.menu().title);
	}

	@Test
	public void withNoServerTheConnectionErrorShows() throws Exception {
		// Nothing listens on this port, so the game's connection is refused.
		useProxyPort(freePort());
		Emulator.fromMainMenu("High scores", "World top ten");
		answered();
		// Restored before the assertion, so a failure here does not break later tests.
		useProxyPort(port);
		assertTrue(Emulator.text(), Emulator.text().startsWith("Connection error: java.net.ConnectException"));
	}

	@Test
	public void dismissingTheWaitCancelsAndALateAnswerIsDropped() throws Exception {
		// The socket accepts but does not answer until the test writes, which keeps the wait
		// screen up.
		ServerSocket slow = new ServerSocket(0);
		useProxyPort(slow.getLocalPort());
		Emulator.fromMainMenu("High scores", "World top ten");
		Socket request = slow.accept();
		assertEquals("Connecting... Press select to cancel.", Emulator.text());
		Emulator.key(Emulator.FIRE);
		assertEquals("High scores", Emulator.menu().title);
		OutputStream out = request.getOutputStream();
		out.write("HTTP/1.0 200 OK\r\nContent-Length: 6\r\n\r\nlate\n1\n".getBytes("UTF-8"));
		request.close();
		slow.close();
		// Once the thread has handled the late answer, the menu must still be showing.
		requestEnded();
		useProxyPort(port);
		assertEquals("High scores", Emulator.menu().title);
	}

	/**
	 * Waits for the wait message to give way to the answer, then for the request thread to end:
	 * that thread switches to the answer's screen first and fills its text after.
	 */
	static void answered() throws Exception {
		// Polls every 50 ms, at most 200 times (about 10 seconds), while screenId is still 11.
		for (int i = 0; i < 200 && Emulator.field(MainCanvas.class, null, "screenId").equals(Integer.valueOf(11)); i++) {
			Thread.sleep(50);
		}
		requestEnded();
		Emulator.settle();
	}

	/** Waits for the thread that runs HighScores.run to end. */
	static void requestEnded() throws Exception {
		// Joins, for up to 10 seconds each, every thread whose stack has a HighScores frame.
		Iterator threads = Thread.getAllStackTraces().entrySet().iterator();
		while (threads.hasNext()) {
			Map.Entry thread = (Map.Entry) threads.next();
			StackTraceElement[] stack = (StackTraceElement[]) thread.getValue();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals("HighScores")) {
					((Thread) thread.getKey()).join(10000);
				}
			}
		}
	}

	/** Another player's upload, straight to the stand-in. */
	static void upload(String name, int score) throws Exception {
		// Spaces become '+', which the server decodes back; the proxy properties route this host
		// to the server.
		InputStream in = new URL("http://scores.example/hiscores/upload.php?game=Village&name="
				+ name.replace(' ', '+') + "&score=" + score).openStream();
		in.close();
	}

	static void useProxyPort(int proxyPort) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick any free port.
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}
}
