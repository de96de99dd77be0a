/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

import com.smaxe.uv.ProtocolLayerInfo;
import com.smaxe.uv.invoker.IMethodInvoker;
import com.smaxe.uv.invoker.support.MethodInvoker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import rtmp.Rtmp;

/**
 * An RTMP connection (AMF0). connect returns at once; a thread of its own connects, then reads
 * the server's messages: replies, stream statuses, shared-object events, and calls on the client.
 */
public final class NetConnection implements INetConnection {
	/** What a reply to a command of this connection is handed to. */
	interface Reply {
		void result(Object value);
	}

	private final Map<String, Object> configuration = new ConcurrentHashMap<String, Object>();
	private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<ListenerAdapter>();
	private final Map<Integer, Reply> replies = new ConcurrentHashMap<Integer, Reply>();
	private final AtomicInteger transactions = new AtomicInteger(1);
	private final ProtocolLayerInfo info = new ProtocolLayerInfo();
	final Map<Integer, NetStream> streams = new ConcurrentHashMap<Integer, NetStream>();
	final Map<String, SharedObject> sharedObjects = new ConcurrentHashMap<String, SharedObject>();
	private volatile Rtmp rtmp;
	private volatile boolean connected, ended;
	private volatile Object client;
	private volatile String uri;

	public Map<String, Object> configuration() {
		return configuration;
	}

	public void addEventListener(ListenerAdapter listener) {
		listeners.add(listener);
	}

	public void client(Object client) {
		this.client = client;
	}

	public boolean connected() {
		return connected;
	}

	public String uri() {
		return uri;
	}

	public ProtocolLayerInfo getInfo() {
		return info;
	}

	/** Limits what this connection sends, in bytes per second. */
	public void setMaxUploadBandwidth(int bandwidth) {
		configuration.put("maxUploadBandwidth", bandwidth);
		if (rtmp != null)
			rtmp.maxBandwidth = bandwidth;
	}

	/** Connects to rtmp://host[:port]/app[/...] (port 1935 unless given). */
	public void connect(final String url, final Object... args) {
		uri = url;
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead(url, args);
			}
		}, "NetConnection " + url);
		thread.setDaemon(true);
		thread.start();
	}

	private void connectAndRead(String url, Object[] args) {
		boolean opened = false;
		try {
			final URI u = new URI(url);
			final Socket socket = new Socket();
			socket.setReceiveBufferSize(number("rcvBufSize", 65536));
			socket.setSendBufferSize(number("sndBufSize", 65536));
			socket.setSoTimeout(Math.max(0, number("inactivityTimeout", 0)) * 1000);
			socket.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 1935 : u.getPort()));
			rtmp = new Rtmp(socket);
			rtmp.maxBandwidth = number("maxUploadBandwidth", -1);
			rtmp.handshake();
			if (configuration.containsKey("windowAcknowledgementSize"))
				rtmp.write(2, Rtmp.WINDOW_ACK_SIZE, 0, 0, Rtmp.int32(number("windowAcknowledgementSize", 0)));
			final Map<String, Object> command = new LinkedHashMap<String, Object>();
			command.put("app", u.getPath().replaceFirst("^/", ""));
			command.put("tcUrl", url);
			command.put("objectEncoding", 0);
			rtmp.command(0, "connect", 1, command, args);
			opened = true;
			while (!ended)
				onMessage(rtmp.read());
		} catch (Exception e) {
			if (!ended)
				status(opened ? "NetConnection.Connect.Closed" : "NetConnection.Connect.Failed", e.toString());
		} finally {
			connected = false;
			ended = true;
			if (rtmp != null)
				rtmp.close();
		}
	}

	private int number(String key, int def) {
		final Object value = configuration.get(key);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	private void onMessage(Rtmp.Message m) throws IOException {
		if (m.type == Rtmp.SHARED_OBJECT) {
			final List<Object> events = Rtmp.sharedObjectEvents(m.data);
			final SharedObject so = sharedObjects.get(events.get(0));
			if (so != null)
				so.onEvents(events);
		} else if (m.type == Rtmp.ACK && Boolean.TRUE.equals(configuration.get("enableAcknowledgementEventNotification"))) {
			final Map<String, Object> status = new HashMap<String, Object>();
			status.put("code", "NetConnection.Connect.Bandwidth");
			status.put("info", info);
			status.put("acknowledgement", Rtmp.int32(m.data) & 0xFFFFFFFFL);
			status.put("uploadBufferSize", (long) number("windowAcknowledgementSize", 0));
			fire(status);
		} else if (m.type == Rtmp.COMMAND)
			onCommand(m.streamId, Rtmp.decode(m.data));
	}

	@SuppressWarnings("unchecked")
	private void onCommand(int streamId, List<Object> values) throws IOException {
		final String name = (String) values.get(0);
		final int transaction = ((Number) values.get(1)).intValue();
		final Object[] args = values.subList(Math.min(3, values.size()), values.size()).toArray();
		final Object first = args.length > 0 ? args[0] : null;
		if (name.equals("_result") || name.equals("_error")) {
			if (transaction == 1) { // the reply to connect
				connected = name.equals("_result");
				ended = !connected;
				fire((Map<String, Object>) first);
			} else {
				final Reply reply = replies.remove(transaction);
				if (reply != null && name.equals("_result"))
					reply.result(first);
			}
		} else if (name.equals("onStatus")) {
			final NetStream stream = streams.get(streamId);
			if (stream != null)
				stream.fire((Map<String, Object>) first);
		} else {
			final Object invoker = configuration.get("methodInvoker");
			try {
				final Object result = (invoker == null ? new MethodInvoker("") : (IMethodInvoker) invoker)
						.invoke(client, name, args);
				if (transaction != 0)
					rtmp.command(0, "_result", transaction, null, result);
			} catch (Exception e) {
				for (ListenerAdapter listener : listeners)
					listener.onAsyncError(this, "call " + name + " failed", e);
			}
		}
	}

	private void status(String code, String description) {
		final Map<String, Object> status = new HashMap<String, Object>();
		status.put("level", "error");
		status.put("code", code);
		status.put("description", description);
		fire(status);
	}

	private void fire(Map<String, Object> status) {
		for (ListenerAdapter listener : listeners)
			listener.onNetStatus(this, status);
	}

	/**
	 * Calls a method of the server's application. This replacement hands no reply to the
	 * responder.
	 */
	public void call(String name, Object responder, Object... args) {
		send(0, name, null, args);
	}

	/** Sends a command; reply, if not null, gets the result. */
	void send(int streamId, String name, Reply reply, Object... args) {
		int transaction = 0;
		if (reply != null)
			replies.put(transaction = transactions.incrementAndGet(), reply);
		try {
			rtmp.command(streamId, name, transaction, null, args);
		} catch (IOException e) {
			onIOError(e);
		}
	}

	void write(int csid, int type, int streamId, long timestamp, byte[] data) {
		try {
			rtmp.write(csid, type, streamId, timestamp, data);
		} catch (IOException e) {
			onIOError(e);
		}
	}

	private void onIOError(IOException e) {
		for (ListenerAdapter listener : listeners)
			listener.onIOError(this, e.toString());
	}

	public void close() {
		if (rtmp != null)
			rtmp.close();
	}
}
