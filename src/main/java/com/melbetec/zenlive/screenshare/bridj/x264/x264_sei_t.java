/*
 * Maps the SEI container as a count followed by an untyped pointer, so Java code must apply any
 * element type itself when reading through payloads.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class x264_sei_t extends StructObject {
    @Field(0)
    public int num_payloads;
    @Field(1)
    public Pointer<?> payloads;
    public x264_sei_t() {
        super();
    }
    public x264_sei_t(Pointer<? extends StructObject > pointer) {
        super(pointer);
    }
}
