/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rtmp.Rtmp;

/** A remote shared object: use, change requests and release go out as AMF0 shared-object messages. */
public final class SharedObject implements ISharedObject {
	private final List<ListenerAdapter> listeners = new CopyOnWriteArrayList<ListenerAdapter>();
	private String name;
	private NetConnection connection;

	public SharedObject(String name) {
		this.name = name;
	}

	public void addEventListener(ListenerAdapter listener) {
		listeners.add(listener);
	}

	public void connect(NetConnection connection, String name) {
		this.connection = connection;
		this.name = name;
		connection.sharedObjects.put(name, this);
		send(1, null);
	}

	public void setProperty(String key, Object value) {
		send(3, key, value);
	}

	public void close() {
		send(2, null);
		connection.sharedObjects.remove(name);
	}

	private void send(int event, String key, Object... value) {
		connection.write(3, Rtmp.SHARED_OBJECT, 0, 0, Rtmp.sharedObject(name, event, key, value));
	}

	void onEvents(List<Object> events) {
		final List<Change> changes = new ArrayList<Change>();
		for (int i = 1; i < events.size(); i += 2)
			changes.add(new Change((Integer) events.get(i)));
		for (ListenerAdapter listener : listeners)
			listener.onSync(this, changes);
	}
}
