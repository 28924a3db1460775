// Stand-in for the device's media extractor, beside Robolectric's ShadowMediaExtractor (which serves the
// tracks that tests register): one sample a frame, and each sample's time, which the host leaves at 0.
package app.device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractor extends ShadowMediaExtractor {
    private long bytesBefore; // of the selected track, before the current sample
    private int lastRead;

    private MediaFormat selectedFormat() {
        return getTrackFormat(getSampleTrackIndex());
    }

    /** A video sample is one YUV 4:2:0 frame; an audio sample, 1024 frames of 16-bit PCM. */
    private int sampleSize() {
        MediaFormat f = selectedFormat();
        if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            return f.getInteger(MediaFormat.KEY_WIDTH) * f.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
        }
        return 1024 * 2 * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    private double bytesPerSecond() {
        MediaFormat f = selectedFormat();
        if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) return sampleSize() * f.getNumber(MediaFormat.KEY_FRAME_RATE).doubleValue();
        return 2.0 * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (getSampleTrackIndex() < 0) return super.readSampleData(buffer, offset);
        ByteBuffer sample = buffer.duplicate();
        sample.position(offset).limit(Math.min(buffer.capacity(), offset + sampleSize()));
        lastRead = super.readSampleData(sample.slice(), 0);
        if (lastRead > 0) buffer.limit(offset + lastRead).position(offset);
        return lastRead;
    }

    @Implementation
    @Override
    protected boolean advance() {
        boolean more = super.advance();
        if (more && lastRead > 0) bytesBefore += lastRead;
        lastRead = 0;
        return more;
    }

    @Implementation
    protected long getSampleTime() {
        if (getSampleTrackIndex() < 0) return -1;
        return Math.round(bytesBefore * 1e6 / bytesPerSecond());
    }
}
