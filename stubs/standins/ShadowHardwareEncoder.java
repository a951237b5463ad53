/*
 * Stand-in for the device's hardware video encoder: a shadow of MediaCodec on Robolectric's own,
 * registered with shadows= in src/test/resources/robolectric.properties. Robolectric's shadow gives
 * no input Surface and ignores the end of the input stream. Here createInputSurface() gives a
 * Surface; each frame swapped into it (by the EGL stand-in's eglSwapBuffers) enters the codec as one
 * input buffer holding its time stamp, and signalEndOfInputStream() queues an END_OF_STREAM buffer.
 */
package standins;

import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowHardwareEncoder extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    /** A Runnable too, so that the EGL stand-in outside Robolectric's sandbox can post a frame. */
    private class InputSurface extends Surface implements Runnable {
        @Override
        public void run() {
            queue(0);
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        return new InputSurface();
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queue(int flags) {
        int index = codec.dequeueInputBuffer(-1);
        ByteBuffer buffer = codec.getInputBuffer(index);
        long timeUs = System.nanoTime() / 1000;
        if (flags == 0) {
            // Each frame enters as an eight-byte time stamp, not the pixels a real encoder's input
            // surface would supply.
            buffer.putLong(timeUs);
        }
        codec.queueInputBuffer(index, 0, buffer.position(), timeUs, flags);
    }
}
