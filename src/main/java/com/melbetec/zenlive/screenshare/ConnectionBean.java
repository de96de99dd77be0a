/*
 * Holds connection settings as mutable static fields shared by the whole process; maxRes caps the
 * shared desktop size.
 */
package com.melbetec.zenlive.screenshare;

/**
 * Holds server connection data.
 */


public class ConnectionBean {

	public ConnectionBean() {
		super();
	}


	public static String domain = "225"; 

	public static String userid = "225";

	public static String red5 = "203.0.113.10";  

	public static String maxRes = "1080p";
	
}
