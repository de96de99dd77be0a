/*
 * Wraps the native x264 encoder through BridJ, turning packed RGB frames into H.264 NAL data with
 * 4-byte length prefixes and an AVC decoder configuration record built from the SPS and PPS. The
 * constructor points the "x264" library name at the given library. createEncoder then builds a
 * low-latency parameter block, and the inner Encoder opens the native encoder, takes the
 * configuration once and allocates reusable YUV 4:2:0 planes. Each encodeFrame converts RGB into
 * those planes, then encode copies them into a freshly allocated native picture, encodes it and
 * reports either the output bytes or the delayed-frame count to the callback. close must be called
 * to release the native handle.
 */
package com.melbetec.zenlive.screenshare.bridj.x264;

import com.smaxe.io.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bridj.BridJ;
import org.bridj.Pointer;

public final class BridJH264_120 {

    /***************************************************************************
     * @ingroup cli
     * CPU flags
     ***************************************************************************/

    public static final int X264_CPU_CACHELINE_32 = 0x000001;    /* avoid memory loads that span the border between two cachelines */
    public static final int X264_CPU_CACHELINE_64 = 0x000002;    /* 32/64 is the size of a cacheline in bytes */
    public static final int X264_CPU_ALTIVEC = 0x000004; 
    public static final int X264_CPU_MMX = 0x000008;
    public static final int X264_CPU_MMXEXT = 0x000010; /* MMX2 aka MMXEXT aka ISSE */
    public static final int X264_CPU_SSE = 0x000020;
    public static final int X264_CPU_SSE2 = 0x000040;
    public static final int X264_CPU_SSE2_IS_SLOW = 0x000080; /* avoid most SSE2 functions on Athlon64 */
    public static final int X264_CPU_SSE2_IS_FAST = 0x000100; /* a few functions are only faster on Core2 and Phenom */
    public static final int X264_CPU_SSE3 = 0x000200;
    public static final int X264_CPU_SSSE3 = 0x000400;
    public static final int X264_CPU_SHUFFLE_IS_FAST = 0x000800; /* Penryn, Nehalem, and Phenom have fast shuffle units */
    public static final int X264_CPU_STACK_MOD4 = 0x001000; /* if stack is only mod4 and not mod16 */
    public static final int X264_CPU_SSE4 = 0x002000; /* SSE4.1 */
    public static final int X264_CPU_SSE42 = 0x004000; /* SSE4.2 */
    public static final int X264_CPU_SSE_MISALIGN = 0x008000; /* Phenom support for misaligned SSE instruction arguments */
    public static final int X264_CPU_LZCNT = 0x010000; /* Phenom support for "leading zero count" instruction. */
    public static final int X264_CPU_ARMV6 = 0x020000;
    public static final int X264_CPU_NEON = 0x040000; /* ARM NEON */
    public static final int X264_CPU_FAST_NEON_MRC = 0x080000; /* Transfer from NEON to ARM register is fast (Cortex-A9) */

    /***************************************************************************
     * @ingroup cli
     * Analyse flags
     ***************************************************************************/
    public static final int X264_ANALYSE_I4x4 = 0x001;  /* Analyse i4x4 */
    public static final int X264_ANALYSE_I8x8 = 0x002;  /* Analyse i8x8 (requires 8x8 transform) */
    public static final int X264_ANALYSE_PSUB16x16 = 0x010;  /* Analyse p16x8, p8x16 and p8x8 */
    public static final int X264_ANALYSE_PSUB8x8 = 0x020;  /* Analyse p8x4, p4x8, p4x4 */
    public static final int X264_ANALYSE_BSUB16x16 = 0x100;  /* Analyse b16x8, b8x16 and b8x8 */

    /***************************************************************************
     * Direct MV prediction modes
     ***************************************************************************/
    public static final int X264_DIRECT_PRED_NONE = 0;
    public static final int X264_DIRECT_PRED_SPATIAL = 1;
    public static final int X264_DIRECT_PRED_TEMPORAL = 2;
    public static final int X264_DIRECT_PRED_AUTO = 3;

    /***************************************************************************
     * Motion estimation methods
     ***************************************************************************/
    public static final int X264_ME_DIA = 0;
    public static final int X264_ME_HEX = 1;
    public static final int X264_ME_UMH = 2;
    public static final int X264_ME_ESA = 3;
    public static final int X264_ME_TESA = 4;

    /***************************************************************************
     * Cqm presets
     ***************************************************************************/
    public static final int X264_CQM_FLAT = 0;
    public static final int X264_CQM_JVT = 1;
    public static final int X264_CQM_CUSTOM = 2;

    /***************************************************************************
     * Rate control methods
     ***************************************************************************/
    public static final int X264_RC_CQP = 0;
    public static final int X264_RC_CRF = 1;
    public static final int X264_RC_ABR = 2;

    /***************************************************************************
     * AQ method
     ***************************************************************************/
    public static final int X264_AQ_NONE = 0;
    public static final int X264_AQ_VARIANCE = 1;
    public static final int X264_AQ_AUTOVARIANCE = 2;

    /***************************************************************************
     * Adaptive B-frame placement decision algorithms
     ***************************************************************************/
    public static final int X264_B_ADAPT_NONE = 0;
    public static final int X264_B_ADAPT_FAST = 1;
    public static final int X264_B_ADAPT_TRELLIS = 2;

    /***************************************************************************
     * Weighted Prediction modes
     ***************************************************************************/
    public static final int X264_WEIGHTP_NONE = 0;
    public static final int X264_WEIGHTP_BLIND = 1;
    public static final int X264_WEIGHTP_SMART = 2;

    /***************************************************************************
     * B-pyramid modes
     ***************************************************************************/
    public static final int X264_B_PYRAMID_NONE = 0;
    public static final int X264_B_PYRAMID_STRICT = 1;
    public static final int X264_B_PYRAMID_NORMAL = 2;

    /**
     * Selects the low 8 bits of a colorspace value, where the X264_CSP_* format ids live.
     */
    public static final int X264_CSP_MASK = 0x000000ff;
    public static final int X264_CSP_NONE = 0x0000; /* Invalid mode     */
    /**
     * The only colorspace this class produces; both the parameter block and each native picture
     * use it.
     */
    public static final int X264_CSP_I420 = 0x0001; /* yuv 4:2:0 planar */

    /***************************************************************************
     * @ingroup lib
     * Frame type:
     ***************************************************************************/
    public static final int X264_TYPE_AUTO = 0x0000;  /* Let x264 choose the right frame type */
    public static final int X264_TYPE_IDR = 0x0001;
    /**
     * encode marks forced and first frames with this type rather than X264_TYPE_IDR.
     */
    public static final int X264_TYPE_I = 0x0002;
    /**
     * Used for every frame that is not forced; the parameters disable B-frames, so no B types are
     * requested.
     */
    public static final int X264_TYPE_P = 0x0003;
    public static final int X264_TYPE_BREF = 0x0004;  /* Non-disposable B-frame */
    public static final int X264_TYPE_B = 0x0005;
    
    
    
    /**
     * createEncoder substitutes BASELINE for null; HIGH leaves the preset's tools untouched.
     */
    public enum Profile {

        BASELINE, MAIN, HIGH

    }

    public BridJH264_120(String library) {
        BridJ.addNativeLibraryAlias("x264", library);
        BridJ.register(X264Library.class);
    }

    /**
     * A null parameter map becomes an empty one, so every getPropertyValue lookup falls back to
     * its default.
     */
    public Encoder createEncoder(Profile profile, int width, int height, int fps, Map<String, Object> parameters) {
        return new Encoder(createParam(profile == null ? Profile.BASELINE : profile, width, height, fps, parameters == null ? new HashMap<String, Object>() : parameters));
    }

    /**
     * Holds one native encoder handle plus native structs and Java planes that are reused on every
     * encodeFrame call.
     */
    public final class Encoder {

        private final Pointer<x264_param_t> param;
        private x264_t encoder = null;
        /**
         * Computed once in the constructor from x264_encoder_headers; later calls return the same
         * array.
         */
        private byte[] avcConfiguration = null;
        /**
         * Zero means no frame encoded yet; the first encode sets it and forces a key frame.
         */
        private long firstFrameTimestamp = 0;
        /**
         * Number of empty bytes reserved before the payload in each output array, default 5, so
         * callers can fill in their own header.
         */
        private int prefixLength = 5;
        private final int width;
        private final int height;
        /**
         * Y plane of width*height bytes, then Cb and Cr planes of a quarter of that each.
         */
        private final byte[][] ycbcr;

        private final Pointer<x264_picture_t> picPtr = Pointer.allocate(x264_picture_t.class);
        private final Pointer<x264_picture_t> outPtr = Pointer.allocate(x264_picture_t.class);
        private final Pointer<Integer> nalCount = Pointer.pointerToInt(0);
        private final Pointer<Pointer<x264_nal_t>> nalsPtr = Pointer.allocatePointer(x264_nal_t.class);

        /**
         * The encoder must be open before the headers can be read. The dimensions come from the
         * Java copy of the param struct, which createParam has already filled.
         */
        private Encoder(Pointer<x264_param_t> param) {
            this.param = param;
            this.encoder = X264Library.x264_encoder_open_120(param);
            this.avcConfiguration = BridJH264_120.this.getAvcConfiguration(this.encoder);
            this.width = param.get().i_width;
            this.height = param.get().i_height;
            this.ycbcr = allocate420(this.width, this.height);
        }

        public void setPrefixLength(int prefixLength) {
            this.prefixLength = prefixLength;
        }

        public byte[] getAvcConfiguration() {
            return this.avcConfiguration;
        }

        /**
         * rgb must hold at least this encoder's width*height pixels, row-major as 0xRRGGBB,
         * because the luma loop runs over the whole Y plane while the chroma loop uses the width
         * and height given here.
         */
        public void encodeFrame(final int width, final int height, final int[] rgb, boolean forceKeyFrame, IEncoderCallback callback) {
            encode(new Runnable() {

                @Override
                public void run() {
                    convertTo420(ycbcr, width, height, rgb);
                }

            }, forceKeyFrame, callback);
        }

        /**
         * Releases the native encoder; the Encoder must not be used afterwards.
         */
        public void close() {
            X264Library.x264_encoder_close(encoder);
        }

        /**
         * For 640x480: Y gets 307200 bytes and Cb and Cr get 76800 each. Odd sizes are rounded
         * down by the integer division.
         */
        private byte[][] allocate420(int width, int height) {
            final byte[][] ycbcr = new byte[3][];
            final int size = width * height;
            final int divisions = 4;
            ycbcr[0] = new byte[size];
            ycbcr[1] = new byte[size / divisions];
            ycbcr[2] = new byte[size / divisions];
            return ycbcr;
        }

        /**
         * Luma is computed for every pixel. Chroma takes only the top-left pixel of each 2x2
         * block, with no averaging.
         */
        private void convertTo420(byte[][] ycbcr, int width, int height, int[] rgb) {
            final byte[] y = ycbcr[0];
            final byte[] cb = ycbcr[1];
            final byte[] cr = ycbcr[2];

            // Bits 16-23 are red, 8-15 green and 0-7 blue; the top byte is ignored.
            for (int i = 0, n = y.length; i < n; i++) {
                // BT.601 luma weights scaled to the studio range plus an offset of 16, the range the
                // stream declares: black gives 16 and pure white 235.
                int tmp = (int) (0.257 * ((rgb[i] >> 16) & 0xff) + 0.504 * ((rgb[i] >> 8) & 0xff) + 0.098 * ((rgb[i] >> 0) & 0xff)) + 16;
                y[i] = (byte) (tmp < 0 ? 0 : tmp > 255 ? 255 : tmp);
            }

            // Steps two rows and two columns at a time, one chroma sample per 2x2 block.
            for (int yi = 0; yi < height; yi += 2) {
                final int yoff = yi * width;

                for (int xi = 0; xi < width; xi += 2) {
                    // Equals (yi/2)*(width/2) + xi/2 for even widths. For width 640, yi=2, xi=4:
                    // yoff=1280, (640+4)/2=322, which is chroma row 1 at column 2.
                    final int uoff = (yoff / 2 + xi) / 2;
                    final int off = yoff + xi;

                    final int r = (rgb[off] >> 16) & 0xff;
                    final int g = (rgb[off] >> 8) & 0xff;
                    final int b = (rgb[off] >> 0) & 0xff;

                    // Coefficients in each row sum to zero, so any gray gives exactly 128. For
                    // white, (-0.147-0.289+0.436)*255+128 = 128.
                    final int cbTmp = (int) (-0.147 * r - 0.289 * g + 0.436 * b + 128);
                    final int crTmp = (int) (0.615 * r - 0.515 * g - 0.100 * b + 128);

                    cb[uoff] = (byte) (cbTmp < 0 ? 0 : cbTmp > 255 ? 255 : cbTmp);
                    cr[uoff] = (byte) (crTmp < 0 ? 0 : crTmp > 255 ? 255 : crTmp);
                }
            }
        }

        /**
         * Order matters. Allocate the native picture, read its plane pointers into Java, fill the
         * planes, copy them out, then write the type and pts back. Only after that does it encode,
         * free the picture, and read the output picture for its type.
         */
        private void encode(Runnable runnable, boolean forceKeyFrame, IEncoderCallback callback) {
            x264_picture_t pic = picPtr.get();
            x264_picture_t out = outPtr.get();

            X264Library.x264_picture_alloc(picPtr, X264_CSP_I420, width, height);
            // Without this read, pic.img.plane would not hold the pointers that x264_picture_alloc
            // just set.
            BridJ.readFromNative(pic);

            runnable.run();

            long ctime = System.currentTimeMillis();
            if (this.firstFrameTimestamp == 0) {
                forceKeyFrame = true;
                this.firstFrameTimestamp = ctime;
            }
            pic.i_type = forceKeyFrame ? X264_TYPE_I : X264_TYPE_P;
            // Milliseconds since the first frame, so the first frame has pts 0 and one sent 40 ms
            // later has pts 40.
            pic.i_pts = ctime - this.firstFrameTimestamp;

            // Each plane array is written as one contiguous block, so it lines up with the native
            // rows only when the plane stride equals the plane width.
            pic.img.plane.get(0).setBytes(ycbcr[0]);
            pic.img.plane.get(1).setBytes(ycbcr[1]);
            pic.img.plane.get(2).setBytes(ycbcr[2]);

            BridJ.writeToNative(pic);

            // size is the total byte count of all NAL units this call produced; nalsPtr and
            // nalCount receive the array and its count.
            int size = X264Library.x264_encoder_encode(encoder, nalsPtr, nalCount, picPtr, outPtr);
            // Frees the planes allocated at the start of this call, so each encode allocates and
            // frees its own picture.
            X264Library.x264_picture_clean(picPtr);
            BridJ.readFromNative(out);

            // Zero bytes means the encoder buffered the frame; the callback gets the number of
            // frames still pending.
            if (size == 0) {
                int delayed = X264Library.x264_encoder_delayed_frames(encoder);
                callback.onDelayedFrame(delayed);
            } else {
                // For prefixLength 5 and size 1000, the array is 1005 bytes with the payload at
                // offset 5. With b_annexb off, each NAL inside starts with its 4-byte length.
                byte[] content = new byte[prefixLength + size];
                // Only the first NAL's payload pointer is used. Copying size bytes from it covers
                // later NALs as long as their payloads lie back to back.
                x264_nal_t nal = nalsPtr.get().get();

                nal.p_payload.getBytesAtOffset(0, content, prefixLength, size);

                // The tag is always null here; the type comes from the output picture read back
                // after encoding.
                callback.onEncodedFrame(null, out.i_type, new ByteArray(content));
            }
        }

    }

    /**
     * The preset call overrides x264_param_default, and readFromNative pulls those native values
     * into Java. Without that read, writeToNative would overwrite the preset with Java-side zeros.
     */
    private Pointer<x264_param_t> createParam(Profile profile, int width, int height, int fps, Map<String, Object> parameters) {
        // Multiplied by fps below: with fps 10 and the default 5, the key frame interval is fixed
        // at 50 frames.
        int i_keyint = getPropertyValue(parameters, "i_keyint", 5);

        final Pointer<x264_param_t> paramPtr = Pointer.allocate(x264_param_t.class);
        X264Library.x264_param_default(paramPtr);
        X264Library.x264_param_default_preset(paramPtr, Pointer.pointerToCString("ultrafast"), Pointer.pointerToCString("zerolatency"));

        final x264_param_t param = paramPtr.get();
        BridJ.readFromNative(param);

        param.b_sliced_threads = 1;
        param.i_width = width;
        param.i_height = height;
        param.i_fps_num = fps;
        param.i_keyint_max = i_keyint * fps;
        param.i_keyint_min = i_keyint * fps;
        // Zero disables scene-cut key frames, so key frames come only from the interval or from
        // forcing.
        param.i_scenecut_threshold = 0;
        param.b_intra_refresh = 0;
        // Output NALs carry 4-byte big-endian lengths instead of start codes; getAvcConfiguration
        // parses that form and declares length size 4.
        param.b_annexb = 0;
        // SPS and PPS are not repeated in the stream; receivers get them once through
        // getAvcConfiguration.
        param.b_repeat_headers = 0;
        param.i_csp = X264_CSP_I420;

        param.i_frame_reference = 1;
        param.i_sync_lookahead = 0;

        param.i_bframe = 0;

        param.i_bframe_pyramid = 0;

        param.rc.i_lookahead = 0;

        // rate control
        param.rc.i_bitrate = getPropertyValue(parameters, "rc.i_bitrate", param.rc.i_bitrate);
        // A missing key keeps the preset's value; a present value must be an Integer.
        param.rc.i_vbv_max_bitrate = getPropertyValue(parameters, "rc.i_vbv_max_bitrate", param.rc.i_vbv_max_bitrate);
        param.rc.i_vbv_buffer_size = getPropertyValue(parameters, "rc.i_vbv_buffer_size", param.rc.i_vbv_buffer_size);

        param.b_vfr_input = 0;

        // profile is never null here because createEncoder replaces null. BASELINE turns off
        // CABAC, interlacing, the 8x8 transform and weighted prediction; MAIN only forces the flat
        // matrix and drops the 8x8 transform.
        switch (profile) {
            case BASELINE:
                param.b_cabac = 0;
                param.b_interlaced = 0;
                param.i_bframe = 0;
                param.i_cqm_preset = X264_CQM_FLAT;
                param.analyse.b_transform_8x8 = 0;
                param.analyse.b_weighted_bipred = 0;
                param.analyse.i_weighted_pred = X264_WEIGHTP_NONE;
                break;
            case MAIN:
                param.i_cqm_preset = X264_CQM_FLAT;
                param.analyse.b_transform_8x8 = 0;
                break;
            case HIGH:
                break;
        }

        // Pushes the edited Java fields to native memory before the pointer reaches
        // x264_encoder_open_120.
        BridJ.writeToNative(param);
        return paramPtr;
    }

    /**
     * Reads the header NALs, picks the SPS (type 7) and PPS (type 8), and packs them into an AVC
     * decoder configuration record. Both must be present, since the record is built from both
     * arrays.
     */
    private byte[] getAvcConfiguration(x264_t encoder) {
        final Pointer<Integer> numOfNals = Pointer.pointerToInt(1);
        final Pointer<Pointer<x264_nal_t>> nalsHolder = Pointer.allocatePointer(x264_nal_t.class);

        int size = X264Library.x264_encoder_headers(encoder, nalsHolder, numOfNals);
        // Copies size bytes starting at the first header NAL's payload, covering the following
        // headers when they are contiguous.
        byte[] content = nalsHolder.get().get().p_payload.as(Byte.class).getBytes(size);

        int cnt = 0;
        byte[] sps = null;
        byte[] pps = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(content);
        // numOfNals is an output parameter; after the headers call it holds the number of NAL
        // units, not the initial 1.
        while (cnt++ < numOfNals.get()) {
            // Big-endian 4-byte length: bytes 00 00 00 0A give 10.
            int nalSize = (bais.read() << 24) + (bais.read() << 16) + (bais.read() << 8) + (bais.read() << 0);
            byte[] nalContent = new byte[nalSize];
            try {
                bais.read(nalContent);
            } catch (IOException e) {
            }
            // The low 5 bits of the NAL header byte are the unit type; any type other than 7 or 8
            // is skipped.
            switch (nalContent[0] & 31) {
                case 7:
                    sps = nalContent;
                    break;
                case 8:
                    pps = nalContent;
                    break;
            }
        }

        // Eight fixed bytes, the SPS, a PPS count byte, two PPS length bytes and the PPS; for a
        // 20-byte SPS and 4-byte PPS that is 35 bytes.
        byte[] configuration = new byte[8 + sps.length + 1 + 2 + pps.length];
        configuration[0] = 1; // version
        // Bytes 1-3 of the SPS, after its one-byte NAL header, are profile_idc, the constraint
        // flags and level_idc.
        configuration[1] = sps[1]; // profile
        configuration[2] = sps[2]; // compatibility
        configuration[3] = sps[3]; // level
        configuration[4] = (byte) 0xff; // 6 bits reserved (111111) + 2 bits nal size length - 1 (11)
        configuration[5] = (byte) 0xe1; // 3 bits reserved (111) + 5 bits number of sps (00001)
        configuration[6] = (byte) (sps.length >> 8); // sps size
        configuration[7] = (byte) (sps.length & 0xff); // sps size
        System.arraycopy(sps, 0, configuration, 8, sps.length); // copy sps
        configuration[8 + sps.length] = 1; // number of pps
        configuration[9 + sps.length] = (byte) (pps.length >> 8); // pps size
        configuration[10 + sps.length] = (byte) (pps.length & 0xff); // pps size
        System.arraycopy(pps, 0, configuration, 11 + sps.length, pps.length); // copy pps
        return configuration;
    }

    /**
     * A missing or null entry gives def; any other value is cast to Integer and throws
     * ClassCastException if it is not one.
     */
    private int getPropertyValue(Map<String, Object> parameters, String name, int def) {
        Object value = parameters.get(name);
        return value == null ? def : (Integer) value;
    }

    /**
     * Receives either an encoded frame (prefix bytes followed by the payload, typed by the output
     * picture) or, when nothing was output, the pending frame count.
     */
    public interface IEncoderCallback {
        void onEncodedFrame(Object tag, int type, ByteArray content);

        void onDelayedFrame(int numberOfFrames);
    }
}
