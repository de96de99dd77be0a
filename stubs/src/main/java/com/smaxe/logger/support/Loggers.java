/*
 * Stand-in for the commercial RTMP client library that the project imports as com.smaxe.*, which no
 * registry serves; written from the project's own calls.
 */
package com.smaxe.logger.support;

import com.smaxe.logger.ILogger;

public final class Loggers {
	/** A logger that prints to standard output every message of the given level or below. */
	public static ILogger createSoLogger(final int maxLevel, final String name) {
		return new ILogger() {
			@Override
			public void log(int level, String message, Throwable error, Object argument) {
				if (level > maxLevel)
					return;
				System.out.println(name + ": " + message + " " + argument);
				if (error != null)
					error.printStackTrace(System.out);
			}
		};
	}

	public static ILogger createNullLogger() {
		return new ILogger() {
			@Override
			public void log(int level, String message, Throwable error, Object argument) {
			}
		};
	}

	private Loggers() {
	}
}
