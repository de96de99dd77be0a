package com.melbetec.zenlive.screenshare;

import com.melbetec.zenlive.screenshare.bridj.x264.BridJH264_120;
import com.smaxe.io.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * H.264 video encoder.
 */
public final class H264VideoEncoder {
   /**
    * Encoder callback.
    */
   private final class H264EncoderCallback implements BridJH264_120.IEncoderCallback {
      private final ICallback callback;

      /**
       * Callback.
       * 
       * @param callback
       *           Callback
       */
      public H264EncoderCallback( final ICallback callback ) {
         super();
         this.callback = callback;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onDelayedFrame( final int frameNumber ) {
         // do nothing
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void onEncodedFrame( final Object tag, final int type, final ByteArray data ) {
    	  
         final long ctime = System.currentTimeMillis();
         
         // first frame of a new encoder: send the AVC configuration first
         if ( lastFrameTime == 0L ) {
             final byte[] avc = encoder.getAvcConfiguration();
             final byte[] content = new byte[ 5 + avc.length ];
             content[ 0 ] = ( byte )0x17;
             content[ 1 ] = ( byte )0x00;
             content[ 2 ] = ( byte )0x00;
             content[ 3 ] = ( byte )0x00;
             content[ 4 ] = ( byte )0x00;
             System.arraycopy( avc, 0, content, 5, avc.length );
             callback.onFrame( true, 0, new ByteArray( content ) );
             lastFrameTime = ctime;
         }

         data.array[ data.offset + 0 ] = ( byte )( type == BridJH264_120.X264_TYPE_P ? 0x27 : 0x17 );
         data.array[ data.offset + 1 ] = ( byte )0x01;
         data.array[ data.offset + 2 ] = ( byte )0x00;
         data.array[ data.offset + 3 ] = ( byte )0x00;
         data.array[ data.offset + 4 ] = ( byte )0x00;

         callback.onFrame( type == BridJH264_120.X264_TYPE_I, ( int )( ctime - lastFrameTime ), data );
         lastFrameTime = ctime;
      }
   }

   /**
    * Video encoder callback.
    */
   public interface ICallback {
      /**
       * @param e
       *           Called when exception is thrown
       */
      void onException( Exception e );

      /**
       * @param isKeyFrame
       *           Is key frame
       * @param rtime
       *           Real time since previous frame
       * @param encoded
       *           Encoded frame
       */
      void onFrame( boolean isKeyFrame, int rtime, ByteArray encoded );
   }

   private final BridJH264_120 h264;
   private int width = 0;
   private int height = 0;
   private int maxFrameRate;
   private int maxBitRate;
   private int keyFrameInterval;
   private BridJH264_120.Encoder encoder = null;
   private long lastFrameTime = 0L;

   /**
    * Instantiates video encoder from {@link BridJH264_120 H.264}.
    * 
    * @param h264
    *           H.264 library
    * @param maxFrameRate
    *           Maximum allowed frame rate
    * @param maxBitRate
    *           Maximum allowed bit rate
    * @param keyFrameInterval
    *           Key frame interval
    */
   public H264VideoEncoder( final BridJH264_120 h264, final int maxFrameRate, final int maxBitRate,
      final int keyFrameInterval ) {
      super();
      this.h264 = h264;
      this.maxFrameRate = maxFrameRate;
      this.maxBitRate = maxBitRate;
      this.keyFrameInterval = keyFrameInterval;
   }

   /**
    * Sets maximum allowed bit rate.
    * 
    * @param bitrate
    *           Maximum allowed bit rate
    */
   public void setMaxBitRate( final int bitrate ) {
      maxBitRate = bitrate;
   }

   /**
    * Sets maximum allowed frame rate.
    * 
    * @param frameRate
    *           Maximum allowed frame rate
    */
   public void setMaxFrameRate( final int frameRate ) {
      this.maxFrameRate = frameRate;
   }

   /**
    * Encodes video frame.
    * 
    * @param width
    *           Width
    * @param height
    *           Height
    * @param rgb
    *           Pixels
    * @param callback
    *           Callback
    */
   public void encode( final int width, final int height, final int[] rgb, final boolean forceKeyFrame,
      final ICallback callback ) {
      if ( forceKeyFrame )
         System.out.println( "forceKeyFrame " );

      if ( this.width != width || this.height != height ) {
         this.width = width;
         this.height = height;
         if ( encoder != null )
            encoder.close();

         final Map< String, Object > properties = new HashMap< String, Object >();
         properties.put( "i_keyint", keyFrameInterval );
         properties.put( "rc.i_bitrate", maxBitRate );
         properties.put( "rc.i_vbv_max_bitrate", maxBitRate );
         properties.put( "rc.i_vbv_buffer_size", maxBitRate );
         encoder = h264.createEncoder( BridJH264_120.Profile.BASELINE, width, height, maxFrameRate, properties);
         encoder.setPrefixLength( 5 );
         lastFrameTime = 0L;
      }
      
      encoder.encodeFrame( width, height, rgb, forceKeyFrame, new H264EncoderCallback( callback ) );
   }

   /**
    * Resets encoder.
    */
   public void reset() {
      width = -1;
      height = -1;
   }

   /**
    * Releases encoder.
    */
   public void release() {
      if ( encoder == null )
         return;
      reset();
      encoder.close();
      encoder = null;
   }
}
