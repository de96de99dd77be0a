/*
 * Value object holding one chat line's text, style flags, color, sender and private receiver as
 * public fields.
 */
package com.melbetec.zenlive.red5.server.vos;

public class ChatLineVo {
    
	public String text;
	public String timestamp;
	public Boolean bold;
	public Boolean italic;
	public Boolean underlined;
	public int color;

	
	public String username;
	public String uid;
	public String privateReceiver;
	

	public ChatLineVo() {
	}


}
