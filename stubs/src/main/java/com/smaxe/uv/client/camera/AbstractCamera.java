/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client.camera;

import com.smaxe.uv.client.ICamera;
import com.smaxe.uv.stream.support.MediaDataByteArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each frame to the streams the camera is attached to. */
public abstract class AbstractCamera implements ICamera {
	public interface IListener {
		void onVideoData(MediaDataByteArray data);
	}

	private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

	public void addListener(IListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IListener listener) {
		listeners.remove(listener);
	}

	protected void fireOnVideoData(MediaDataByteArray data) {
		for (IListener listener : listeners)
			listener.onVideoData(data);
	}
}
