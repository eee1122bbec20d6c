/*
 * Uploads camera frames, given as bitmaps, into one GL texture and draws it across the whole
 * viewport with a pass-through shader pair. setTexture can run on any thread and only stores the
 * bitmap under the object lock. onDrawFrame, on the GL thread, takes it under the same lock,
 * creates the texture on first use or replaces its pixels afterwards, then clears the pending
 * field. onSurfaceCreated rebuilds the program and forgets the texture id. The curve effect name
 * is only stored here.
 */
package me.papa.camera.view;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest camera frame, handed over as a bitmap, on a square filling the view (OpenGL
 * ES 2.0). The name of the curve effect chosen for the finder is kept with it.
 */
public class ES20SquareWithTextureRenderer implements GLSurfaceView.Renderer {
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}";
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * As a triangle strip, these four corners cover clip space from -1 to 1 on both axes.
     */
    private static final float[] SQUARE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * v is 1 at the bottom vertices and 0 at the top ones, so bitmap row 0, stored first, shows at
     * the top of the view.
     */
    private static final float[] TEXTURE = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FloatBuffer squareBuffer = toBuffer(SQUARE);
    private final FloatBuffer textureBuffer = toBuffer(TEXTURE);
    private int program;
    private int textureId = -1;
    private Bitmap pendingTexture;
    private String curveEffectName;

    private static FloatBuffer toBuffer(float[] values) {
        // GL reads vertex arrays from direct buffers in native byte order, 4 bytes per float;
        // position(0) rewinds so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public synchronized void setTexture(Bitmap bitmap) {
        pendingTexture = bitmap;
    }

    public synchronized void setCurveEffectName(String curveEffectName) {
        this.curveEffectName = curveEffectName;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Resetting to -1 makes the next frame generate a texture in the new context instead of
        // binding an id from the previous one.
        textureId = -1;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            if (pendingTexture != null && !pendingTexture.isRecycled()) {
                // The first upload allocates storage at the bitmap's size with texImage2D; later
                // frames use texSubImage2D, which only replaces pixels, so they must be no larger
                // than the first bitmap.
                if (textureId == -1) {
                    int[] ids = new int[1];
                    GLES20.glGenTextures(1, ids, 0);
                    textureId = ids[0];
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingTexture, 0);
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, pendingTexture);
                }
                // Cleared inside the lock, so each bitmap is uploaded once; a newer setTexture
                // before the next frame replaces one not yet uploaded.
                pendingTexture = null;
            }
        }
        // Until a first bitmap has been uploaded, frames stay cleared and nothing is drawn.
        if (textureId == -1) {
            return;
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int coordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, squareBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler is pointed at texture unit 0, the unit the texture was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
    }
}
