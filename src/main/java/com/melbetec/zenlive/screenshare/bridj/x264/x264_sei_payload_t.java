/*
 * Maps one SEI payload record to native memory in the order size, type, then data pointer, and the
 * data field holds only an address.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class x264_sei_payload_t extends StructObject {
    @Field(0)
    public int payload_size;
    @Field(1)
    public int payload_type;
    @Field(2)
    public Pointer<?> payload;
    public x264_sei_payload_t() {
        super();
    }
    public x264_sei_payload_t(Pointer<? extends StructObject > pointer) {
        super(pointer);
    }
}
