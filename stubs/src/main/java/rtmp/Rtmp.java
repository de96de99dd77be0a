/*
 * Stand-in code: part of the replacement for the commercial RTMP client library (com.smaxe.*),
 * which no registry serves. One end of an RTMP connection: handshake, chunk streams, protocol
 * control messages and AMF0, shared by the replacement client and the stand-in media server.
 */
package rtmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Wraps one socket for either end of a connection. The handshake comes first: it counts the bytes
 * exchanged toward acknowledgements and switches outgoing chunks to 4096 bytes. After that, read
 * rebuilds whole messages per chunk stream and answers protocol control messages itself, and the
 * synchronized write splits messages into chunks. The static helpers build and parse AMF0 values,
 * commands and shared-object messages without a connection.
 */
public final class Rtmp {
	public static final int SET_CHUNK_SIZE = 1, ACK = 3, USER_CONTROL = 4, WINDOW_ACK_SIZE = 5, SET_PEER_BANDWIDTH = 6,
			VIDEO = 9, DATA = 18, SHARED_OBJECT = 19, COMMAND = 20;

	/** A whole message, its timestamp absolute. */
	public static final class Message {
		public final int type, streamId;
		public final long timestamp;
		public final byte[] data;

		Message(int type, int streamId, long timestamp, byte[] data) {
			this.type = type;
			this.streamId = streamId;
			this.timestamp = timestamp;
			this.data = data;
		}
	}

	private static final class ChunkStream {
		int type, streamId, length, filled;
		long timestamp, delta;
		boolean extended;
		byte[] buffer;
	}

	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private final Map<Integer, ChunkStream> chunkStreams = new HashMap<Integer, ChunkStream>();
	private int inChunkSize = 128, outChunkSize = 128;
	private long received, acknowledged, peerWindow;
	/** Bytes per second this end may send; 0 or less: no limit. */
	public volatile int maxBandwidth;

	public Rtmp(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	/** Both ends send version 3 and 1536 bytes, then echo the other's 1536 bytes. */
	public void handshake() throws IOException {
		final byte[] mine = new byte[1536], theirs = new byte[1536];
		new Random().nextBytes(mine);
		Arrays.fill(mine, 0, 8, (byte) 0);
		out.write(3);
		out.write(mine);
		out.flush();
		in.readUnsignedByte();
		in.readFully(theirs);
		out.write(theirs);
		out.flush();
		in.readFully(theirs);
		received = 3073;
		write(2, SET_CHUNK_SIZE, 0, 0, int32(4096));
		outChunkSize = 4096;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Reads the next whole message, after handling it if it is a protocol control message. */
	public Message read() throws IOException {
		while (true) {
			final int first = readInt(1);
			int csid = first & 63;
			if (csid < 2)
				csid = 64 + readInt(1) + (csid == 1 ? readInt(1) * 256 : 0);
			ChunkStream cs = chunkStreams.get(csid);
			if (cs == null)
				chunkStreams.put(csid, cs = new ChunkStream());
			final int fmt = first >> 6;
			final boolean starts = cs.filled == 0;
			if (fmt < 3) {
				long time = readInt(3);
				if (fmt < 2) {
					cs.length = readInt(3);
					cs.type = readInt(1);
					if (fmt == 0)
						cs.streamId = Integer.reverseBytes(readInt(4));
				}
				cs.extended = time == 0xFFFFFF;
				if (cs.extended)
					time = readInt(4) & 0xFFFFFFFFL;
				cs.delta = fmt == 0 ? 0 : time;
				cs.timestamp = fmt == 0 ? time : cs.timestamp + time;
			} else if (cs.extended)
				readInt(4);
			if (starts) {
				if (fmt == 3)
					cs.timestamp += cs.delta;
				cs.buffer = new byte[cs.length];
			}
			final int n = Math.min(inChunkSize, cs.buffer.length - cs.filled);
			in.readFully(cs.buffer, cs.filled, n);
			received += n;
			cs.filled += n;
			if (received - acknowledged >= peerWindow && peerWindow > 0) {
				acknowledged = received;
				write(2, ACK, 0, 0, int32((int) received));
			}
			if (cs.filled < cs.buffer.length)
				continue;
			final Message m = new Message(cs.type, cs.streamId, cs.timestamp, cs.buffer);
			cs.filled = 0;
			// An Abort message (type 2) is returned to the caller like any other, whereas the RTMP
			// specification has it discard the partial message on its chunk stream. Set Peer
			// Bandwidth is answered every time with its first four bytes and its limit type
			// ignored; the specification answers only when the window differs from the last one
			// sent.
			if (m.type == SET_CHUNK_SIZE)
				inChunkSize = int32(m.data);
			else if (m.type == WINDOW_ACK_SIZE)
				peerWindow = int32(m.data);
			else if (m.type == SET_PEER_BANDWIDTH)
				write(2, WINDOW_ACK_SIZE, 0, 0, Arrays.copyOf(m.data, 4));
			else if (m.type == USER_CONTROL && m.data[1] == 6) // ping request: answer with the same time
				write(2, USER_CONTROL, 0, 0, new byte[] { 0, 7, m.data[2], m.data[3], m.data[4], m.data[5] });
			return m;
		}
	}

	private int readInt(int bytes) throws IOException {
		int value = 0;
		for (int i = 0; i < bytes; i++)
			value = (value << 8) | in.readUnsignedByte();
		received += bytes;
		return value;
	}

	/** Writes a message on chunk stream csid (2 to 63): a type 0 chunk, then type 3 chunks. */
	public synchronized void write(int csid, int type, int streamId, long timestamp, byte[] data) throws IOException {
		final boolean extended = timestamp >= 0xFFFFFF;
		final DataOutputStream d = new DataOutputStream(out);
		d.write(csid);
		writeInt(d, extended ? 0xFFFFFF : (int) timestamp, 3);
		writeInt(d, data.length, 3);
		d.write(type);
		d.writeInt(Integer.reverseBytes(streamId));
		for (int pos = 0;;) {
			if (extended)
				d.writeInt((int) timestamp);
			final int n = Math.min(outChunkSize, data.length - pos);
			d.write(data, pos, n);
			pos += n;
			if (pos >= data.length)
				break;
			d.write(0xC0 | csid);
		}
		d.flush();
		if (maxBandwidth > 0) {
			try {
				Thread.sleep(data.length * 1000L / maxBandwidth);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void writeInt(DataOutputStream d, int value, int bytes) throws IOException {
		for (int i = bytes - 1; i >= 0; i--)
			d.write(value >> (8 * i));
	}

	public static byte[] int32(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int int32(byte[] data) {
		return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
	}

	/** Sends an AMF0 command: name, transaction id, command object, arguments. */
	public void command(int streamId, String name, double transaction, Object commandObject, Object... args)
			throws IOException {
		final Object[] values = new Object[3 + args.length];
		values[0] = name;
		values[1] = transaction;
		values[2] = commandObject;
		System.arraycopy(args, 0, values, 3, args.length);
		write(3, COMMAND, streamId, 0, amf(values));
	}

	/**
	 * A shared-object message of one event: the object's name, version, flags, then the event's
	 * type, length and data (a key, followed by its value where one is given).
	 */
	public static byte[] sharedObject(String name, int eventType, String key, Object... value) {
		final ByteArrayOutputStream event = new ByteArrayOutputStream(), bytes = new ByteArrayOutputStream();
		try {
			final DataOutputStream e = new DataOutputStream(event), d = new DataOutputStream(bytes);
			if (key != null)
				writeName(e, key);
			for (Object v : value)
				writeAmf(e, v);
			writeName(d, name);
			d.write(new byte[12]);
			d.write(eventType);
			d.writeInt(event.size());
			event.writeTo(d);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Splits a shared-object message into {name, event type, event data, event type, ...}. */
	public static List<Object> sharedObjectEvents(byte[] data) throws IOException {
		final DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
		final List<Object> result = new ArrayList<Object>();
		result.add(readName(d));
		d.readFully(new byte[12]);
		while (d.available() > 0) {
			result.add(d.readUnsignedByte());
			final byte[] event = new byte[d.readInt()];
			d.readFully(event);
			result.add(event);
		}
		return result;
	}

	public static byte[] amf(Object... values) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			for (Object value : values)
				writeAmf(new DataOutputStream(bytes), value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void writeAmf(DataOutputStream d, Object value) throws IOException {
		if (value == null)
			d.write(5);
		else if (value instanceof Number) {
			d.write(0);
			d.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			d.write(1);
			d.write((Boolean) value ? 1 : 0);
		} else if (value instanceof String) {
			// AMF0 uses the long-string marker 12 for strings over 65535 UTF-8 bytes, but this
			// writer has no such case and always uses marker 2.
			d.write(2);
			writeName(d, (String) value);
		} else if (value instanceof Map) {
			d.write(3);
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				writeName(d, String.valueOf(entry.getKey()));
				writeAmf(d, entry.getValue());
			}
			d.writeShort(0);
			d.write(9);
		} else if (value.getClass().isArray()) {
			d.write(10);
			d.writeInt(Array.getLength(value));
			for (int i = 0; i < Array.getLength(value); i++)
				writeAmf(d, Array.get(value, i));
		} else
			throw new IllegalArgumentException("no AMF0 type for " + value.getClass().getName());
	}

	private static void writeName(DataOutputStream d, String name) throws IOException {
		final byte[] utf8 = name.getBytes(StandardCharsets.UTF_8);
		d.writeShort(utf8.length);
		d.write(utf8);
	}

	public static List<Object> decode(byte[] data) throws IOException {
		final DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
		final List<Object> values = new ArrayList<Object>();
		while (d.available() > 0)
			values.add(readAmf(d));
		return values;
	}

	public static Object readAmf(DataInputStream d) throws IOException {
		final int marker = d.readUnsignedByte();
		// Markers the AMF0 specification defines but this reader lacks, such as reference (7),
		// date (11), typed object (16) and the AVM+ switch (17), end in the IOException below.
		switch (marker) {
		case 0:
			return d.readDouble();
		case 1:
			return d.readUnsignedByte() != 0;
		case 2:
			return readName(d);
		case 3:
		case 8: // an ECMA array is an object preceded by a count
			if (marker == 8)
				d.readInt();
			final Map<String, Object> object = new LinkedHashMap<String, Object>();
			for (String key; !(key = readName(d)).isEmpty();)
				object.put(key, readAmf(d));
			d.readUnsignedByte(); // object end
			return object;
		case 5:
		case 6:
			return null;
		case 10:
			final Object[] array = new Object[d.readInt()];
			for (int i = 0; i < array.length; i++)
				array[i] = readAmf(d);
			return array;
		case 12:
			final byte[] utf8 = new byte[d.readInt()];
			d.readFully(utf8);
			return new String(utf8, StandardCharsets.UTF_8);
		default:
			throw new IOException("unsupported AMF0 type " + marker);
		}
	}

	public static String readName(DataInputStream d) throws IOException {
		final byte[] utf8 = new byte[d.readUnsignedShort()];
		d.readFully(utf8);
		return new String(utf8, StandardCharsets.UTF_8);
	}
}
