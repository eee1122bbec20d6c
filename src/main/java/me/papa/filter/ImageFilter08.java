/*
 * Holds a GLSL fragment shader that recolors each pixel of inputImageTexture through two lookup
 * textures and hands it to the three-input filter base class. Each channel is first remapped by
 * reading inputImageTexture2 at that channel's value along x, with a different fixed row for each
 * channel. The result is then remapped by inputImageTexture3, read at the pixel's squared distance
 * from the image center and the channel value, so this step changes from center to edge.
 */
package me.papa.filter;

public class ImageFilter08 extends GPUImageThreeInputFilter {

    /**
     * The shader works out the squared distance as dot(p, p) with p = 2 * textureCoordinate - 1.
     * This gives 0 at the center, 1 at the middle of each edge and 2 at a corner: (1, 1) maps to p
     * = (1, 1) and then to 2. Alpha is always written as 1.0.
     */
    public static final String FILTER_08_FRAGMENT_SHADER = "" +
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
            "    vec2 r = vec2(texel.r, 0.16666);\n" +
            "    vec2 g = vec2(texel.g, 0.5);\n" +
            "    vec2 b = vec2(texel.b, 0.83333);\n" +
            "    \n" +
            "    texel.rgb = vec3(texture2D(inputImageTexture2, r).r,\n" +
            "                     texture2D(inputImageTexture2, g).g,\n" +
            "                     texture2D(inputImageTexture2, b).b);\n" +
            "                     \n" +
            "    vec2 pa1 = (2.0 * textureCoordinate) - 1.0;\n" +
            "    vec2 pa2 = vec2(dot(pa1, pa1), texel.r);\n" +
            "    texel.r = texture2D(inputImageTexture3, pa2).r;\n" +
            "    pa2.y = texel.g;\n" +
            "    texel.g = texture2D(inputImageTexture3, pa2).g;\n" +
            "    pa2.y = texel.b;\n" +
            "    texel.b = texture2D(inputImageTexture3, pa2).b;\n" +
            "    \n" +
            "    gl_FragColor = vec4(texel, 1.0);\n" +
            "}";

    public ImageFilter08() {
        super(FILTER_08_FRAGMENT_SHADER);
    }
}
