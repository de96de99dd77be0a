/*
 * Mirrors one x264 picture as a BridJ struct: frame type, quantizer, structure and keyframe flag
 * first, then the timestamps, then the image, properties, timing and SEI members.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class x264_picture_t extends StructObject {
    @Field(0)
    public int i_type;
    @Field(1)
    public int i_qpplus1;
    @Field(2)
    public int i_pic_struct;
    @Field(3)
    public int b_keyframe;
    /**
     * i_pts and i_dts are Java longs so that they map to 64-bit native fields; an int here would
     * shift every later offset.
     */
    @Field(4)
    public long i_pts;
    @Field(5)
    public long i_dts;
    @Field(6)
    public Pointer<x264_param_t> param;
    @Field(7)
    public x264_image_t img;
    @Field(8)
    public x264_image_properties_t prop;
    @Field(9)
    public x264_hrd_t hrd_timing;
    @Field(10)
    public x264_sei_t extra_sei;
    @Field(11)
    public Pointer<?> opaque;
    public x264_picture_t() {
        super();
    }
    public x264_picture_t(Pointer<? extends StructObject > pointer) {
        super(pointer);
    }
}
