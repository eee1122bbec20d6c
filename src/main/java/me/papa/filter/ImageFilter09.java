/*
 * Holds a GLSL fragment shader with five successive colour stages, given to the six-input filter
 * base class. Each channel is first remapped through inputImageTexture2 on row 0.5. A weighted
 * gray of the result then indexes inputImageTexture3. That lookup is averaged half and half with
 * the remapped colour, and the mix is multiplied by a fixed matrix. Next, inputImageTexture4 is
 * read per channel at (squared distance from center, channel). A distance-weighted blend with an
 * inputImageTexture5 lookup follows, and a final per-channel lookup in inputImageTexture6 comes
 * last.
 */
package me.papa.filter;

public class ImageFilter09 extends GPUImageSixInputFilter {

    /**
     * GLSL mat3 fills its columns first, so the saturate matrix gives red = 1.2103r - 0.1761g -
     * 0.0342b. The desaturate weights add up to 1.0, so a gray pixel (0.5, 0.5, 0.5) yields a
     * lookup x of 0.5. The blend weight is value = smoothstep(0, 1.25, d^1.35 / 1.65). At the
     * center (d = 0) it is 0, so only the inputImageTexture5 result is kept. At an edge midpoint
     * (d = 1) it is about 0.48. At a corner (d = 2, 2.55 / 1.65 ≈ 1.55 > 1.25) it is 1, so only
     * the distance-mapped colour remains. Output alpha is always 1.0.
     */
    public static final String FILTER_09_FRAGMENT_SHADER = "" +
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
            "const mat3 saturate = mat3(\n" +
            "                           1.210300,\n" +
            "                           -0.089700,\n" +
            "                           -0.091000,\n" +
            "                           -0.176100,\n" +
            "                           1.123900,\n" +
            "                           -0.177400,\n" +
            "                           -0.034200,\n" +
            "                           -0.034200,\n" +
            "                           1.265800);\n" +
            "const vec3 rgbPrime = vec3(0.25098, 0.14640522, 0.0);\n" +
            "const vec3 desaturate = vec3(.3, .59, .11);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    \n" +
            "    vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    \n" +
            "    \n" +
            "    vec2 papa1;\n" +
            "    papa1.y = 0.5;\n" +
            "    \n" +
            "    papa1.x = texel.r;\n" +
            "    texel.r = texture2D(inputImageTexture2, papa1).r;\n" +
            "    \n" +
            "    papa1.x = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture2, papa1).g;\n" +
            "    \n" +
            "    papa1.x = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture2, papa1).b;\n" +
            "    \n" +
            "    float papa2;\n" +
            "    vec3 result;\n" +
            "    papa2 = dot(desaturate, texel);\n" +
            "    \n" +
            "    \n" +
            "    papa1.x = papa2;\n" +
            "    result.r = texture2D(inputImageTexture3, papa1).r;\n" +
            "    papa1.x = papa2;\n" +
            "    result.g = texture2D(inputImageTexture3, papa1).g;\n" +
            "    papa1.x = papa2;\n" +
            "    result.b = texture2D(inputImageTexture3, papa1).b;\n" +
            "    \n" +
            "    texel = saturate * mix(texel, result, .5);\n" +
            "    \n" +
            "    vec2 tc = (2.0 * textureCoordinate) - 1.0;\n" +
            "    float d = dot(tc, tc);\n" +
            "    \n" +
            "    vec3 sampled;\n" +
            "    papa1.y = .5;\n" +
            "    \n" +
            "    papa1 = vec2(d, texel.r);\n" +
            "    texel.r = texture2D(inputImageTexture4, papa1).r;\n" +
            "    papa1.y = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture4, papa1).g;\n" +
            "    papa1.y = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture4, papa1).b;\n" +
            "    float value = smoothstep(0.0, 1.25, pow(d, 1.35)/1.65);\n" +
            "    \n" +
            "    papa1.x = texel.r;\n" +
            "    sampled.r = texture2D(inputImageTexture5, papa1).r;\n" +
            "    papa1.x = texel.g;\n" +
            "    sampled.g = texture2D(inputImageTexture5, papa1).g;\n" +
            "    papa1.x = texel.b;\n" +
            "    sampled.b = texture2D(inputImageTexture5, papa1).b;\n" +
            "    texel = mix(sampled, texel, value);\n" +
            "    \n" +
            "    \n" +
            "    papa1.x = texel.r;\n" +
            "    texel.r = texture2D(inputImageTexture6, papa1).r;\n" +
            "    papa1.x = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture6, papa1).g;\n" +
            "    papa1.x = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture6, papa1).b;\n" +
            "    \n" +
            "    gl_FragColor = vec4(texel, 1.0);\n" +
            "}";

    /**
     * The shader reads six samplers, inputImageTexture through inputImageTexture6, so each needs a
     * texture attached before drawing for its lookup to have meaning.
     */
    public ImageFilter09() {
        super(FILTER_09_FRAGMENT_SHADER);
    }
}
