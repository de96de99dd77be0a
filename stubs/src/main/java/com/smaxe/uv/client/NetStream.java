/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

import com.smaxe.uv.client.camera.AbstractCamera;
import com.smaxe.uv.stream.support.MediaDataByteArray;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rtmp.Rtmp;

/** A stream that publishes the frames of its camera as RTMP video messages. */
public final class NetStream implements INetStream {
	private final NetConnection connection;
	private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<ListenerAdapter>();
	private volatile int id;
	private long timestamp;
	private AbstractCamera camera;
	private final AbstractCamera.IListener video = new AbstractCamera.IListener() {
		@Override
		public void onVideoData(MediaDataByteArray frame) {
			timestamp += frame.rtime;
			connection.write(6, Rtmp.VIDEO, id, timestamp,
					Arrays.copyOfRange(frame.data.array, frame.data.offset, frame.data.offset + frame.data.length));
		}
	};

	public NetStream(NetConnection connection) {
		this.connection = connection;
	}

	public void addEventListener(ListenerAdapter listener) {
		listeners.add(listener);
	}

	/** IMicrophone delivers no data in this replacement, so there is no audio to send. */
	public void attachAudio(IMicrophone microphone) {
	}

	public void attachCamera(ICamera camera, int snapshotMilliseconds) {
		if (this.camera != null)
			this.camera.removeListener(video);
		this.camera = (AbstractCamera) camera;
		this.camera.addListener(video);
	}

	/** Asks the server for a stream (createStream), then publishes on it. */
	public void publish(final String name, final String type) {
		connection.send(0, "createStream", new NetConnection.Reply() {
			@Override
			public void result(Object streamId) {
				id = ((Number) streamId).intValue();
				connection.streams.put(id, NetStream.this);
				connection.send(id, "publish", null, name, type);
			}
		});
	}

	public void send(String handler, Object... args) {
		final Object[] values = new Object[args.length + 1];
		values[0] = handler;
		System.arraycopy(args, 0, values, 1, args.length);
		connection.write(4, Rtmp.DATA, id, timestamp, Rtmp.amf(values));
	}

	/** Frames are written as they come, so none waits in a buffer. */
	public double bufferLength() {
		return 0;
	}

	public int bufferSize() {
		return 0;
	}

	public void close() {
		if (camera != null)
			camera.removeListener(video);
		connection.send(id, "closeStream", null);
	}

	void fire(Map<String, Object> status) {
		for (ListenerAdapter listener : listeners)
			listener.onNetStatus(this, status);
	}
}
