/*
 * Types an opaque native address as an encoder handle that carries no fields, only the address
 * given as a raw long peer or taken from another Pointer.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.TypedPointer;

public class x264_t extends TypedPointer {
    public x264_t(long peer) {
        super(peer);
    }
    public x264_t(Pointer<?> pointer) {
        super(pointer);
    }
}
