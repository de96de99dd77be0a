/*
 * BridJ mapping of a native struct of four doubles, laid out in field order, giving buffer
 * arrival, removal and output times; the second constructor wraps an existing native struct.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

public class x264_hrd_t extends StructObject {
    @Field(0)
    public double cpb_initial_arrival_time;
    
    @Field(1)
    public double cpb_final_arrival_time;
    
    @Field(2)
    public double cpb_removal_time;
    
    @Field(3)
    public double dpb_output_time;
    
    public x264_hrd_t() {
    }
    
    public x264_hrd_t(Pointer<? extends StructObject> pointer) {
        super(pointer);
    }
}
