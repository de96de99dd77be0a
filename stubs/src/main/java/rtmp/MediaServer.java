/*
 * Stand-in for the conference's media server (a Red5 server with the conference's own
 * application), which cannot be had here. A plain RTMP server on 127.0.0.1: it accepts presenters,
 * gives each a client id with setClientID, accepts the publish and writes the received video to
 * <folder>/<stream>.flv, prints every shared-object change and call it receives, and calls the
 * presenters' methods on commands typed at its standard input (it ends when that input ends).
 *
 * java -cp zenlive-stubs-1.0.jar rtmp.MediaServer <port> <folder>
 */
package rtmp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one thread per accepted socket and one daemon thread reading standard input. The two meet
 * only in the presenters list: a Presenter joins it after answering connect and leaves it when its
 * read loop ends, so typed commands reach just the connected presenters. Each Presenter handshakes
 * first, then dispatches each message it reads by type. Video is written only while a publish has
 * an FLV file open.
 */
public final class MediaServer {
	private final class Presenter implements Runnable {
		private final Socket socket;
		private Rtmp rtmp;
		private int id, streams, frames, keyFrames;
		private String streamName;
		private DataOutputStream flv;

		Presenter(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				rtmp = new Rtmp(socket);
				rtmp.handshake();
				while (true) {
					final Rtmp.Message m = rtmp.read();
					if (m.type == Rtmp.COMMAND)
						command(m.streamId, Rtmp.decode(m.data));
					else if (m.type == Rtmp.VIDEO && flv != null)
						video(m);
					else if (m.type == Rtmp.SHARED_OBJECT)
						sharedObject(Rtmp.sharedObjectEvents(m.data));
				}
			} catch (IOException e) {
				System.out.println("presenter " + id + " gone: " + e);
			} finally {
				presenters.remove(this);
				closeFlv();
			}
		}

		private void command(int streamId, List<Object> values) throws IOException {
			final String name = (String) values.get(0);
			final double transaction = (Double) values.get(1);
			final Object[] args = values.subList(Math.min(3, values.size()), values.size()).toArray();
			if (name.equals("connect")) {
				id = clients.incrementAndGet();
				rtmp.write(2, Rtmp.WINDOW_ACK_SIZE, 0, 0, Rtmp.int32(2500000));
				System.out.println("connect " + readable(values.get(2)) + ": client id " + id);
				rtmp.command(0, "_result", transaction, map("fmsVer", "stand-in", "capabilities", 31),
						map("level", "status", "code", "NetConnection.Connect.Success", "description", "Connection succeeded.",
								"objectEncoding", 0));
				presenters.add(this);
				call("setClientID", String.valueOf(id));
			} else if (name.equals("createStream")) {
				rtmp.command(0, "_result", transaction, null, ++streams);
			} else if (name.equals("publish")) {
				streamName = (String) args[0];
				final File file = new File(folder, streamName + ".flv");
				flv = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				flv.write(new byte[] { 'F', 'L', 'V', 1, 1, 0, 0, 0, 9, 0, 0, 0, 0 });
				System.out.println("publish " + streamName + " -> " + file);
				onStatus(streamId, "NetStream.Publish.Start", "Publishing " + streamName);
			} else if (name.equals("closeStream") || name.equals("deleteStream")) {
				closeFlv();
				onStatus(name.equals("closeStream") ? streamId : ((Number) args[0]).intValue(),
						"NetStream.Unpublish.Success", "Unpublished " + streamName);
			} else {
				System.out.println("call " + name + " " + readable(args));
				if (transaction != 0)
					rtmp.command(0, "_result", transaction, null, (Object) null);
			}
		}

		private void onStatus(int streamId, String code, String description) throws IOException {
			rtmp.command(streamId, "onStatus", 0, null, map("level", "status", "code", code, "description", description));
		}

		/** One FLV video tag a message: type, size, timestamp, stream id 0, payload, tag size. */
		private void video(Rtmp.Message m) throws IOException {
			final int size = m.data.length;
			flv.write(new byte[] { 9, (byte) (size >> 16), (byte) (size >> 8), (byte) size, (byte) (m.timestamp >> 16),
					(byte) (m.timestamp >> 8), (byte) m.timestamp, (byte) (m.timestamp >> 24), 0, 0, 0 });
			flv.write(m.data);
			flv.writeInt(11 + size);
			flv.flush();
			frames++;
			if (size > 1 && m.data[0] == 0x17 && m.data[1] == 1)
				System.out.println("video " + streamName + ": " + frames + " frames, " + ++keyFrames + " key frames");
		}

		private void sharedObject(List<Object> events) throws IOException {
			final String name = (String) events.get(0);
			for (int i = 1; i < events.size(); i += 2) {
				final int type = (Integer) events.get(i);
				if (type == 3) { // a change request: key and value
					final DataInputStream d = new DataInputStream(new ByteArrayInputStream((byte[]) events.get(i + 1)));
					final String key = Rtmp.readName(d);
					System.out.println("so " + name + ": " + key + " = " + readable(Rtmp.readAmf(d)));
					rtmp.write(3, Rtmp.SHARED_OBJECT, 0, 0, Rtmp.sharedObject(name, 5, key));
				} else if (type == 1) {
					System.out.println("so " + name + ": use");
					rtmp.write(3, Rtmp.SHARED_OBJECT, 0, 0, Rtmp.sharedObject(name, 11, null));
				} else if (type == 2)
					System.out.println("so " + name + ": release");
			}
		}

		void call(String name, Object... args) {
			try {
				rtmp.command(0, name, 0, null, args);
			} catch (IOException e) {
				System.out.println("call " + name + " to presenter " + id + " failed: " + e);
			}
		}

		private void closeFlv() {
			if (flv == null)
				return;
			try {
				flv.close();
			} catch (IOException e) {
				System.out.println(e);
			}
			System.out.println("video " + streamName + " ended: " + frames + " frames, " + keyFrames + " key frames");
			flv = null;
		}
	}

	private final List<Presenter> presenters = new CopyOnWriteArrayList<Presenter>();
	private final AtomicInteger clients = new AtomicInteger();
	private final File folder;

	private MediaServer(File folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		final MediaServer server = new MediaServer(new File(args[1]));
		server.folder.mkdirs();
		final ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + serverSocket.getLocalPort() + ", writing to " + server.folder);
		final Thread commands = new Thread(new Runnable() {
			@Override
			public void run() {
				server.readCommands();
			}
		});
		commands.setDaemon(true);
		commands.start();
		while (true)
			new Thread(server.new Presenter(serverSocket.accept())).start();
	}

	/**
	 * "clientConnected <username>" calls clientConnected with a UserLive-shaped object; any other
	 * line calls the method of that name with no argument. Ends the server when the input ends.
	 */
	private void readCommands() {
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				final String[] words = line.trim().split("\\s+");
				if (words[0].isEmpty())
					continue;
				Object[] args = {};
				if (words[0].equals("clientConnected")) {
					final String username = words.length > 1 ? words[1] : "viewer";
					args = new Object[] { map("username", username, "displayName", username, "uid", "uid-" + username,
							"streamName", username, "role", 0) };
				}
				for (Presenter presenter : presenters)
					presenter.call(words[0], args);
				System.out.println("called " + words[0] + " on " + presenters.size() + " presenter(s)");
			}
		} catch (IOException e) {
			System.out.println(e);
		}
		System.exit(0);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** Whole numbers without ".0", arrays as [a, b, c]. */
	private static String readable(Object value) {
		if (value instanceof Object[]) {
			final StringBuilder text = new StringBuilder("[");
			for (Object item : (Object[]) value)
				text.append(text.length() > 1 ? ", " : "").append(readable(item));
			return text.append("]").toString();
		}
		if (value instanceof Double && (Double) value == Math.rint((Double) value))
			return String.valueOf(((Double) value).longValue());
		return String.valueOf(value);
	}
}
