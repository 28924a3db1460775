package app.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One decoding session of "open"/"next"/"close": the first video track of [descriptor], its decoder giving
 * YUV 4:2:0 flexible output, and what "next" keeps between calls.
 */
public final class VideoSession {

    public final ParcelFileDescriptor descriptor;
    public final MediaExtractor extractor = new MediaExtractor();
    public final MediaFormat format;
    public final int rotation;
    public final MediaCodec codec;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    public final List<Map<String, Object>> glimpses = new ArrayList<>();
    public final List<Map<String, Object>> samples = new ArrayList<>();
    public boolean inputDone;
    public boolean outputDone;
    // So that the first decoded frame is glimpsed and sampled
    public long lastGlimpseUs = Long.MIN_VALUE / 2;
    public long lastSampleUs = Long.MIN_VALUE / 2;

    public VideoSession(ParcelFileDescriptor descriptor) throws IOException {
        this.descriptor = descriptor;
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(descriptor.getFileDescriptor());
            int track = -1;
            for (int k = 0; k < extractor.getTrackCount() && track < 0; k++) {
                String mime = extractor.getTrackFormat(k).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) track = k;
            }
            if (track < 0) throw new IOException("no video track");
            extractor.selectTrack(track);
            format = extractor.getTrackFormat(track);
            rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder.configure(format, null, null, 0);
            decoder.start();
            codec = decoder;
        } catch (IOException | RuntimeException e) {
            if (decoder != null) decoder.release();
            extractor.release();
            throw e;
        }
    }
}
