/*
 * A GPUImageFilter whose vertex shader passes six texture coordinate attributes straight through,
 * so the fragment shader given to the constructor can sample the image and five other textures at
 * matching points.
 */
package me.papa.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A filter reading the image and five lookup textures (inputImageTexture2 to 6); the vertex shader
 * hands each texture the same coordinate.
 */
public class GPUImageSixInputFilter extends GPUImageFilter {

    /**
     * Each inputTextureCoordinateN has its xy copied unchanged to textureCoordinateN and the
     * position is passed through untouched; a fragment shader reads the coordinates through
     * varyings of the same names, textureCoordinate to textureCoordinate6.
     */
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            "attribute vec4 inputTextureCoordinate4;\n" +
            "attribute vec4 inputTextureCoordinate5;\n" +
            "attribute vec4 inputTextureCoordinate6;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            "varying vec2 textureCoordinate4;\n" +
            "varying vec2 textureCoordinate5;\n" +
            "varying vec2 textureCoordinate6;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "    textureCoordinate4 = inputTextureCoordinate4.xy;\n" +
            "    textureCoordinate5 = inputTextureCoordinate5.xy;\n" +
            "    textureCoordinate6 = inputTextureCoordinate6.xy;\n" +
            "}";

    /**
     * Only the fragment shader varies between filters of this class; the vertex shader is always
     * VERTEX_SHADER.
     */
    public GPUImageSixInputFilter(String fragmentShader) {
        super(VERTEX_SHADER, fragmentShader);
    }
}
