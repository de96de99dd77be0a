/*
 * Runs the publishing code against rtmp.MediaServer, started as a separate java process on a free
 * port with the temporary folder as the place it writes recorded streams. A reader thread copies
 * every line the server prints into serverLines. await polls that list for a matching line, so the
 * server's printed log is how each test observes connects, publishes, shared-object updates, calls
 * and video key-frame counts. Lines written to the server's standard input are commands that make
 * it act on the client. The tests cover H264DesktopPublisher's full flow, a failed RtmpPublisher
 * connect, the applet's stop and start cycle, and closeSharer ending the process with exit status
 * 1.
 */
package com.melbetec.zenlive.screenshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The publisher against the stand-in media server (rtmp.MediaServer), as the program joins them. */
public class PublishTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The reader thread appends while await reads by index on the test thread, so a copy-on-write
	 * list is used.
	 */
	private final List<String> serverLines = new CopyOnWriteArrayList<String>();
	private Process server;

	@After
	public void stopServer() {
		// Destroying the process also closes its output, which ends the reader thread's loop.
		if (server != null)
			server.destroy();
	}

	@Test(timeout = 60000)
	public void publishesTheDesktopKeepsTheServerInformedAndAnswersItsCalls() throws Exception {
		final int port = startServer();
		// VirtualScreenBean fields are static and shared by every test in the JVM, so this one is
		// reset here.
		VirtualScreenBean.forceKeyFrame = true; // as the program starts, whichever test ran before
		final ByteArrayOutputStream presenterOutput = new ByteArrayOutputStream();
		// Standard output is captured so that the test can later look for onAsyncError reports
		// from the presenter side.
		System.setOut(new PrintStream(presenterOutput, true));
		ZenShareApplet.loadX264NativeLibraries(new File(System.getProperty("codebase")).toURI().toURL(), folder.newFolder("home"));
		ConnectionBean.userid = "u7";

		new H264DesktopPublisher().startSharing("rtmp://127.0.0.1:" + port + "/zenlive", "desktop");

		// The client id the server printed on connect is reused to check the arguments of
		// registerAScreenShare.
		final String id = await("connect .*: client id (\\d+)").group(1);
		await("publish desktop -> .*");
		await("so screenShareInfos: userID = u7");
		// The server prints call arguments in square brackets, which must be escaped in the regex.
		await("call registerAScreenShare \\[" + id + ", u7\\]");
		await("so screenShareInfos: infos = \\[\\d+, \\d+, \\d+\\]");
		await("so screenShareInfos: width = " + VirtualScreenBean.Width);
		await("so screenShareInfos: height = " + VirtualScreenBean.Height);
		// the start's key frame, and the one the capture asks for 4 s later
		await("video desktop: \\d+ frames, 2 key frames");

		final Writer commands = new OutputStreamWriter(server.getOutputStream());
		// Timing starts just before clientConnected. The new key frame is expected about 4 s
		// later, and the window is 3.5 to 6 s.
		final long asked = System.currentTimeMillis();
		commands.write("clientConnected bob\n");
		commands.flush();
		await("video desktop: \\d+ frames, 3 key frames");
		final long delay = System.currentTimeMillis() - asked;
		assertTrue("key frame after " + delay + " ms", delay >= 3500 && delay < 6000);

		// Each name makes the server call that handler on the client. The test only checks that
		// none of them is reported as an asynchronous error.
		for (String handler : Arrays.asList("onBWCheck", "onBWDone", "clientUpdate", "clientDisconnect", "SetVideoStatus",
				"NewChatEntry", "NewPrivateChatEntry", "NewClientConnected", "NotifyRecMachineConnected"))
			commands.write(handler + "\n");
		commands.flush();
		// This waits for the confirmation of the last command, then allows 500 ms for a late error
		// to reach the captured output.
		await("called NotifyRecMachineConnected on 1 presenter\\(s\\)");
		Thread.sleep(500);
		assertFalse(presenterOutput.toString(), presenterOutput.toString().contains("onAsyncError"));

		// The server records the published stream as desktop.flv in the folder passed on its
		// command line.
		final byte[] flv = Files.readAllBytes(new File(folder.getRoot(), "desktop.flv").toPath());
		assertArrayEquals("FLV".getBytes(), Arrays.copyOf(flv, 3));
		// Byte 13 is the first tag's type (9 = video), after the 9-byte header and the 4-byte
		// previous size. Bytes 24-25 are its first payload bytes, after the 11-byte tag header: an
		// AVC key-frame sequence header.
		assertArrayEquals(new byte[] { 9, 0x17, 0 }, new byte[] { flv[13], flv[24], flv[25] });
	}

	@Test(timeout = 20000)
	public void aServerGoneBeforeTheConnectEndsThePublishersLoop() throws Exception {
		// A one-element array lets the anonymous listener store the code for the test thread to
		// read.
		final Object[] disconnectInfo = new Object[1];
		final RtmpPublisher publisher = new RtmpPublisher();
		publisher.setListener(new RtmpPublisher.ListenerAdapter() {
			@Override
			public void onDisconnect(Map<String, Object> info) {
				disconnectInfo[0] = info.get("code");
			}
		});

		// Nothing listens on a port from freePort, so the connect fails. The assertion right after
		// it relies on connect not returning before onDisconnect has run.
		publisher.connect("rtmp://127.0.0.1:" + freePort() + "/zenlive");

		assertEquals("NetConnection.Connect.Failed", disconnectInfo[0]);
	}

	@Test(timeout = 60000)
	public void theAppletStopsSharingWhenStoppedAndSharesAgainWhenStarted() throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("red5", "rtmp://127.0.0.1:" + startServer() + "/zenlive");
		parameters.put("domain", new File(System.getProperty("codebase")).toURI().toString());
		parameters.put("userid", "u8");
		parameters.put("maxRes", "1080p");
		// user.home is redirected so that whatever the applet writes under the home folder goes
		// into the temporary folder.
		System.setProperty("user.home", folder.newFolder("user").getPath());
		final ZenShareApplet applet = new ZenShareApplet();
		// The proxy answers every AppletStub call by looking up its first argument in parameters,
		// which is what getParameter needs.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return parameters.get(args[0]);
					}
				}));
		applet.init();

		applet.start();
		await("video desktop: \\d+ frames, 1 key frames");
		applet.stop();
		await("presenter 1 gone: .*");
		// Clearing the list keeps the next awaits from matching lines of the first session. Client
		// id 2 then shows that a new connection was made.
		serverLines.clear();
		applet.start();
		await("connect .*: client id 2");
		await("video desktop: \\d+ frames, 1 key frames");
		applet.stop();
		await("presenter 2 gone: .*");
	}

	@Test(timeout = 20000)
	public void closeSharerBeforeThePublishClosesTheConnectionAndExits() throws Exception {
		closeSharerBeforeThePublish(new ZenShareApplet());
	}

	@Test(timeout = 20000)
	public void closeSharerExitsWithNoApplet() throws Exception {
		// A null instance reproduces the state main leaves ZenShareApplet.instance in.
		closeSharerBeforeThePublish(null); // as main leaves it
	}

	private void closeSharerBeforeThePublish(ZenShareApplet applet) throws Exception {
		final int port = startServer();
		ZenShareApplet.instance = applet;
		// -1 stays if System.exit is never attempted.
		final int[] exitStatus = { -1 };
		// This thread must start before connect, because connect runs on the test thread. It sends
		// closeSharer once the server reports the connection.
		new Thread() {
			@Override
			public void run() {
				try {
					await("connect .*: client id 1");
					server.getOutputStream().write("closeSharer\n".getBytes());
					server.getOutputStream().flush();
				} catch (Exception e) {
					// the test times out
				}
			}
		}.start();
		// Every permission is allowed except exit, which is recorded and turned into a
		// SecurityException so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			new RtmpPublisher().connect("rtmp://127.0.0.1:" + port + "/zenlive");
		} finally {
			// Removed in finally so the exit block does not outlive this test.
			System.setSecurityManager(null);
		}

		await("presenter 1 gone: .*");
		assertEquals(1, exitStatus[0]);
	}

	/** Starts the stand-in media server on a free port and collects what it prints. */
	private int startServer() throws Exception {
		final int port = freePort();
		// The server runs from the location rtmp.MediaServer's classes were loaded from. stderr is
		// merged so the reader sees every line it prints.
		server = new ProcessBuilder("java", "-cp",
				new File(rtmp.MediaServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
				"rtmp.MediaServer", String.valueOf(port), folder.getRoot().getPath()).redirectErrorStream(true).start();
		final Thread reader = new Thread() {
			@Override
			public void run() {
				try {
					final BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()));
					for (String line; (line = in.readLine()) != null;)
						serverLines.add(line);
				} catch (Exception e) {
					// server gone
				}
			}
		};
		reader.start();
		// Returns only once the server says it is listening, so the port is bound before any
		// client connects.
		await("listening on .*");
		return port;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the operating system pick a free port. The socket is closed at once so the
		// caller can bind that port.
		final ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Each call scans serverLines from the start, so a line already matched by an earlier call can
	 * match again. It polls every 50 ms with no limit, and the test timeouts are what stop a wait
	 * that never succeeds.
	 */
	private Matcher await(String regex) throws InterruptedException {
		final Pattern pattern = Pattern.compile(regex);
		for (int seen = 0;; Thread.sleep(50))
			for (; seen < serverLines.size(); seen++) {
				final Matcher matcher = pattern.matcher(serverLines.get(seen));
				if (matcher.matches())
					return matcher;
			}
	}
}
