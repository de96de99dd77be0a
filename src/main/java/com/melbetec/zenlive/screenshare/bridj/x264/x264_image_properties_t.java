/*
 * BridJ mapping of a native struct with two untyped pointer fields in declared order; the second
 * constructor wraps an existing native struct.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class x264_image_properties_t extends StructObject {

    @Field(0)
    public Pointer<?> quant_offsets;

    @Field(1)
    public Pointer<?> quant_offsets_free;

    public x264_image_properties_t() {
    }

    public x264_image_properties_t(Pointer<? extends StructObject> pointer) {
        super(pointer);
    }
}
