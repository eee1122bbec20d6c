package jp.co.cyberagent.android.gpuimage;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {

    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.0f);
    }

    public GPUImageEmbossFilter(float intensity) {
        super();
        mIntensity = intensity;
    }

    public float getIntensity() {
        return mIntensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The constructor only stores the intensity. The kernel is built here, after the parent
        // has finished its init.
        setIntensity(mIntensity);
    }

    /**
     * With intensity 1 the rows are -2,-1,0 / -1,1,1 / 0,1,2. The centre weight stays 1 at any
     * intensity.
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setConvolutionKernel(new float[] {
                -2.0f * intensity, -intensity, 0.0f,
                -intensity, 1.0f, intensity,
                0.0f, intensity, 2.0f * intensity
        });
    }
}
