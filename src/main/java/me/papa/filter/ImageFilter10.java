/*
 * Holds a GLSL fragment shader, given to the six-input filter base class, that reads a second
 * image at the same coordinate and feeds it into four lookup passes. For each channel,
 * inputImageTexture3 is read with x taken from inputImageTexture2's matching channel and y from
 * the source channel. This makes the first remap depend on both images per pixel. Each channel is
 * then read from inputImageTexture4 at its own fixed row. Next, inputImageTexture5 is read at
 * (squared distance from center, channel). Finally, inputImageTexture6 is read at the same
 * per-channel rows used for inputImageTexture4.
 */
package me.papa.filter;

public class ImageFilter10 extends GPUImageSixInputFilter {

    /**
     * The r, g and b vectors keep their y rows (0.16666, 0.5, 0.833333) from the
     * inputImageTexture4 pass. The inputImageTexture6 pass only replaces x, so both textures are
     * read on matching rows. pa7 and pa1 are declared mediump, so the distance coordinate is not
     * limited to the lowp default that the colour values use. dot(pa7, pa7) runs from 0 at the
     * center to 2 at a corner. pa9 sets alpha to 1.0, dropping the source alpha.
     */
    public static final String FILTER_10_FRAGMENT_SHADER = "" +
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
            "void main()\n" +
            "{\n" +
            "    lowp vec3 texel;\n" +
            "    mediump vec2 pa1;\n" +
            "    vec2 b;\n" +
            "    vec2 g;\n" +
            "    vec2 r;\n" +
            "    lowp vec4 pa2;\n" +
            "    pa2 = texture2D (inputImageTexture, textureCoordinate);\n" +
            "    texel = pa2.xyz;\n" +
            "    lowp vec4 pa3;\n" +
            "    pa3 = texture2D (inputImageTexture2, textureCoordinate);\n" +
            "    lowp vec2 pa4;\n" +
            "    pa4.x = pa3.x;\n" +
            "    pa4.y = pa2.x;\n" +
            "    texel.x = texture2D (inputImageTexture3, pa4).x;\n" +
            "    lowp vec2 pa5;\n" +
            "    pa5.x = pa3.y;\n" +
            "    pa5.y = pa2.y;\n" +
            "    texel.y = texture2D (inputImageTexture3, pa5).y;\n" +
            "    lowp vec2 pa6;\n" +
            "    pa6.x = pa3.z;\n" +
            "    pa6.y = pa2.z;\n" +
            "    texel.z = texture2D (inputImageTexture3, pa6).z;\n" +
            "    r.x = texel.x;\n" +
            "    r.y = 0.16666;\n" +
            "    g.x = texel.y;\n" +
            "    g.y = 0.5;\n" +
            "    b.x = texel.z;\n" +
            "    b.y = 0.833333;\n" +
            "    texel.x = texture2D (inputImageTexture4, r).x;\n" +
            "    texel.y = texture2D (inputImageTexture4, g).y;\n" +
            "    texel.z = texture2D (inputImageTexture4, b).z;\n" +
            "    mediump vec2 pa7;\n" +
            "    pa7 = ((2.0 * textureCoordinate) - 1.0);\n" +
            "    mediump vec2 pa8;\n" +
            "    pa8.x = dot (pa7, pa7);\n" +
            "    pa8.y = texel.x;\n" +
            "    pa1 = pa8;\n" +
            "    texel.x = texture2D (inputImageTexture5, pa1).x;\n" +
            "    pa1.y = texel.y;\n" +
            "    texel.y = texture2D (inputImageTexture5, pa1).y;\n" +
            "    pa1.y = texel.z;\n" +
            "    texel.z = texture2D (inputImageTexture5, pa1).z;\n" +
            "    r.x = texel.x;\n" +
            "    g.x = texel.y;\n" +
            "    b.x = texel.z;\n" +
            "    texel.x = texture2D (inputImageTexture6, r).x;\n" +
            "    texel.y = texture2D (inputImageTexture6, g).y;\n" +
            "    texel.z = texture2D (inputImageTexture6, b).z;\n" +
            "    lowp vec4 pa9;\n" +
            "    pa9.w = 1.0;\n" +
            "    pa9.xyz = texel;\n" +
            "    gl_FragColor = pa9;\n" +
            "}";

    /**
     * The shader source is passed straight to the superclass. The shader reads six samplers, from
     * inputImageTexture to inputImageTexture6.
     */
    public ImageFilter10() {
        super(FILTER_10_FRAGMENT_SHADER);
    }
}
