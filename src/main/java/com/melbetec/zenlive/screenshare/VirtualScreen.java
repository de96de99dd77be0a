/*
 * A region sharer whose size is copied from VirtualScreenBean when it is built and whose spin and
 * bounds hooks do nothing. The static instance field holds the last one created.
 */
package com.melbetec.zenlive.screenshare;

public class VirtualScreen extends ScreenRegionSharer{

	public static VirtualScreen instance = null;
	public boolean showWarning = true;
	public boolean doUpdateBounds = true;
	
	public VirtualScreen(){
		instance = this;
		width = VirtualScreenBean.Width;
		height = VirtualScreenBean.Height;
	}
	
	private int width;
	private int height;


	protected void calcNewValueXSpin() {
		
	}
	protected void calcNewValueYSpin() {
		
	}
	protected void calcNewValueWidthSpin() {
		
	}
	protected void calcNewValueHeightSpin() {
		
	}
	protected void updateVScreenBounds() {
		
	}

	public void UpdateImages(){
		
	}
	/**
	 * Only calls the inherited stop.
	 */
	public void destroy(){
		stop();
	}
}
