/*
 * Holds a GLSL fragment shader for the three-input filter base class. It remaps each channel of
 * inputImageTexture through inputImageTexture2 at a fixed row per channel. It then reads
 * inputImageTexture3 at (squared distance from the center, channel value), so the second remap
 * changes with position.
 */
package me.papa.filter;

public class ImageFilter12 extends GPUImageThreeInputFilter {

    /**
     * Rows 0.16666, 0.5 and 0.83333 pick the red, green and blue lookups in inputImageTexture2. d
     * = dot(2 * coord - 1, 2 * coord - 1) is 0 at the center and 2 at a corner, such as coordinate
     * (0, 0). pa2.y is rewritten before each later lookup, and alpha is always 1.0.
     */
    public static final String FILTER_12_FRAGMENT_SHADER = "" +
            "precision lowp float;\n" +
            "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    \n" +
            "    vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    \n" +
            "    texel = vec3(\n" +
            "                 texture2D(inputImageTexture2, vec2(texel.r, .16666)).r,\n" +
            "                 texture2D(inputImageTexture2, vec2(texel.g, .5)).g,\n" +
            "                 texture2D(inputImageTexture2, vec2(texel.b, .83333)).b);\n" +
            "                 \n" +
            "    vec2 pa1 = (2.0 * textureCoordinate) - 1.0;\n" +
            "    float d = dot(pa1, pa1);\n" +
            "    vec2 pa2 = vec2(d, texel.r);\n" +
            "    texel.r = texture2D(inputImageTexture3, pa2).r;\n" +
            "    pa2.y = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture3, pa2).g;\n" +
            "    pa2.y = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture3, pa2).b;\n" +
            "    \n" +
            "    gl_FragColor = vec4(texel, 1.0);\n" +
            "}";

    public ImageFilter12() {
        super(FILTER_12_FRAGMENT_SHADER);
    }
}
