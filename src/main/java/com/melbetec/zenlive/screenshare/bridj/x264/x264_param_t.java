/*
 * Mirrors the x264 encoder's parameter struct as a BridJ StructObject, so Java code can read and
 * write encoder settings held in native memory. BridJ computes each member's offset from its
 * @Field index and Java type, so the order and types must match the native declaration exactly.
 * Groups of settings sit in four nested structs that are embedded by value rather than pointed to.
 * The no-argument constructors allocate fresh native memory, while the Pointer constructors view
 * memory that already exists.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.Pointer;
import org.bridj.StructObject;
import org.bridj.ann.Field;

/**
 * Field indexes run from 0 to 68 with no gaps. Inserting a member means renumbering every later
 * index, or each later field would read the wrong bytes.
 */
public class x264_param_t extends StructObject {
    /*
    < encoder CPU flags */
    @Field(0)
    public int cpu;
    /*
    < encode multiple frames in parallel */
    @Field(1)
    public int i_threads;
    /*
    < Whether to use slice-based threading. */
    @Field(2)
    public int b_sliced_threads;
    /*
    < whether to allow non-deterministic optimizations when threaded */
    @Field(3)
    public int b_deterministic;
    @Field(4)
    public int b_cpu_independent;
    /*
    < how many buffers to allocate for multi-thread lookahead */
    @Field(5)
    public int i_sync_lookahead;
    /**
     * Plain Java ints map one to one onto native 32-bit ints, so these stream settings are written
     * straight into the struct's memory.
     */
    @Field(6)
    public int i_width;
    @Field(7)
    public int i_height;
    @Field(8)
    public int i_csp;
    @Field(9)
    public int i_level_idc;
    @Field(10)
    public int i_frame_total;
    @Field(11)
    public int i_nal_hrd;
    /**
     * vui is embedded by value, so writes to its fields land inside this struct's own memory
     * rather than in a separate allocation.
     */
    @Field(12)
    public vui vui;
    @Field(13)
    public int i_frame_reference;
    @Field(14)
    public int i_dpb_size;
    @Field(15)
    public int i_keyint_max;
    @Field(16)
    public int i_keyint_min;
    @Field(17)
    public int i_scenecut_threshold;
    @Field(18)
    public int b_intra_refresh;
    @Field(19)
    public int i_bframe;
    @Field(20)
    public int i_bframe_adaptive;
    @Field(21)
    public int i_bframe_bias;
    @Field(22)
    public int i_bframe_pyramid;
    @Field(23)
    public int b_open_gop;
    @Field(24)
    public int b_bluray_compat;
    @Field(25)
    public int b_deblocking_filter;
    @Field(26)
    public int i_deblocking_filter_alphac0;
    @Field(27)
    public int i_deblocking_filter_beta;
    @Field(28)
    public int b_cabac;
    @Field(29)
    public int i_cabac_init_idc;
    @Field(30)
    public int b_interlaced;
    @Field(31)
    public int b_constrained_intra;
    @Field(32)
    public int i_cqm_preset;
    /**
     * Only an address is stored here, and whatever it points to has to stay allocated while native
     * code may read it.
     */
    @Field(33)
    public Pointer<?> psz_cqm_file;
    @Field(34)
    @org.bridj.ann.Array({16L})
    public Pointer<Byte> cqm_4iy;
    @Field(35)
    @org.bridj.ann.Array({16L})
    public Pointer<Byte> cqm_4py;
    @Field(36)
    @org.bridj.ann.Array({16L})
    public Pointer<Byte> cqm_4ic;
    @Field(37)
    @org.bridj.ann.Array({16L})
    public Pointer<Byte> cqm_4pc;
    /**
     * The change from 16 to 64 entries here is part of the layout; changing any array size shifts
     * the offset of every later field.
     */
    @Field(38)
    @org.bridj.ann.Array({64L})
    public Pointer<Byte> cqm_8iy;
    @Field(39)
    @org.bridj.ann.Array({64L})
    public Pointer<Byte> cqm_8py;
    @Field(40)
    @org.bridj.ann.Array({64L})
    public Pointer<Byte> cqm_8ic;
    @Field(41)
    @org.bridj.ann.Array({64L})
    public Pointer<Byte> cqm_8pc;
    /**
     * Untyped Pointer fields such as this one expose only an address to Java.
     */
    @Field(42)
    public Pointer pf_log;
    @Field(43)
    public Pointer p_log_private;
    @Field(44)
    public int i_log_level;
    @Field(45)
    public int b_visualize;
    @Field(46)
    public Pointer psz_dump_yuv;
    /**
     * analyse, rc and crop_rect are embedded like vui, so their sizes count toward the offsets of
     * every field after them.
     */
    @Field(47)
    public analyse analyse;
    @Field(48)
    public rc rc;
    @Field(49)
    public crop_rect crop_rect;
    @Field(50)
    public int i_frame_packing;
    @Field(51)
    public int b_aud;
    @Field(52)
    public int b_repeat_headers;
    @Field(53)
    public int b_annexb;
    @Field(54)
    public int i_sps_id;
    @Field(55)
    public int b_vfr_input;
    @Field(56)
    public int b_pulldown;
    /**
     * Rates are stored as integer pairs; for example, 30000 over 1001 gives about 29.97.
     */
    @Field(57)
    public int i_fps_num;
    @Field(58)
    public int i_fps_den;
    @Field(59)
    public int i_timebase_num;
    @Field(60)
    public int i_timebase_den;
    @Field(61)
    public int b_tff;
    @Field(62)
    public int b_pic_struct;
    @Field(63)
    public int b_fake_interlaced;
    @Field(64)
    public int i_slice_max_size;
    @Field(65)
    public int i_slice_max_mbs;
    @Field(66)
    public int i_slice_count;
    @Field(67)
    public Pointer param_free;
    @Field(68)
    public Pointer nalu_process;
    /**
     * Allocates new native memory sized for the whole layout, including the nested structs and
     * inline arrays.
     */
    public x264_param_t() {
        super();
    }
    /**
     * Views existing native memory without allocating, so field reads and writes go to that
     * memory, such as a struct filled in by a native call.
     */
    public x264_param_t(Pointer<? extends StructObject > pointer) {
        super(pointer);
    }
    /**
     * Nested struct of nine ints placed at index 12 of the outer struct; its indexes must also
     * follow the native declaration order.
     */
    public static class vui extends StructObject {
        /*
        < sample aspect ratio height */
        @Field(0)
        public int i_sar_height;
        /*
        < sample aspect ratio width */
        @Field(1)
        public int i_sar_width;
        /*
        0=undef, 1=no overscan, 2=overscan */
        @Field(2)
        public int i_overscan;
        /*
        < see h264 annex E */
        @Field(3)
        public int i_vidformat;
        @Field(4)
        public int b_fullrange;
        /*
        < see h264 annex E */
        @Field(5)
        public int i_colorprim;
        @Field(6)
        public int i_transfer;
        @Field(7)
        public int i_colmatrix;
        @Field(8)
        public int i_chroma_loc;
        public vui() {
            super();
        }
        public vui(Pointer<? extends StructObject > pointer) {
            super(pointer);
        }
    }
    /**
     * Nested struct of 24 members mixing int and float. Both types take 4 bytes, so a wrong type
     * keeps the offsets but reinterprets the bits.
     */
    public static class analyse extends StructObject {
        @Field(0)
        public int intra;
        @Field(1)
        public int inter;
        @Field(2)
        public int b_transform_8x8;
        /*
        < weighting for P-frames */
        @Field(3)
        public int i_weighted_pred;
        /*
        < implicit weighting for B-frames */
        @Field(4)
        public int b_weighted_bipred;
        /*
        < spatial vs temporal mv prediction */
        @Field(5)
        public int i_direct_mv_pred;
        @Field(6)
        public int i_chroma_qp_offset;
        @Field(7)
        public int i_me_method;
        @Field(8)
        public int i_me_range;
        @Field(9)
        public int i_mv_range;
        @Field(10)
        public int i_mv_range_thread;
        @Field(11)
        public int i_subpel_refine;
        @Field(12)
        public int b_chroma_me;
        @Field(13)
        public int b_mixed_references;
        @Field(14)
        public int i_trellis;
        @Field(15)
        public int b_fast_pskip;
        @Field(16)
        public int b_dct_decimate;
        @Field(17)
        public int i_noise_reduction;
        @Field(18)
        public float f_psy_rd;
        @Field(19)
        public float f_psy_trellis;
        @Field(20)
        public int b_psy;
        /**
         * Inline array of two ints, 8 bytes stored inside this nested struct rather than behind a
         * pointer.
         */
        @Field(21)
        @org.bridj.ann.Array({2L})
        public Pointer<Integer> i_luma_deadzone;
        @Field(22)
        public int b_psnr;
        @Field(23)
        public int b_ssim;
        public analyse() {
            super();
        }
        public analyse(Pointer<? extends StructObject > pointer) {
            super(pointer);
        }
    }
    /**
     * Nested struct of 28 rate-control members. Its psz_ and zones members hold only addresses, so
     * the data they point to lies outside this struct.
     */
    public static class rc extends StructObject {
        @Field(0)
        public int i_rc_method;
        /*
        < quantizer */
        @Field(1)
        public int i_qp_constant;
        @Field(2)
        public int i_qp_min;
        @Field(3)
        public int i_qp_max;
        @Field(4)
        public int i_qp_step;
        @Field(5)
        public int i_bitrate;
        @Field(6)
        public float f_rf_constant;
        @Field(7)
        public float f_rf_constant_max;
        @Field(8)
        public float f_rate_tolerance;
        @Field(9)
        public int i_vbv_max_bitrate;
        @Field(10)
        public int i_vbv_buffer_size;
        @Field(11)
        public float f_vbv_buffer_init;
        @Field(12)
        public float f_ip_factor;
        @Field(13)
        public float f_pb_factor;
        @Field(14)
        public int i_aq_mode;
        @Field(15)
        public float f_aq_strength;
        @Field(16)
        public int b_mb_tree;
        @Field(17)
        public int i_lookahead;
        @Field(18)
        public int b_stat_write;
        @Field(19)
        public Pointer<?> psz_stat_out;
        @Field(20)
        public int b_stat_read;
        @Field(21)
        public Pointer<?> psz_stat_in;
        @Field(22)
        public float f_qcompress;
        @Field(23)
        public float f_qblur;
        @Field(24)
        public float f_complexity_blur;
        @Field(25)
        public Pointer zones;
        @Field(26)
        public int i_zones;
        @Field(27)
        public Pointer psz_zones;
        public rc() {
            super();
        }
        public rc(Pointer<? extends StructObject > pointer) {
            super(pointer);
        }
    }
    /**
     * Four ints in left, top, right, bottom order, embedded at index 49 of the outer struct.
     */
    public static class crop_rect extends StructObject {
        @Field(0)
        public int i_left;
        @Field(1)
        public int i_top;
        @Field(2)
        public int i_right;
        @Field(3)
        public int i_bottom;
        public crop_rect() {
            super();
        }
        public crop_rect(Pointer<? extends StructObject > pointer) {
            super(pointer);
        }
    }
}
