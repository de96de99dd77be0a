/*
 * BridJ callback type that receives an encoder handle and a NAL pointer.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Callback;
import org.bridj.Pointer;

public abstract class nalu_process extends Callback {

    public abstract void callback(Pointer<x264_t> encoder, Pointer<x264_nal_t> nal);
}
