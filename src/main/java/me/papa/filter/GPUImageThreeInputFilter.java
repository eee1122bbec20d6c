/*
 * A GPUImageFilter whose vertex shader passes three texture coordinate attributes straight
 * through, so the fragment shader given to the constructor can sample the image and two other
 * textures at matching points.
 */
package me.papa.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A filter reading the image and two lookup textures (inputImageTexture2 and 3); the vertex shader
 * hands each texture the same coordinate.
 */
public class GPUImageThreeInputFilter extends GPUImageFilter {

    /**
     * Copies the xy of each coordinate attribute to the varying of the same number and leaves the
     * position unchanged; fragment shaders read textureCoordinate, textureCoordinate2 and
     * textureCoordinate3.
     */
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "}";

    public GPUImageThreeInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
    }
}
