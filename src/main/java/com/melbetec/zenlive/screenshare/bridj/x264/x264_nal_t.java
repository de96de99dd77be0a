package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

/**
 * One NAL unit from the encoder. With b_annexb 0, as createParam sets it, p_payload starts with a
 * 4-byte size instead of a start code, and getAvcConfiguration relies on that.
 */
public class x264_nal_t extends StructObject {

    @Field(0)
    public int i_ref_idc; /* nal_priority_e */
    
    @Field(1)
    public int i_type; /* nal_unit_type_e */
    
    @Field(2)
    public int b_long_startcode;
    
    @Field(3)
    public int i_first_mb; /* If this NAL is a slice, the index of the first MB in the slice. */
    
    @Field(4)
    public int i_last_mb; /* If this NAL is a slice, the index of the last MB in the slice. */

    /* Size of payload in bytes. */
    @Field(5)
    public int i_payload;

    /* If param->b_annexb is set, Annex-B bytestream with startcode.
     * Otherwise, startcode is replaced with a 4-byte size.
     * This size is the size used in mp4/similar muxing; it is sufficient
     * information to derive the startcode.
     *
     * This may contain more NAL units, since encoder must merge SEI units. */
    @Field(6)
    public Pointer<?> p_payload;
    
    public x264_nal_t() {
    }
    
    public x264_nal_t(Pointer<? extends StructObject> pointer) {
        super(pointer);
    }

}
