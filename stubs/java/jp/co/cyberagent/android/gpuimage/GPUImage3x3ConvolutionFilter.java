/*
 * Stand-in for GPUImage's jp.co.cyberagent.android.gpuimage.GPUImage3x3ConvolutionFilter, the base of
 * the vendored GPUImageEmbossFilter: it keeps its 3x3 kernel; nothing is drawn on the GPU.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImage3x3ConvolutionFilter extends GPUImageFilter {

    private float[] convolutionKernel;

    public void setConvolutionKernel(float[] convolutionKernel) {
        this.convolutionKernel = convolutionKernel;
    }
}
