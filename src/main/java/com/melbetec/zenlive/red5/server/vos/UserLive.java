/*
 * Value object describing one live user through public fields: identity and display name, role,
 * status, place, screen size, stream name, and camera, microphone and presenter flags.
 */
package com.melbetec.zenlive.red5.server.vos;

public class UserLive {

	public int screenWidth;
	public int screenHeight;
	public String streamName;
	public String uid;
	public String username;
	public String avatar;
	public int place;
	public int role;
	public int status;
	public String displayName;
	public String privateRoomName;
	public int userOs;
	public int color;
	public Boolean cameraIsOn;
	public Boolean isPresenter;
	public Boolean microphoneIsOn;
	public Boolean haveNoCamera;
	
	public UserLive() {
	}

}
