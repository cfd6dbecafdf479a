package androidx.media3.effect;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int fragment_shader_alpha_scale_es2 = 0x7f0d0000;
    public static int fragment_shader_copy_es2 = 0x7f0d0001;
    public static int fragment_shader_hdr_to_ultra_hdr_es3 = 0x7f0d0002;
    public static int fragment_shader_hsl_es2 = 0x7f0d0003;
    public static int fragment_shader_lut_es2 = 0x7f0d0004;
    public static int fragment_shader_oetf_es3 = 0x7f0d0005;
    public static int fragment_shader_separable_convolution_es2 = 0x7f0d0006;
    public static int fragment_shader_transformation_es2 = 0x7f0d0007;
    public static int fragment_shader_transformation_external_yuv_es3 = 0x7f0d0008;
    public static int fragment_shader_transformation_hdr_internal_es3 = 0x7f0d0009;
    public static int fragment_shader_transformation_sdr_external_es2 = 0x7f0d000a;
    public static int fragment_shader_transformation_sdr_internal_es2 = 0x7f0d000b;
    public static int fragment_shader_transformation_sdr_oetf_es2 = 0x7f0d000c;
    public static int fragment_shader_transformation_ultra_hdr_es3 = 0x7f0d000d;
    public static int insert_overlay_fragment_shader_methods = 0x7f0d000e;
    public static int insert_ultra_hdr = 0x7f0d000f;
    public static int vertex_shader_thumbnail_strip_es2 = 0x7f0d0011;
    public static int vertex_shader_transformation_es2 = 0x7f0d0012;
    public static int vertex_shader_transformation_es3 = 0x7f0d0013;
  }
}
