/*
 * Contract for a screen sharer covering start, stop, disconnect and client listeners.
 */
package com.melbetec.zenlive.screenshare;

public interface ScreenSharer {

	public abstract void start();

	public abstract void disconnected();

	public void stop();

	public abstract void addClientListener(ClientListener clientListener);

}
