/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.client;

public interface IMicrophone {
}
