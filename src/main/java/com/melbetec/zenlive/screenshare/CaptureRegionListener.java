package com.melbetec.zenlive.screenshare;

/**
 * Capture region listener
 */
public interface CaptureRegionListener {
   /**
    * Called when capturing has started.
    */
   void onStartCapture( int x, int y, int width, int height );

   /**
    * Called when capturing has stopped.
    */
   void onStopCapture();

   /**
    * Called when capture region has moved.
    * 
    * @param x
    *           X coordinate of the destination point of the move
    * @param y
    *           Y coordinate of the destination point of the move
    */
   void onCaptureRegionMoved( int x, int y );
}
