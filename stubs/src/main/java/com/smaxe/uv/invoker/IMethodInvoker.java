/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.uv.invoker;

public interface IMethodInvoker {
	Object invoke(Object target, String method, Object[] args) throws Exception;
}
