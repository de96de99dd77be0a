/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.io;

/** A run of bytes within an array. */
public final class ByteArray {
	public final byte[] array;
	public final int offset;
	public final int length;

	public ByteArray(byte[] array) {
		this.array = array;
		this.offset = 0;
		this.length = array.length;
	}
}
