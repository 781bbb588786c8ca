/*
 * Extends SampleBuffer with a byte size, a looping flag, a ready flag, a playback position and a
 * gain that starts at 1.
 */
package app.animation;

/**
 * Buffer with additional size, flag and scale settings.
 */
public class ChannelBuffer extends SampleBuffer {
     public ChannelBuffer(int numFrames, int numBytes, boolean isAnimation) {
        super(numFrames);
        size = numBytes;
        looping = isAnimation;
     }

    protected int size;

    protected boolean looping;

    protected boolean ready = false;
    protected int position = 0;
    protected float gain = 1.f;
}
