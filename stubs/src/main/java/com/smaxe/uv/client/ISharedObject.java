/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

import java.util.List;

public interface ISharedObject {
	/** One event of a shared-object message from the server; code is its type (4 change, 5 success, 8 clear...). */
	final class Change {
		public final int code;

		public Change(int code) {
			this.code = code;
		}
	}

	class ListenerAdapter {
		public void onSync(ISharedObject source, List<Change> changes) {
		}
	}
}
