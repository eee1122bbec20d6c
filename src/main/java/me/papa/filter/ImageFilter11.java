/*
 * Holds a GLSL fragment shader that chains five lookup stages and one matrix step for the
 * six-input filter base class. Every lookup reads x from a colour value and y from row 0.5, set
 * through the shared pa3 vector. The source is remapped per channel by inputImageTexture2 and
 * multiplied by the pa1 matrix. It is then blended by distance from the center with an
 * inputImageTexture3 lookup, and remapped by inputImageTexture4. An inputImageTexture5 lookup
 * indexed by weighted gray is averaged in equally, and inputImageTexture6 applies the last
 * per-channel remap.
 */
package me.papa.filter;

public class ImageFilter11 extends GPUImageSixInputFilter {
    /**
     * mat3 fills columns first, so pa1 gives red = 1.10515r - 0.08805g - 0.0171b. pa3.y is set to
     * 0.5 again before the inputImageTexture3 pass, which keeps every later lookup on that row.
     * pa6 = smoothstep(0, 1, d), where d is the squared distance from the center. At d = 0 only
     * the inputImageTexture3 result is kept. At d = 0.5 the weight is 0.5, an even blend. At d ≥ 1
     * the matrix output passes unchanged. The pa2 weights add up to 1.0, so gray (0.4, 0.4, 0.4)
     * gives a lookup x of 0.4. Output alpha is always 1.0.
     */
    public static final String FILTER_11_FRAGMENT_SHADER = "" +
            "precision lowp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "uniform sampler2D inputImageTexture4;\n" +
            "uniform sampler2D inputImageTexture5;\n" +
            "uniform sampler2D inputImageTexture6;\n" +
            "\n" +
            "mat3 pa1 = mat3(\n" +
            "                           1.105150,\n" +
            "                           -0.044850,\n" +
            "                           -0.046000,\n" +
            "                           -0.088050,\n" +
            "                           1.061950,\n" +
            "                           -0.089200,\n" +
            "                           -0.017100,\n" +
            "                           -0.017100,\n" +
            "                           1.132900);\n" +
            "                           \n" +
            "vec3 pa2 = vec3(.3, .59, .11);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    \n" +
            "    vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    \n" +
            "    vec2 pa3;\n" +
            "    pa3.y = 0.5;\n" +
            "    pa3.x = texel.r;\n" +
            "    texel.r = texture2D(inputImageTexture2, pa3).r;\n" +
            "    pa3.x = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture2, pa3).g;\n" +
            "    pa3.x = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture2, pa3).b;\n" +
            "    \n" +
            "    texel = pa1 * texel;\n" +
            "    \n" +
            "    \n" +
            "    vec2 pa4 = (2.0 * textureCoordinate) - 1.0;\n" +
            "    float d = dot(pa4, pa4);\n" +
            "    vec3 pa5;\n" +
            "    pa3.y = 0.5;\n" +
            "    pa3.x = texel.r;\n" +
            "    pa5.r = texture2D(inputImageTexture3, pa3).r;\n" +
            "    pa3.x = texel.g;\n" +
            "    pa5.g = texture2D(inputImageTexture3, pa3).g;\n" +
            "    pa3.x = texel.b;\n" +
            "    pa5.b = texture2D(inputImageTexture3, pa3).b;\n" +
            "    float pa6 = smoothstep(0.0, 1.0, d);\n" +
            "    texel = mix(pa5, texel, pa6);\n" +
            "    \n" +
            "    pa3.x = texel.r;\n" +
            "    texel.r = texture2D(inputImageTexture4, pa3).r;\n" +
            "    pa3.x = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture4, pa3).g;\n" +
            "    pa3.x = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture4, pa3).b;\n" +
            "    \n" +
            "    \n" +
            "    pa3.x = dot(texel, pa2);\n" +
            "    texel = mix(texture2D(inputImageTexture5, pa3).rgb, texel, .5);\n" +
            "    \n" +
            "    pa3.x = texel.r;\n" +
            "    texel.r = texture2D(inputImageTexture6, pa3).r;\n" +
            "    pa3.x = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture6, pa3).g;\n" +
            "    pa3.x = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture6, pa3).b;\n" +
            "    \n" +
            "    gl_FragColor = vec4(texel, 1.0);\n" +
            "}";

    /**
     * The shader source is passed straight to the superclass. The shader reads six samplers, from
     * inputImageTexture to inputImageTexture6.
     */
    public ImageFilter11() {
        super(FILTER_11_FRAGMENT_SHADER);
    }
}
