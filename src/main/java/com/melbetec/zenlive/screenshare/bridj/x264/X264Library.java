package com.melbetec.zenlive.screenshare.bridj.x264;

import org.bridj.CRuntime;
import org.bridj.Pointer;
import org.bridj.ann.Library;

/**
 * Native bindings resolved under the name "x264", which BridJH264_120 aliases to the real library
 * before registering this class. The signatures must match the native functions exactly, since
 * BridJ passes arguments as declared.
 */
@Library("x264")
@org.bridj.ann.Runtime(CRuntime.class)
public class X264Library {

    /**
     * The exported symbol name carries the library's build number, so this binding links only
     * against a library that exports exactly this name. It returns the handle that every other
     * call here takes, and x264_encoder_close releases it.
     */
    public static native x264_t x264_encoder_open_120(Pointer<x264_param_t> params);

    /**
     * @param h0 : encoder handle
     * @param params : encoder parameters
     * @return 0 on success, negative on parameter validation error.
     */
    public static native int x264_encoder_reconfig(x264_t h0, Pointer<x264_param_t> params);

    /**
     * @param h0 : encoder handle
     * @param pp_nal : nal unit
     * @param pi_nal : number of nal unit
     * @return size in bytes of the headers
     */
    public static native int x264_encoder_headers(x264_t h0, Pointer<Pointer<x264_nal_t>> pp_nal, Pointer<Integer> pi_nal);

    /**
     * @param h0 : encoder handle
     * @param pp_nal : nal unit
     * @param pi_nal : number of nal unit
     * @param pic_in : image
     * @param pic_out : image
     * @return size in bytes of the frame
     */
    public static native int x264_encoder_encode(x264_t h0, Pointer<Pointer<x264_nal_t>> pp_nal, Pointer<Integer> pi_nal, Pointer<x264_picture_t> pic_in, Pointer<x264_picture_t> pic_out);

    /**
     * @param h0 : encoder handle
     */
    public static native void x264_encoder_close(x264_t h0);

    /**
     * @param h0 : encoder handle
     * @return number of delayed frames
     */
    public static native int x264_encoder_delayed_frames(x264_t h0);

    /**
     * @param h0 : encoder handle
     */
    public static native int x264_encoder_maximum_delayed_frames(x264_t h0);

    /**
     * @param p_param : encoder parameters
     * @param profile : avc profile
     * @return 0 if success
     *        -1 otherwise.
     */
    public static native int x264_param_apply_profile(Pointer<x264_param_t> p_param, Pointer<Byte> profile);

    /**
     *  To modify encoder settings :
     * @param p_param : encoder parameters
     * The recommended method is to use this function to fill a x264_param_t with default values,
     * then adjust specific settings if needed.
     */
    public static native void x264_param_default(Pointer<x264_param_t> p_param);

    /**
     * @param p_param : encoder parameters
     * @param preset : preset name
     * @param tune : tune name
     * @return 0 on success, negative on failure (e.g. invalid preset)
     */
    public static native int x264_param_default_preset(Pointer<x264_param_t> p_param, Pointer<Byte> preset, Pointer<Byte> tune);

    /**
     * @param p_param : encoder parameters
     * @param name : encoder parameter name
     * @param value : encoder parameter value
     * @return 0 on success, negative on failure
     */
    public static native int x264_param_parse(Pointer<x264_param_t> p_param, Pointer<?> name, Pointer<?> value);

    /**
     * @param pic :  image
     * @param colorspace : encoder colorspace
     * @param width : picture width
     * @param height : picture height
     * @return 0 on success, negative on failure
     */
    public static native int x264_picture_alloc(Pointer<x264_picture_t> pic, int colorspace, int width, int height);

    /**
     * @param pic :  image to clean
     */
    public static native void x264_picture_clean(Pointer<x264_picture_t> pic);

}
