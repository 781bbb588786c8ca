package app.animation;

/**
 * Concrete subclass of {@link ChannelBuffer}.
 */
public class StereoBuffer extends ChannelBuffer {
    /**
     * Adds no state of its own; all three arguments go straight to ChannelBuffer.
     */
    public StereoBuffer(int numFrames, int numBytes, boolean looping) {
        super(numFrames, numBytes, looping);
    }
}
