package com.melbetec.zenlive.screenshare;

/**
 * Desktop client listener.
 */
public interface ClientListener {
   /**
    * Called when client stopped.
    */
   void onClientStop(ExitCode result);
}
