package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

/**
 * Level limits as the native library defines them. The field numbers fix the member order and must
 * match the C struct, or every later member is read from the wrong offset.
 */
public class x264_level_t extends StructObject {

    @Field(0)
    public int level_idc;
    
    @Field(1)
    public int mbps; /* max macroblock processing rate (macroblocks/sec) */
    
    @Field(2)
    public int frame_size; /* max frame size (macroblocks) */
    
    @Field(3)
    public int dpb; /* max decoded picture buffer (bytes) */
    
    @Field(4)
    public int bitrate; /* max bitrate (kbit/sec) */
    
    @Field(5)
    public int cpb; /* max vbv buffer (kbit) */
    
    @Field(6)
    public int mv_range; /* max vertical mv component range (pixels) */
    
    @Field(7)
    public int mvs_per_2mb; /* max mvs per 2 consecutive mbs. */
    
    @Field(8)
    public int slice_rate;
    
    @Field(9)
    public int mincr; /* min compression ratio */
    
    @Field(10)
    public int bipred8x8; /* limit bipred to >=8x8 */
    
    @Field(11)
    public int direct8x8; /* limit b_direct to >=8x8 */
    
    @Field(12)
    public int frame_only; /* forbid interlacing */
    
    public x264_level_t() {
    }
    
    public x264_level_t(Pointer<? extends StructObject> pointer) {
        super(pointer);
    }


}
