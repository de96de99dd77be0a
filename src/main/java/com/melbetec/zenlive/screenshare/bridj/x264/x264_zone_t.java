/*
 * Maps one rate-control zone into native memory: two ints bounding the zone, a force flag with its
 * quantizer, a float factor, and a typed pointer to a parameter struct. The field order and types
 * fix the native offsets.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class x264_zone_t extends StructObject {
    @Field(0)
    public int i_start;
    @Field(1)
    public int i_end;
    @Field(2)
    public int b_force_qp;
    @Field(3)
    public int i_qp;
    @Field(4)
    public float f_bitrate_factor;
    @Field(5)
    public Pointer<x264_param_t> param;
    public x264_zone_t() {
        super();
    }
    public x264_zone_t(Pointer<? extends StructObject > pointer) {
        super(pointer);
    }
}
