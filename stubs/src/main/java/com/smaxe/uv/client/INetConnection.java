/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

import java.util.Map;

public interface INetConnection {
	class ListenerAdapter {
		public void onAsyncError(INetConnection source, String message, Exception e) {
		}

		public void onIOError(INetConnection source, String description) {
		}

		public void onNetStatus(INetConnection source, Map<String, Object> info) {
		}
	}
}
