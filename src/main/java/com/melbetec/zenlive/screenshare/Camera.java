/*
 * Turns captured RGB screen frames into H.264 video data for a publishing stream. onVideoFrame
 * runs only after start; it decides whether to force a key frame and hands the pixels to an
 * H264VideoEncoder. Encoded frames come back through the inner callback, which fires them as
 * timestamped video data and updates the shared average bandwidth figure. The key frame timer is
 * shared: the callback refreshes it on every key frame, and onVideoFrame reads it. stop ends
 * capture and releases the encoder.
 */
package com.melbetec.zenlive.screenshare;

import com.melbetec.zenlive.screenshare.bridj.x264.BridJH264_120;
import com.smaxe.io.ByteArray;
import com.smaxe.uv.client.camera.AbstractCamera;
import com.smaxe.uv.stream.support.MediaDataByteArray;

import java.util.ArrayList;

/**
 * H.264 video camera.
 */
public final class Camera extends AbstractCamera {
   /**
    * Video encoder callback.
    */
   private final class VideoEncoderCallback implements H264VideoEncoder.ICallback {

      private long firstFrameTimestamp = 0L;
      private long lastFrameTimestamp = 0L;
      private ArrayList<Integer> previousImagesSize = new ArrayList<Integer>();
      
      public VideoEncoderCallback() {
		
	}

      /**
       * Reset callback.
       */
      public void reset() {
         firstFrameTimestamp = 0L;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onException(final Exception e ) {
        
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onFrame( final boolean isKeyFrame, final int rtime, final ByteArray encoded ) {
    	 
    	  final long ctime = System.currentTimeMillis();
          // The first frame since creation or reset is stamped 0; later ones carry rtime, the
          // encoder's milliseconds since its previous frame.
          if ( firstFrameTimestamp == 0L ) {
             firstFrameTimestamp = ctime;
             fireOnVideoData( new MediaDataByteArray( 0, encoded ) );
          } else
             fireOnVideoData( new MediaDataByteArray( rtime, encoded ) );
          lastFrameTimestamp = ctime;
          // Any key frame from the encoder, forced or not, restarts the outer key frame timer.
          if ( isKeyFrame )
             lastKeyFrameTimestamp = ctime;
          
          // Frame size is truncated to whole KB, so a frame under 1024 bytes counts as 0.
          VirtualScreenBean.averageBandwidth = calculateAverageBandwidth(encoded.length / 1024);
      }
      
      /* Average frame size over the last 50 frames, scaled by the frame rate */
      private Integer calculateAverageBandwidth(Integer newValue) {
    	  
    	  int returnValue = 0;
    	  if(previousImagesSize.size() >= 50) {
    		  previousImagesSize.remove(0);
    	  }
    	  
    	  previousImagesSize.add(newValue);
    	  
    	  for (int i=0; i< previousImagesSize.size(); i++) {
    		  returnValue +=  previousImagesSize.get(i);
    	  }
    	  
    	  // Integer arithmetic: sizes of 10 and 15 KB average to 12, and at 5 FPS give 12 * 5 + 1
    	  // = 61.
    	  return returnValue / previousImagesSize.size() * VirtualScreenBean.FPS + 1;
      }
   }

   private volatile float frameRate = 5f;
   private volatile int keyFrameInterval = 15000;
   private volatile boolean active = false;
   private final VideoEncoderCallback callback;
   private H264VideoEncoder encoder;
   /**
    * Holds the time of the last key frame or of the last forced-key-frame request; start sets it
    * to 0, so the first frame is always forced to be a key frame.
    */
   private volatile long lastKeyFrameTimestamp = 0L;

   public Camera(int frameRate, int bitRate, int keyFrameInterval) {
      super();
      
      callback = new VideoEncoderCallback();
      setVideoKeyFrameInterval(keyFrameInterval);
      
      // The encoder receives the raw keyFrameInterval argument, while this class's own timer
      // treats it as seconds.
      encoder = new H264VideoEncoder( new BridJH264_120( "x264" ), frameRate, bitRate, keyFrameInterval);
      
   }

   public float getVideoFrameRate() {
      return frameRate;
   }

   public void setVideoFrameRate( final float frameRate ) {
      this.frameRate = frameRate;
   }

   /**
    * Sets the key frame interval, given in seconds.
    */
   public void setVideoKeyFrameInterval( final int keyFrameInterval ) {
      this.keyFrameInterval = keyFrameInterval*1000;
   }

   private boolean keyFrameForcedForNewClient = false;
   
   public void forceKeyFrameIn4seconds() {
  	   this.keyFrameForcedForNewClient = true;
  	 // Restarting the timer delays the forced key frame to 4 seconds after the request. It also
  	 // pushes back the regular interval.
  	 lastKeyFrameTimestamp = System.currentTimeMillis();
   }

   public boolean isStarted() {
      return active;
   }

   public void start() {
      active = true;
      lastKeyFrameTimestamp = 0L;
   }

   public synchronized void onVideoFrame( final int width, final int height, final int[] rgb ) {
		
 	 if (!active)
 		 return;

      boolean forcekeyframe = false;
      
      
      // While the 4-second delay is pending, the regular interval check still applies, measured
      // from the request time.
      if ( this.keyFrameForcedForNewClient  && ((System.currentTimeMillis() - lastKeyFrameTimestamp) >= 4000L)) {
  		 forcekeyframe = true;
  		 this.keyFrameForcedForNewClient = false;
  	 } else if ((System.currentTimeMillis() - lastKeyFrameTimestamp) >= keyFrameInterval)
  		 forcekeyframe = true;
         
         
      // Synchronized with stop, so the encoder is never released in the middle of an encode.
      encoder.encode( width, height, rgb, forcekeyframe, callback );
   }

   public synchronized void stop() {
      active = false;
      encoder.release();
   }
}
