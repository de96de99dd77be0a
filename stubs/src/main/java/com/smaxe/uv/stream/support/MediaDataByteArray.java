/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.stream.support;

import com.smaxe.io.ByteArray;

/** A frame: rtime is the time in ms since the previous frame, data an FLV video payload. */
public final class MediaDataByteArray {
	public final int rtime;
	public final ByteArray data;

	public MediaDataByteArray(int rtime, ByteArray data) {
		this.rtime = rtime;
		this.data = data;
	}
}
