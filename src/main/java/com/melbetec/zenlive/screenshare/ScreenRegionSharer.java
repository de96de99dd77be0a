/*
 * Draws a red frame of four borderless, always-on-top windows around the shared region and removes
 * it when sharing ends. start reads the region from VirtualScreenBean when it is called, so later
 * changes to the bean do not move a frame already on screen. The frame list is what ties start to
 * the stop paths: stop and disconnected both dispose every window in it, empty it, and then tell
 * each registered listener the matching ExitCode.
 */
package com.melbetec.zenlive.screenshare;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the presenter which region of the screen is shared: a 2-pixel frame just outside the
 * region VirtualScreenBean.X/Y/Width/Height, made of four undecorated, always-on-top windows.
 */
public class ScreenRegionSharer implements ScreenSharer {
   private static final int BORDER = 2;

   private final List<ClientListener> clientListeners = new ArrayList<ClientListener>();
   private final List<Window> frame = new ArrayList<Window>();

   public void start() {
      final int x = VirtualScreenBean.X, y = VirtualScreenBean.Y;
      final int width = VirtualScreenBean.Width, height = VirtualScreenBean.Height;
      // The top and bottom strips are 2 * BORDER wider than the region so they also cover the
      // corners. For example, X=40 and Width=200 give a strip from x=38 that is 204 wide, ending
      // at x=241.
      addBorder( x - BORDER, y - BORDER, width + 2 * BORDER, BORDER );
      addBorder( x - BORDER, y + height, width + 2 * BORDER, BORDER );
      addBorder( x - BORDER, y, BORDER, height );
      // The side strips span only the region's height. The right one starts at x + width, the
      // first column outside the region.
      addBorder( x + width, y, BORDER, height );
   }

   private void addBorder( final int x, final int y, final int width, final int height ) {
      // A Window with no owner has no title bar or border, so the red background fills its whole
      // bounds.
      final Window border = new Window( null );
      border.setBackground( Color.RED );
      border.setAlwaysOnTop( true );
      border.setBounds( x, y, width, height );
      border.setVisible( true );
      frame.add( border );
   }

   public void stop() {
      stop( ExitCode.STOPPED );
   }

   public void disconnected() {
      stop( ExitCode.DISCONNECTED );
   }

   private void stop( final ExitCode exitCode ) {
      for ( Window border : frame )
         border.dispose();
      // The list is emptied so that a later start builds a new frame. Listeners are still told on
      // every call, even when no frame is shown.
      frame.clear();
      for ( ClientListener listener : clientListeners )
         listener.onClientStop( exitCode );
   }

   public void addClientListener( final ClientListener clientListener ) {
      clientListeners.add( clientListener );
   }
}
