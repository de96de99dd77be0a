package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Array;
import org.bridj.ann.Field;

/**
 * i_stride and plane are embedded four-slot arrays. I420 fills three of them, and Encoder.encode
 * writes planes 0 to 2.
 */
public class x264_image_t extends StructObject {

    /* Colorspace following fourcc naming, use X264_CSP_* constants */
    @Field(0)
    public int i_csp;

    /* Number of picture planes */
    @Field(1)
    public int i_plane;

    /* Strides for each minimum addressable unit */
    @Field(2)
    @Array({4})
    public Pointer<Integer> i_stride;

    /* Pointers to each plane */
    @Field(3)
    @Array({4})
    public Pointer<Pointer<?>> plane;

    public x264_image_t() {}

    public x264_image_t(Pointer<? extends StructObject> pointer) {
        super(pointer);
    }
}
