/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

/** Only records the key: this replacement checks and grants no licence. */
public final class License {
	private static volatile String key;

	public static void setKey(String key) {
		License.key = key;
	}

	private License() {
	}
}
