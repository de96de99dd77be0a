/*
 * Stand-in for the native x264 library of build 120 that the codebase serves as h264-<platform>.zip,
 * which no registry serves. It exports the functions that the Java binding (bridj/x264) calls,
 * takes x264_param_t and x264_picture_t as the Java classes lay them out, and hands each call on
 * to Debian's libx264.so.164 (reached with dlopen/dlsym, since calling the functions by their own
 * names would bind back to these), copying the structs field by field both ways.
 */
#include <dlfcn.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>

/* x264.h declares these names with build 164's structs; this file exports them with build 120's */
#define x264_param_default x264_param_default_164
#define x264_param_default_preset x264_param_default_preset_164
#define x264_encoder_encode x264_encoder_encode_164
#define x264_picture_alloc x264_picture_alloc_164
#define x264_picture_clean x264_picture_clean_164
#include <x264.h>
#undef x264_param_default
#undef x264_param_default_preset
#undef x264_encoder_encode
#undef x264_picture_alloc
#undef x264_picture_clean

/* x264_param_t as the Java class x264_param_t lays it out */
typedef struct {
    uint32_t cpu;
    int i_threads, b_sliced_threads, b_deterministic, b_cpu_independent, i_sync_lookahead, i_width, i_height,
        i_csp, i_level_idc, i_frame_total, i_nal_hrd;
    struct { int i_sar_height, i_sar_width, i_overscan, i_vidformat, b_fullrange, i_colorprim, i_transfer,
        i_colmatrix, i_chroma_loc; } vui;
    int i_frame_reference, i_dpb_size, i_keyint_max, i_keyint_min, i_scenecut_threshold, b_intra_refresh,
        i_bframe, i_bframe_adaptive, i_bframe_bias, i_bframe_pyramid, b_open_gop, b_bluray_compat,
        b_deblocking_filter, i_deblocking_filter_alphac0, i_deblocking_filter_beta, b_cabac, i_cabac_init_idc,
        b_interlaced, b_constrained_intra, i_cqm_preset;
    char *psz_cqm_file;
    uint8_t cqm_4iy[16], cqm_4py[16], cqm_4ic[16], cqm_4pc[16], cqm_8iy[64], cqm_8py[64], cqm_8ic[64], cqm_8pc[64];
    void (*pf_log)(void *, int, const char *, va_list);
    void *p_log_private;
    int i_log_level, b_visualize;
    char *psz_dump_yuv;
    struct { unsigned int intra, inter; int b_transform_8x8, i_weighted_pred, b_weighted_bipred, i_direct_mv_pred,
        i_chroma_qp_offset, i_me_method, i_me_range, i_mv_range, i_mv_range_thread, i_subpel_refine, b_chroma_me,
        b_mixed_references, i_trellis, b_fast_pskip, b_dct_decimate, i_noise_reduction; float f_psy_rd,
        f_psy_trellis; int b_psy, i_luma_deadzone[2], b_psnr, b_ssim; } analyse;
    struct { int i_rc_method, i_qp_constant, i_qp_min, i_qp_max, i_qp_step, i_bitrate; float f_rf_constant,
        f_rf_constant_max, f_rate_tolerance; int i_vbv_max_bitrate, i_vbv_buffer_size; float f_vbv_buffer_init,
        f_ip_factor, f_pb_factor; int i_aq_mode; float f_aq_strength; int b_mb_tree, i_lookahead, b_stat_write;
        char *psz_stat_out; int b_stat_read; char *psz_stat_in; float f_qcompress, f_qblur, f_complexity_blur;
        x264_zone_t *zones; int i_zones; char *psz_zones; } rc;
    struct { int i_left, i_top, i_right, i_bottom; } crop_rect;
    int i_frame_packing, b_aud, b_repeat_headers, b_annexb, i_sps_id, b_vfr_input, b_pulldown;
    uint32_t i_fps_num, i_fps_den, i_timebase_num, i_timebase_den;
    int b_tff, b_pic_struct, b_fake_interlaced, i_slice_max_size, i_slice_max_mbs, i_slice_count;
    void (*param_free)(void *);
    void (*nalu_process)(x264_t *, x264_nal_t *, void *);
} param120_t;

/* x264_picture_t as the Java class x264_picture_t lays it out; x264_image_t and x264_hrd_t are alike */
typedef struct {
    int i_type, i_qpplus1, i_pic_struct, b_keyframe;
    int64_t i_pts, i_dts;
    param120_t *param;
    x264_image_t img;
    struct { float *quant_offsets; void (*quant_offsets_free)(void *); } prop;
    x264_hrd_t hrd_timing;
    struct { int num_payloads; x264_sei_payload_t *payloads; } extra_sei;
    void *opaque;
} picture120_t;

#define PARAM_FIELDS(F) F(cpu) F(i_threads) F(b_sliced_threads) F(b_deterministic) F(b_cpu_independent) \
    F(i_sync_lookahead) F(i_width) F(i_height) F(i_level_idc) F(i_frame_total) F(i_nal_hrd) F(vui.i_sar_height) \
    F(vui.i_sar_width) F(vui.i_overscan) F(vui.i_vidformat) F(vui.b_fullrange) F(vui.i_colorprim) F(vui.i_transfer) \
    F(vui.i_colmatrix) F(vui.i_chroma_loc) F(i_frame_reference) F(i_dpb_size) F(i_keyint_max) F(i_keyint_min) \
    F(i_scenecut_threshold) F(b_intra_refresh) F(i_bframe) F(i_bframe_adaptive) F(i_bframe_bias) F(i_bframe_pyramid) \
    F(b_open_gop) F(b_bluray_compat) F(b_deblocking_filter) F(i_deblocking_filter_alphac0) \
    F(i_deblocking_filter_beta) F(b_cabac) F(i_cabac_init_idc) F(b_interlaced) F(b_constrained_intra) \
    F(i_cqm_preset) F(psz_cqm_file) F(pf_log) F(p_log_private) F(i_log_level) F(psz_dump_yuv) F(analyse.intra) \
    F(analyse.inter) F(analyse.b_transform_8x8) F(analyse.i_weighted_pred) F(analyse.b_weighted_bipred) \
    F(analyse.i_direct_mv_pred) F(analyse.i_chroma_qp_offset) F(analyse.i_me_method) F(analyse.i_me_range) \
    F(analyse.i_mv_range) F(analyse.i_mv_range_thread) F(analyse.i_subpel_refine) F(analyse.b_chroma_me) \
    F(analyse.b_mixed_references) F(analyse.i_trellis) F(analyse.b_fast_pskip) F(analyse.b_dct_decimate) \
    F(analyse.i_noise_reduction) F(analyse.f_psy_rd) F(analyse.f_psy_trellis) F(analyse.b_psy) \
    F(analyse.i_luma_deadzone[0]) F(analyse.i_luma_deadzone[1]) F(analyse.b_psnr) F(analyse.b_ssim) \
    F(rc.i_rc_method) F(rc.i_qp_constant) F(rc.i_qp_min) F(rc.i_qp_max) F(rc.i_qp_step) F(rc.i_bitrate) \
    F(rc.f_rf_constant) F(rc.f_rf_constant_max) F(rc.f_rate_tolerance) F(rc.i_vbv_max_bitrate) \
    F(rc.i_vbv_buffer_size) F(rc.f_vbv_buffer_init) F(rc.f_ip_factor) F(rc.f_pb_factor) F(rc.i_aq_mode) \
    F(rc.f_aq_strength) F(rc.b_mb_tree) F(rc.i_lookahead) F(rc.b_stat_write) F(rc.psz_stat_out) F(rc.b_stat_read) \
    F(rc.psz_stat_in) F(rc.f_qcompress) F(rc.f_qblur) F(rc.f_complexity_blur) F(rc.zones) F(rc.i_zones) \
    F(rc.psz_zones) F(crop_rect.i_left) F(crop_rect.i_top) F(crop_rect.i_right) F(crop_rect.i_bottom) \
    F(i_frame_packing) F(b_aud) F(b_repeat_headers) F(b_annexb) F(i_sps_id) F(b_vfr_input) F(b_pulldown) \
    F(i_fps_num) F(i_fps_den) F(i_timebase_num) F(i_timebase_den) F(b_tff) F(b_pic_struct) F(b_fake_interlaced) \
    F(i_slice_max_size) F(i_slice_max_mbs) F(i_slice_count) F(param_free) F(nalu_process)
#define PICTURE_FIELDS(F) F(i_type) F(i_qpplus1) F(i_pic_struct) F(b_keyframe) F(i_pts) F(i_dts) F(img) F(opaque)
#define COPY(f) d->f = s->f;

/* build 120 numbers I420 1; build 164 numbers it X264_CSP_I420 (and 1 is I400) */
static int csp164(int csp) { return csp == 1 ? X264_CSP_I420 : csp; }
static int csp120(int csp) { return csp == X264_CSP_I420 ? 1 : csp; }

static void *real(const char *name)
{
    static void *library;
    if (!library)
        library = dlopen("libx264.so.164", RTLD_NOW | RTLD_LOCAL);
    return dlsym(library, name);
}

static void param_to164(x264_param_t *d, const param120_t *s)
{
    ((void (*)(x264_param_t *)) real("x264_param_default"))(d);
    PARAM_FIELDS(COPY)
    memcpy(d->cqm_4iy, s->cqm_4iy, 4 * 16 + 4 * 64);
    d->i_csp = csp164(s->i_csp);
}

static void param_to120(param120_t *d, const x264_param_t *s)
{
    memset(d, 0, sizeof(*d));
    PARAM_FIELDS(COPY)
    memcpy(d->cqm_4iy, s->cqm_4iy, 4 * 16 + 4 * 64);
    d->i_csp = csp120(s->i_csp);
}

static void picture_to164(x264_picture_t *d, const picture120_t *s)
{
    ((void (*)(x264_picture_t *)) real("x264_picture_init"))(d);
    PICTURE_FIELDS(COPY)
    d->img.i_csp = csp164(s->img.i_csp);
    d->prop.quant_offsets = s->prop.quant_offsets;
    d->prop.quant_offsets_free = s->prop.quant_offsets_free;
    d->extra_sei.num_payloads = s->extra_sei.num_payloads;
    d->extra_sei.payloads = s->extra_sei.payloads;
}

static void picture_to120(picture120_t *d, const x264_picture_t *s)
{
    PICTURE_FIELDS(COPY)
    d->img.i_csp = csp120(s->img.i_csp);
    d->hrd_timing = s->hrd_timing;
}

void x264_param_default(param120_t *param)
{
    x264_param_t p;
    ((void (*)(x264_param_t *)) real("x264_param_default"))(&p);
    param_to120(param, &p);
}

int x264_param_default_preset(param120_t *param, const char *preset, const char *tune)
{
    x264_param_t p;
    int result = ((int (*)(x264_param_t *, const char *, const char *)) real("x264_param_default_preset"))(&p, preset, tune);
    param_to120(param, &p);
    return result;
}

x264_t *x264_encoder_open_120(param120_t *param)
{
    x264_param_t p;
    param_to164(&p, param);
    return ((x264_t *(*)(x264_param_t *)) real("x264_encoder_open_164"))(&p);
}

int x264_encoder_headers(x264_t *h, x264_nal_t **nal, int *count)
{
    return ((int (*)(x264_t *, x264_nal_t **, int *)) real("x264_encoder_headers"))(h, nal, count);
}

int x264_encoder_encode(x264_t *h, x264_nal_t **nal, int *count, picture120_t *in, picture120_t *out)
{
    x264_picture_t i, o;
    if (in)
        picture_to164(&i, in);
    int result = ((int (*)(x264_t *, x264_nal_t **, int *, x264_picture_t *, x264_picture_t *))
        real("x264_encoder_encode"))(h, nal, count, in ? &i : NULL, &o);
    if (result >= 0)
        picture_to120(out, &o);
    return result;
}

int x264_encoder_delayed_frames(x264_t *h)
{
    return ((int (*)(x264_t *)) real("x264_encoder_delayed_frames"))(h);
}

void x264_encoder_close(x264_t *h)
{
    ((void (*)(x264_t *)) real("x264_encoder_close"))(h);
}

int x264_picture_alloc(picture120_t *pic, int csp, int width, int height)
{
    x264_picture_t p;
    int result = ((int (*)(x264_picture_t *, int, int, int)) real("x264_picture_alloc"))(&p, csp164(csp), width, height);
    memset(pic, 0, sizeof(*pic));
    picture_to120(pic, &p);
    return result;
}

void x264_picture_clean(picture120_t *pic)
{
    x264_picture_t p;
    picture_to164(&p, pic);
    ((void (*)(x264_picture_t *)) real("x264_picture_clean"))(&p);
    memset(pic, 0, sizeof(*pic));
}
