/*
 * Process-wide static capture and encoding settings, defaulting to a 1024 by 600 area at 3 FPS and
 * bitrate 500.
 */
package com.melbetec.zenlive.screenshare;

import java.awt.Robot;

public class VirtualScreenBean {
	public static int Width = 1024;
	public static int Height = 600;
	public static int averageBandwidth = 0;
	public static int X = 0;
	public static int Y = 0;
	public static int FPS = 3;
	public static int bitrate = 500;
	public static Boolean fullscreen= true;
	public static Boolean forceKeyFrame = true;
	public static Robot robot = null;
}
