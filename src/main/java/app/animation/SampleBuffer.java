package app.animation;

/**
 * Base class for buffers of float values.
 */
public abstract class SampleBuffer {
    /**
     * Allocates one float per frame; a negative numFrames throws here.
     */
    public SampleBuffer(int numFrames) { values = new float[numFrames]; }

    public final float[] values;
    protected float scaleX = 1.f, scaleY = 1.f;

    protected int startIndex = 0, endIndex = 0;
    protected int count = 0;
}
