/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImageFilter, the base of the filters.
 * There is no GPU rendering here: a filter keeps its shaders and draws nothing.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    private final String vertexShader;

    private final String fragmentShader;

    public GPUImageFilter() {
        this(null, null);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void onInit() {
    }
}
