package app.video;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import kotlin.Pair;
import kotlin.Unit;

import com.zhongyuwang.bird_identification.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the "bird_identification/video" method channel: picking a video, frame decoding via MediaCodec
 * (luma glimpses, RGB samples and raw YUV frames), audio extraction to WAV and location lookup.
 */
public final class VideoPlugin implements MethodCallHandler {

    /**
     * Supplies the ContentResolver used by openDescriptor and launches the picker.
     */
    public final Activity activity;
    /**
     * Single thread for every background method except extractAudio, so open, next and close on
     * sessions run one at a time in arrival order and never overlap.
     */
    public final ExecutorService executor;
    /**
     * Separate thread for extractAudio, so a long audio decode does not hold up frame requests
     * queued on the other executor.
     */
    public final ExecutorService audioExecutor;
    /**
     * Bound to the main looper; replies computed on the executors are posted through it, so each
     * Result is answered on the main thread.
     */
    public final android.os.Handler handler;
    /**
     * Open sessions keyed by the id returned from "open"; entries are removed only by "close", so
     * a session the caller never closes keeps its decoder and descriptor.
     */
    public final LinkedHashMap<Integer, VideoSession> sessions = new LinkedHashMap<>();
    /**
     * Ids start at 1 and are incremented for each opened session, so a closed id is not handed out
     * again.
     */
    public int nextSessionId = 1;
    /**
     * Result of the latest "pick" call; it is not answered in onMethodCall, only stored here, and
     * a later pick answers it with null before replacing it.
     */
    public Result pendingResult;

    /**
     * Registers the MethodChannel under [messenger], using [activity] to open content:// URIs and start the picker.
     */
    public VideoPlugin(BinaryMessenger messenger, MainActivity activity) {
        this.activity = activity;
        // Registering this object as the handler routes every call on this channel to
        // onMethodCall.
        new MethodChannel(messenger, "bird_identification/video")
                .setMethodCallHandler(this);
        // Both executors are single-threaded, so calls of the same kind queue in order rather than
        // running in parallel.
        this.executor = Executors.newSingleThreadExecutor();
        this.audioExecutor = Executors.newSingleThreadExecutor();
        this.handler = new android.os.Handler(
                android.os.Looper.getMainLooper());
    }

    /**
     * Dispatches each channel call. "pick" is not answered here; every other method is handed to
     * an executor and replied to once, with handleCall's return value or a "video_error" carrying
     * the exception text.
     */
    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        if ("pick".equals(call.method)) {
            // Answers an earlier pick that is still waiting with null, so its caller is not left
            // waiting when a second picker is launched.
            if (pendingResult != null) pendingResult.success(null);
            pendingResult = result;
            final Intent intent;
            // On TIRAMISU and later the system photo picker is used, filtered to videos; older
            // versions fall back to the document picker, limited to openable video documents.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES)
                        .setType("video/*");
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("video/*");
            }
            // The request code identifies this picker's outcome when the activity receives its
            // result.
            activity.startActivityForResult(intent, 7401);
            return;
        }
        // Blocking work runs off the main thread; audio extraction has its own executor
        ("extractAudio".equals(call.method) ? audioExecutor : executor).execute(() -> {
            // Exceptions, including the IOException handleCall declares and failed casts of bad
            // arguments, become an error reply instead of escaping the executor thread.
            try {
                Object value = handleCall(call);
                handler.post(() -> result.success(value));
            } catch (Exception e) {
                handler.post(() -> result.error("video_error", e.toString(), null));
            }
        });
    }

    /**
     * Runs one non-pick method synchronously on the calling executor thread and returns the reply
     * value. Every case either returns or throws, so no case falls into the next one.
     */
    public final Object handleCall(MethodCall call) throws IOException {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "readable": { // Whether the path can be opened
                    try {
                        // Opening and immediately closing a descriptor is the whole test; any
                        // failure, including a null or missing path, yields false.
                        openDescriptor(call.argument("path")).close();
                    } catch (Exception e) { return false; }
                    return true;
                }
                case "location": {
                    String path = call.argument("path");
                    // 1. ExifInterface GPS
                    try {
                        // Each lookup opens its own descriptor, because the EXIF attempt closes
                        // its descriptor in finally before the fallback runs.
                        ParcelFileDescriptor fd = openDescriptor(path);
                        try {
                            float[] coordinates = new float[2];
                            // getLatLong fills the array as latitude, longitude and returns false
                            // when GPS tags are absent, in which case control falls through to the
                            // container metadata below.
                            if (new ExifInterface(fd.getFileDescriptor())
                                    .getLatLong(coordinates)) {
                                return MapsKt.<String, Object>mapOf(
                                        new Pair<>("latitude", (double) coordinates[0]),
                                        new Pair<>("longitude", (double) coordinates[1]));
                            }
                        } finally {
                            fd.close();
                        }
                    } catch (Exception ignored) {
                    }
                    // 2. Fallback, container metadata location (ISO 6709) METADATA_KEY_LOCATION
                    try {
                        // Reached when EXIF parsing threw or found no coordinates.
                        ParcelFileDescriptor fd = openDescriptor(path);
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(fd.getFileDescriptor());
                                String location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                                // A missing location key gives null; otherwise parseIsoLocation
                                // can still return null for a string it cannot parse.
                                return location != null ? parseIsoLocation(location) : null;
                            } finally {
                                retriever.release();
                            }
                        } finally {
                            fd.close();
                        }
                    } catch (Exception e) { return null; }
                }
                case "extractAudio": { // Decode the first audio track to a mono 16-bit wav; without one, read raw PCM from the atoms
                    String path = call.argument("path");
                    String wavPath = call.argument("wav");
                    // One descriptor serves both routes: the MediaExtractor reads it, and the same
                    // descriptor goes to the atom-reading fallback when no audio track is found.
                    ParcelFileDescriptor fd = openDescriptor(path);
                    try {
                        MediaExtractor x = new MediaExtractor();
                        try {
                            x.setDataSource(fd.getFileDescriptor());
                            int trackCount = x.getTrackCount();
                            ArrayList<String> mimes = new ArrayList<>(trackCount);
                            for (int k = 0; k < trackCount; k++) {
                                mimes.add(x.getTrackFormat(k).getString(MediaFormat.KEY_MIME));
                            }
                            Log.i("BirdID", "video tracks: " + mimes);
                            int t = -1;
                            // The first track whose MIME type starts with "audio/" is decoded;
                            // tracks with a null MIME type are skipped.
                            for (int k = 0; k < mimes.size(); k++) {
                                String mime = mimes.get(k);
                                if (mime != null && mime.startsWith("audio/")) {
                                    t = k;
                                    break;
                                }
                            }
                            // With no such track the reply is the fallback's result: a sample
                            // rate, or null when the container holds no readable 16-bit PCM.
                            if (t < 0) return extractAudioTrack(fd, wavPath);
                            x.selectTrack(t);
                            MediaFormat f = x.getTrackFormat(t);
                            // These are the container's values; the decoder's output format can
                            // replace them below, and the final values decide both the down-mix
                            // and the WAV header rate.
                            int rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            int channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            MediaCodec c = MediaCodec.createDecoderByType(
                                    f.getString(MediaFormat.KEY_MIME));
                            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                            // Set once end of stream has been queued; after that the loop only
                            // drains output until the decoder echoes the end-of-stream flag.
                            boolean inEnd = false;
                            try {
                                c.configure(f, null, null, 0);
                                c.start();
                                while (true) {
                                    if (!inEnd) {
                                        // Waits up to 10 ms for a free input buffer; a negative
                                        // index just skips feeding this round.
                                        int b = c.dequeueInputBuffer(10000);
                                        if (b >= 0) {
                                            ByteBuffer buf = c.getInputBuffer(b);
                                            // readSampleData returns a negative count once the
                                            // extractor is past the last sample, which is passed
                                            // to the decoder as an empty end-of-stream buffer.
                                            int n = x.readSampleData(buf, 0);
                                            if (n < 0) {
                                                c.queueInputBuffer(b, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                                inEnd = true;
                                            } else {
                                                c.queueInputBuffer(b, 0, n, x.getSampleTime(), 0);
                                                x.advance();
                                            }
                                        }
                                    }
                                    int o = c.dequeueOutputBuffer(info, 10000);
                                    // The decoded PCM layout can differ from the track format, so
                                    // rate and channel count are taken from the output format when
                                    // it is announced.
                                    if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                        rate = c.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                                        channels = c.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                                        continue;
                                    }
                                    // Other negative codes, such as try-again-later, carry no data
                                    // and are skipped.
                                    if (o < 0) continue;
                                    // Position and limit bound the valid bytes, so asShortBuffer,
                                    // which inherits the little-endian order, views exactly
                                    // info.size bytes as 16-bit samples.
                                    ByteBuffer out = c.getOutputBuffer(o).order(ByteOrder.LITTLE_ENDIAN);
                                    out.position(info.offset);
                                    out.limit(info.offset + info.size);
                                    if (info.size > 0) {
                                        // Pad with silence when the output timestamp is ahead of the samples written so far
                                        long frames = info.presentationTimeUs * rate / 1000000 - pcm.size() / 2;
                                        if (frames > rate / 100) pcm.write(new byte[(int) frames * 2]);
                                    }
                                    // A zero-size buffer, such as a bare end-of-stream one,
                                    // appends nothing because the down-mix sees no frames.
                                    writeDownmixedPcm(out.asShortBuffer(), channels, pcm);
                                    c.releaseOutputBuffer(o, false);
                                    // Only the decoder's end-of-stream flag ends the loop, so
                                    // every output queued before it is collected.
                                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                                }
                            } finally {
                                // stop can throw if the codec never reached the started state;
                                // catching it lets release still run.
                                try { c.stop(); } catch (Exception ignored) {}
                                c.release();
                            }
                            // The whole track is buffered in memory and written in one go with the
                            // final output rate.
                            writeWavFile(new File(wavPath), pcm.toByteArray(), rate);
                            // Returned as the reply so the caller knows the WAV's sample rate.
                            return rate;
                        } finally {
                            x.release();
                        }
                    } finally {
                        fd.close();
                    }
                }
                case "open": {
                    String path = call.argument("path");
                    // On success the session owns this descriptor and "close" closes it; if the
                    // session cannot be built, the descriptor is closed here and the exception
                    // rethrown, which produces an error reply.
                    ParcelFileDescriptor pfd = openDescriptor(path);
                    VideoSession session;
                    MediaFormat f;
                    try {
                        session = new VideoSession(pfd);
                        f = session.format;
                    } catch (Exception e) {
                        pfd.close();
                        throw e;
                    }
                    // The id is taken only after construction succeeds, so a failed open uses up
                    // no id.
                    int id = nextSessionId++;
                    sessions.put(id, session);
                    // Missing format keys are reported as 0; KEY_DURATION is in microseconds, so
                    // 12 345 678 µs becomes durationMs 12345.
                    Map<String, Object> info = MapsKt.<String, Object>mapOf(
                            new Pair<>("durationMs", f.containsKey(MediaFormat.KEY_DURATION)
                                    ? f.getLong(MediaFormat.KEY_DURATION) / 1000 : 0L),
                            new Pair<>("width", f.containsKey(MediaFormat.KEY_WIDTH)
                                    ? f.getInteger(MediaFormat.KEY_WIDTH) : 0),
                            new Pair<>("height", f.containsKey(MediaFormat.KEY_HEIGHT)
                                    ? f.getInteger(MediaFormat.KEY_HEIGHT) : 0),
                            new Pair<>("rotation", f.containsKey(MediaFormat.KEY_ROTATION)
                                    ? f.getInteger(MediaFormat.KEY_ROTATION) : 0));
                    // plus returns a new map with "id" added, leaving info unchanged.
                    return MapsKt.<String, Object>plus(info, new Pair<>("id", id));
                }
                case "next": {
                    // An unknown or already closed id yields a null reply rather than an error.
                    VideoSession s = sessions.get(call.argument("id"));
                    if (s == null) return null;
                    // Times arrive in milliseconds and are compared in microseconds against
                    // presentation timestamps; timeMs 2500 becomes 2 500 000 µs.
                    long from = 1000 * ((Number) call.argument("timeMs")).longValue();
                    // Without glimpseEveryMs no grayscale glimpses are made, and because colour
                    // samples are taken only inside the glimpse branch, sampleEveryMs then has no
                    // effect either.
                    Long luminanceIntervalUs = call.argument("glimpseEveryMs") != null
                            ? 1000 * ((Number) call.argument("glimpseEveryMs")).longValue() : null;
                    // The target long-edge lengths in pixels default to 320 for glimpses and 640
                    // for colour samples.
                    int luminanceEdge = call.argument("glimpseEdge") != null
                            ? (Integer) call.argument("glimpseEdge") : 320;
                    Long colorIntervalUs = call.argument("sampleEveryMs") != null
                            ? 1000 * ((Number) call.argument("sampleEveryMs")).longValue() : null;
                    int colorEdge = call.argument("sampleEdge") != null
                            ? (Integer) call.argument("sampleEdge") : 640;
                    int degrees = s.rotation;
                    MediaCodec c = s.codec;
                    MediaCodec.BufferInfo info = s.info;
                    // These lists belong to the session and grow across calls until a returned
                    // frame or the end-of-stream reply drains them.
                    List<Map<String, Object>> glimpses = s.glimpses;
                    List<Map<String, Object>> samples = s.samples;
                    while (!s.outputDone) {
                        // Fill input; decoding continues from where the previous call stopped
                        while (!s.inputDone) {
                            // A timeout of 0 feeds input only while buffers are free at once, so
                            // feeding never blocks the output drain.
                            int i = c.dequeueInputBuffer(0);
                            if (i < 0) break;
                            ByteBuffer buf = c.getInputBuffer(i);
                            int n = s.extractor.readSampleData(buf, 0);
                            if (n < 0) {
                                s.codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                s.inputDone = true;
                                break;
                            }
                            // The sample time becomes the presentation timestamp that comes back
                            // in info.presentationTimeUs for the decoded frame.
                            s.codec.queueInputBuffer(i, 0, n, s.extractor.getSampleTime(), 0);
                            s.extractor.advance();
                        }
                        // Waits up to 10 ms for output; a negative index (no frame yet, or a
                        // format change) loops back to feed more input.
                        int o = c.dequeueOutputBuffer(info, 10000);
                        if (o < 0) continue;
                        // Marks the stream finished but still processes this buffer, which may
                        // carry the last frame.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) s.outputDone = true;
                        {
                            // A frame is returned once it reaches [from]; glimpses are taken every glimpse interval before that
                            long pts = info.presentationTimeUs;
                            // decoding marks the frame to return: the first non-empty one at or
                            // after from. judging marks a due glimpse, either because at least the
                            // interval has passed since the last glimpse or because this frame is
                            // returned anyway. Example: with a 500 ms interval and the last
                            // glimpse at 1.0 s, a frame at 1.4 s is skipped and one at 1.5 s is
                            // glimpsed.
                            boolean decoding = info.size > 0 && pts >= from;
                            boolean judging = info.size > 0
                                    && luminanceIntervalUs != null && (decoding || pts - s.lastGlimpseUs >= luminanceIntervalUs);
                            if (decoding || judging) {
                                // If getOutputImage gives null, the buffer is released with no
                                // glimpse, sample or frame, and decoding moves on to the next
                                // output.
                                Image img = c.getOutputImage(o);
                                Map<String, Object> frame = null;
                                if (img != null) {
                                    if (judging) {
                                        // Y-plane grayscale thumbnail in the upright orientation
                                        Rect crop = img.getCropRect();
                                        Image.Plane y = img.getPlanes()[0];
                                        ByteBuffer buf = y.getBuffer();
                                        int rowStride = y.getRowStride(), pixelStride = y.getPixelStride();
                                        int w0 = crop.width(), h0 = crop.height();
                                        // At 90 or 270 degrees the upright image swaps width and
                                        // height, so the thumbnail is sized from the rotated
                                        // dimensions w1 × h1.
                                        boolean swapped = degrees == 90 || degrees == 270;
                                        int w1 = swapped ? h0 : w0, h1 = swapped ? w0 : h0;
                                        // Example: a 1920×1080 crop at 90 degrees gives w1 = 1080,
                                        // h1 = 1920, scale 320/1920 = 1/6 and a 180×320 thumbnail;
                                        // each dimension is at least 1.
                                        double scale = luminanceEdge / (double) Math.max(w1, h1);   // Long edge fixed to target value
                                        int w2 = Math.max(1, (int) (w1 * scale));
                                        int h2 = Math.max(1, (int) (h1 * scale));
                                        byte[] gray = new byte[w2 * h2];
                                        for (int y2 = 0; y2 < h2; y2++) {
                                            // Nearest-neighbour sampling at pixel centres: with
                                            // scale 1/6, output row 0 reads upright row (int)(0.5
                                            // × 6) = 3; clamping keeps indices inside the frame
                                            // when the arithmetic overshoots.
                                            int y3 = Math.clamp((int) ((y2 + 0.5) / scale), 0, h1 - 1);
                                            for (int x2 = 0; x2 < w2; x2++) {
                                                int x3 = Math.clamp((int) ((x2 + 0.5) / scale), 0, w1 - 1);
                                                int px, py; // Reverse mapping: upright coordinates → original frame coordinates
                                                switch (degrees) {
                                                    // At 90 degrees upright (x3, y3) comes from original
                                                    // column y3 and row h0 - 1 - x3, so upright (0, 0)
                                                    // reads the original bottom-left pixel.
                                                    case 90: px = y3; py = h0 - 1 - x3; break;
                                                    case 180: px = w0 - 1 - x3; py = h0 - 1 - y3; break;
                                                    case 270: px = w0 - 1 - y3; py = x3; break;
                                                    default: px = x3; py = y3;
                                                }
                                                // Offsets add the crop origin and use the row and
                                                // pixel strides, so padded or interleaved planes are
                                                // indexed in place without copying.
                                                gray[y2 * w2 + x2] = buf.get((crop.top + py) * rowStride + (crop.left + px) * pixelStride);
                                            }
                                        }
                                        glimpses.add(MapsKt.<String, Object>mapOf(
                                                new Pair<>("timeMs", pts / 1000.0), new Pair<>("width", w2),
                                                new Pair<>("height", h2), new Pair<>("luma", gray)));
                                        // Only frames that produced a glimpse move this mark; the
                                        // next glimpse interval is measured from here.
                                        s.lastGlimpseUs = pts;
                                        // Color sample on the same frame: upright crop, YUV to RGB (BT.601 integer arithmetic)
                                        if (colorIntervalUs != null && pts - s.lastSampleUs >= colorIntervalUs) {
                                            // Colour samples are taken only on glimpse frames, so
                                            // their spacing is at least the glimpse spacing even
                                            // when sampleEveryMs is shorter.
                                            Image.Plane[] planes = img.getPlanes();
                                            Image.Plane yPlane = planes[0], uPlane = planes[1], vPlane = planes[2];
                                            ByteBuffer yBuf = yPlane.getBuffer(), uBuf = uPlane.getBuffer(), vBuf = vPlane.getBuffer();
                                            double sampleScale = colorEdge / (double) Math.max(w1, h1);   // Long edge fixed to target value
                                            int sampleWidth = Math.max(1, (int) (w1 * sampleScale));
                                            int sampleHeight = Math.max(1, (int) (h1 * sampleScale));
                                            byte[] rgb = new byte[sampleWidth * sampleHeight * 3];
                                            int offset = 0;
                                            for (int y2 = 0; y2 < sampleHeight; y2++) {
                                                int y3 = Math.clamp((int) ((y2 + 0.5) / sampleScale), 0, h1 - 1);
                                                for (int x2 = 0; x2 < sampleWidth; x2++) {
                                                    int x3 = Math.clamp((int) ((x2 + 0.5) / sampleScale), 0, w1 - 1);
                                                    int px, py;
                                                    switch (degrees) {
                                                        case 90: px = y3; py = h0 - 1 - x3; break;
                                                        case 180: px = w0 - 1 - x3; py = h0 - 1 - y3; break;
                                                        case 270: px = w0 - 1 - y3; py = x3; break;
                                                        default: px = x3; py = y3;
                                                    }
                                                    int yy = (yBuf.get((crop.top + py) * yPlane.getRowStride() + (crop.left + px) * yPlane.getPixelStride()) & 0xFF) - 16;
                                                    // Chroma is read at half resolution in both
                                                    // directions (4:2:0 layout); luma pixel (5, 7) uses
                                                    // chroma position (2, 3), scaled by the U and V
                                                    // strides.
                                                    int u = (uBuf.get((crop.top + py) / 2 * uPlane.getRowStride() + (crop.left + px) / 2 * uPlane.getPixelStride()) & 0xFF) - 128;
                                                    int v = (vBuf.get((crop.top + py) / 2 * vPlane.getRowStride() + (crop.left + px) / 2 * vPlane.getPixelStride()) & 0xFF) - 128;
                                                    // Coefficients are scaled by 256 and the +128 rounds
                                                    // before the shift. Example: Y = 235, U = V = 128
                                                    // gives 298 × 219 + 128 = 65390, and 65390 >> 8 =
                                                    // 255, so that pixel becomes RGB 255, 255, 255.
                                                    rgb[offset++] = (byte) Math.clamp((298 * yy + 128 + 409 * v) >> 8, 0, 255);
                                                    rgb[offset++] = (byte) Math.clamp((298 * yy + 128 - 100 * u - 208 * v) >> 8, 0, 255);
                                                    rgb[offset++] = (byte) Math.clamp((298 * yy + 128 + 516 * u) >> 8, 0, 255);
                                                }
                                            }
                                            samples.add(MapsKt.<String, Object>mapOf(
                                                    new Pair<>("timeMs", pts / 1000.0), new Pair<>("width", sampleWidth),
                                                    new Pair<>("height", sampleHeight), new Pair<>("rgb", rgb)));
                                            // The sample interval is measured from the last
                                            // sampled frame, not from the last glimpse.
                                            s.lastSampleUs = pts;
                                        }
                                    }
                                    if (decoding) {
                                        // Raw Y/U/V planes with crop rectangle and strides
                                        Rect crop = img.getCropRect();
                                        Image.Plane[] planes = img.getPlanes();
                                        // Each plane is copied whole from its buffer's position to
                                        // its limit, padding included, so the receiver indexes the
                                        // bytes with the strides and crop values sent alongside.
                                        byte[] yBytes = new byte[planes[0].getBuffer().remaining()];
                                        planes[0].getBuffer().get(yBytes);
                                        byte[] uBytes = new byte[planes[1].getBuffer().remaining()];
                                        planes[1].getBuffer().get(uBytes);
                                        byte[] vBytes = new byte[planes[2].getBuffer().remaining()];
                                        planes[2].getBuffer().get(vBytes);
                                        // timeMs here is whole milliseconds (pts / 1000 on a
                                        // long), while glimpse and sample times are fractional.
                                        frame = MapsKt.<String, Object>mapOf(
                                                new Pair<>("timeMs", pts / 1000),
                                                new Pair<>("left", crop.left), new Pair<>("top", crop.top),
                                                new Pair<>("width", crop.width()), new Pair<>("height", crop.height()),
                                                new Pair<>("y", yBytes),
                                                new Pair<>("u", uBytes),
                                                new Pair<>("v", vBytes),
                                                new Pair<>("yRowStride", planes[0].getRowStride()),
                                                new Pair<>("uvRowStride", planes[1].getRowStride()),
                                                new Pair<>("uvPixelStride", planes[1].getPixelStride()));
                                    }
                                }
                                // All image data has been read or copied by now, so the buffer
                                // goes back to the decoder before the reply is built.
                                c.releaseOutputBuffer(o, false);
                                if (frame != null) {
                                    // Glimpses and samples collected since the last call are returned with the frame
                                    frame = new HashMap<>(frame);
                                    frame.put("glimpses", new ArrayList<>(glimpses));
                                    frame.put("samples", new ArrayList<>(samples));
                                    glimpses.clear();
                                    samples.clear();
                                    return frame;
                                }
                                // A frame that was only glimpsed does not end the call; decoding
                                // continues.
                                continue;
                            }
                        }
                        // Frames that are neither returned nor glimpsed are released unrendered.
                        c.releaseOutputBuffer(o, false);
                    }
                    // At the end of stream, glimpses and samples still held are returned without a frame
                    if (glimpses.isEmpty() && samples.isEmpty()) return null;
                    // Reached once outputDone is set. When nothing was pending the line above
                    // already replied null, and any later call on this session also gets null,
                    // because the loop is skipped and the lists are empty.
                    Map<String, Object> rest = MapsKt.<String, Object>mapOf(
                            new Pair<>("glimpses", new ArrayList<>(glimpses)),
                            new Pair<>("samples", new ArrayList<>(samples)));
                    glimpses.clear();
                    samples.clear();
                    return rest;
                }
                case "saveJpeg": {
                    // copyPixelsFromBuffer reads width × height × 4 bytes of rgba into the
                    // ARGB_8888 bitmap, whose in-memory byte order is R, G, B, A.
                    Bitmap bitmap = Bitmap.createBitmap(
                            ((Number) call.argument("width")).intValue(), ((Number) call.argument("height")).intValue(),
                            Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(call.argument("rgba")));
                    try (FileOutputStream out = new FileOutputStream((String) call.argument("path"))) {
                        // Quality is 88 on the 0–100 scale; JPEG stores no alpha.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
                    }
                    // recycle frees the pixel memory right away rather than waiting for garbage
                    // collection.
                    bitmap.recycle();
                    return null;
                }
                case "close": {
                    // The session is removed before its resources are released, so the id counts
                    // as closed even if a release throws; an unknown id is ignored.
                    VideoSession s = sessions.remove(call.argument("id"));
                    if (s != null) {
                        // stop is allowed to fail so that the codec, extractor and descriptor are
                        // still released.
                        try { s.codec.stop(); } catch (Exception ignored) {}
                        s.codec.release();
                        s.extractor.release();
                        s.descriptor.close();
                    }
                    return null;
                }
            }
        }
        // Method names with no case here, or a null name, produce Unit.INSTANCE as the reply
        // value.
        return Unit.INSTANCE;
    }

    /**
     * Down-mixes interleaved 16-bit PCM to mono 16-bit little-endian and appends it to [out].
     */
    public static void writeDownmixedPcm(ShortBuffer buffer, int channels, ByteArrayOutputStream out) throws IOException {
        // Samples are interleaved frame by frame (ch0, ch1, ...); integer division drops a
        // trailing partial frame.
        int frames = buffer.remaining() / channels;
        byte[] bytes = new byte[frames * 2];
        for (int frame = 0; frame < frames; frame++) {
            int sum = 0;
            for (int ch = 0; ch < channels; ch++) {
                sum += buffer.get(frame * channels + ch);
            }
            // The integer average truncates toward zero and stays within 16-bit range. Example:
            // the stereo frame (1000, -2000) sums to -1000, averages to -500 (0xFE0C) and is
            // written as bytes 0x0C, 0xFE.
            int mono = sum / channels;
            int index = frame * 2;
            bytes[index] = (byte) mono;
            bytes[index + 1] = (byte) (mono >> 8);
        }
        out.write(bytes);
    }

    // Fallback without a usable audio track: reads 16-bit PCM ('twos', 'sowt', 'lpcm') straight from the
    // MP4/MOV sample tables and writes it as a mono 16-bit wav. Returns the sample rate, or null if not readable.
    public static Integer extractAudioTrack(
            ParcelFileDescriptor pfd, String wavPath) throws IOException {
        // The reader is closed on every return path; findAtoms moves its position, and its channel
        // size bounds the top-level search.
        try (AtomReader r = new AtomReader(pfd)) {
            // Only the first moov box is examined; missing structure at any level below returns
            // null rather than throwing.
            Pair<Long, Long> moov = CollectionsKt.firstOrNull(findAtoms(r, 0L, r.channel.size(), "moov"));
            if (moov == null) return null;
            Pair<Long, Long> soundTrak = null;
            for (Pair<Long, Long> trak : findAtoms(r, moov.getFirst(), moov.getSecond(), "trak")) {
                // The sound track is the first trak whose handler type is "soun".
                if ("soun".equals(readHandlerType(r, trak.getFirst(), trak.getSecond()))) {
                    soundTrak = trak;
                    break;
                }
            }
            if (soundTrak == null) return null;
            Pair<Long, Long> mdia = findChildAtom(r, soundTrak, "mdia");
            if (mdia == null) return null;
            Pair<Long, Long> minf = findChildAtom(r, mdia, "minf");
            if (minf == null) return null;
            Pair<Long, Long> stbl = findChildAtom(r, minf, "stbl");
            if (stbl == null) return null;
            Pair<Long, Long> stsd = findChildAtom(r, stbl, "stsd");
            if (stsd == null) return null;
            // stsd: version+flags, entry count; first entry: size, codec type, then the AudioSampleEntry:
            // 6 reserved + dataRef(2) + version(2) + revision(2) + vendor(4),
            // V0/V1: channelCount, sampleSize, compressionId, packetSize, sampleRate 16.16;
            // V2: sample rate as double at +40, then channels, reserved, bits per channel, format flags.
            long entry = stsd.getFirst() + 8;  // Skip version/flags and entry count
            // Offsets count from the entry start: +4 is the codec type and +16 is the version that
            // selects the layout below.
            r.position = entry + 4;
            byte[] typeBytes = new byte[4];
            r.readFully(typeBytes);
            String type = new String(typeBytes, StandardCharsets.US_ASCII);
            r.position = entry + 16;
            byte[] versionBytes = new byte[2];
            r.readFully(versionBytes);
            int version = ByteBuffer.wrap(versionBytes).getShort() & 0xFFFF;
            // For versions 0 and 1 the byte order comes from the type alone, so "sowt" and "lpcm"
            // are read little-endian; version 2 overrides it from the format flags.
            boolean bigEndian = type.equals("twos");
            int rate, bits, channels;
            if (version == 2) {
                r.position = entry + 40;
                byte[] b = new byte[8];
                r.readFully(b);
                // The double is truncated to an int rate, so 44100.0 becomes 44100.
                rate = (int) Double.longBitsToDouble(ByteBuffer.wrap(b).getLong());
                channels = r.readInt();
                r.position += 4;  // reserved
                bits = r.readInt();
                bigEndian = (r.readInt() & 2) != 0;   // big-endian format flag
            } else {
                r.position = entry + 24;
                byte[] b = new byte[2];
                r.readFully(b);
                channels = ByteBuffer.wrap(b).getShort() & 0xFFFF;
                byte[] b1 = new byte[2];
                r.readFully(b1);
                bits = ByteBuffer.wrap(b1).getShort() & 0xFFFF;
                r.position = entry + 32;
                // The 16.16 fixed-point rate keeps only its integer part, so 0xAC440000 shifts to
                // 44100; the unsigned shift keeps a set top bit from making it negative.
                rate = r.readInt() >>> 16;
            }
            // Only 16-bit samples of these three types with at least one channel are accepted;
            // anything else is logged and yields null.
            if (!List.of("twos", "sowt", "lpcm").contains(type) || bits != 16 || channels < 1) {
                Log.i("BirdID", "sound " + type + ", " + bits + " bits, " + channels + " channels is not read");
                return null;
            }
            // Bytes per interleaved frame, used below when the sample tables give no usable size.
            int frameBytes = channels * 2;
            // stsz: sampleSize (non-zero means fixed size), sampleCount, then per-sample sizes
            Pair<Long, Long> stsz = findChildAtom(r, stbl, "stsz");
            if (stsz == null) return null;
            // +4 skips the version and flags.
            r.position = stsz.getFirst() + 4;
            int fixedSize = r.readInt();
            int count = r.readInt();
            int[] sizes = null;
            // A zero fixed size means a per-sample table follows; its length is checked against
            // the bytes left in the atom before allocating, so count 1000 needs 4000 bytes after
            // the count field.
            if (fixedSize == 0) {
                if (count < 0 || count * 4L > stsz.getSecond() - r.position) return null;
                sizes = new int[count];
                for (int i = 0; i < count; i++) sizes[i] = r.readInt();
            }
            // stsc: runs of (firstChunk, samplesPerChunk, descriptionIndex)
            Pair<Long, Long> stsc = findChildAtom(r, stbl, "stsc");
            if (stsc == null) return null;
            r.position = stsc.getFirst() + 4;
            int runCount = r.readInt();
            // Each run entry is 12 bytes; the third field, the sample-description index, is
            // skipped at +4.
            if (runCount < 0 || runCount * 12L > stsc.getSecond() - r.position) return null;
            ArrayList<Pair<Integer, Integer>> runs = new ArrayList<>(runCount);
            for (int i = 0; i < runCount; i++) {
                Integer firstChunk = r.readInt();
                Integer samplesPerChunk = r.readInt();
                r.position += 4;
                runs.add(new Pair<>(firstChunk, samplesPerChunk));
            }
            // Chunk offsets: stco (32-bit) or co64 (64-bit)
            ArrayList<Long> offsets;
            // stco is used when present; co64 is read only when no stco child exists.
            Pair<Long, Long> stco = findChildAtom(r, stbl, "stco");
            if (stco != null) {
                r.position = stco.getFirst() + 4;
                int n = r.readInt();
                if (n < 0 || n * 4L > stco.getSecond() - r.position) return null;
                offsets = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // The mask reads the 32-bit offset as unsigned, so offsets past 2 GiB stay
                    // positive.
                    offsets.add(r.readInt() & 0xFFFFFFFFL);
                }
            } else {
                Pair<Long, Long> co64 = findChildAtom(r, stbl, "co64");
                if (co64 == null) return null;
                r.position = co64.getFirst() + 4;
                int n = r.readInt();
                if (n < 0 || n * 8L > co64.getSecond() - r.position) return null;
                offsets = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    byte[] b = new byte[8];
                    r.readFully(b);
                    offsets.add(ByteBuffer.wrap(b).getLong());
                }
            }
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            // chunk is incremented before the lookup, so it is 1-based like stsc's firstChunk;
            // sample counts the samples of earlier chunks and indexes the size table.
            int chunk = 0;
            int sample = 0;
            for (long offset : offsets) {
                chunk++;
                // Last run whose first chunk is at or before this chunk
                Pair<Integer, Integer> run = null;
                // Searching from the end finds the last run that starts at or before this chunk.
                // Example: runs (1, 10) and (5, 4) give 10 samples for chunks 1 to 4 and 4 samples
                // from chunk 5 on.
                ListIterator<Pair<Integer, Integer>> iterator = runs.listIterator(runs.size());
                while (iterator.hasPrevious()) {
                    Pair<Integer, Integer> candidate = iterator.previous();
                    if (candidate.getFirst() <= chunk) {
                        run = candidate;
                        break;
                    }
                }
                // With no matching run, as with an empty stsc or one whose first run starts after
                // chunk 1, this throws instead of returning null, which produces an error reply.
                if (run == null) {
                    throw new NoSuchElementException("List contains no element matching the predicate.");
                }
                int samplesInChunk = run.getSecond();
                long chunkBytes = 0L;
                for (int i = 0; i < samplesInChunk; i++) {
                    int size;
                    int index = sample + i;
                    // Size precedence is the per-sample table when it covers the index, then a
                    // fixed size above 1, then one frame of channels × 2 bytes. Example: stereo
                    // with fixed size 1 and 1024 samples per chunk reads 4096 bytes.
                    if (sizes != null && index >= 0 && index < sizes.length) {
                        size = sizes[index];
                    } else if (fixedSize > 1) {
                        size = fixedSize;
                    } else {
                        size = frameBytes;
                    }
                    chunkBytes += size;
                }
                sample += samplesInChunk;
                // The chunk must lie wholly within the file before it is allocated and read;
                // otherwise the result is null.
                if (offset < 0 || chunkBytes < 0 || chunkBytes > r.channel.size() - offset) return null;
                byte[] data = new byte[(int) chunkBytes];
                r.position = offset;
                r.readFully(data);
                // The byte order chosen above decides how each pair of bytes becomes a sample
                // before down-mixing.
                ShortBuffer shorts = ByteBuffer.wrap(data)
                        .order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer();
                writeDownmixedPcm(shorts, channels, pcm);
            }
            // As on the decoder path, the rate is both the WAV header rate and the returned value.
            writeWavFile(new File(wavPath), pcm.toByteArray(), rate);
            return rate;
        }
    }

    // Lists the atoms of [type] between [start] and [end], as (data start, atom end) pairs
    public static ArrayList<Pair<Long, Long>> findAtoms(AtomReader r, long start, long end, String type) throws IOException {
        ArrayList<Pair<Long, Long>> list = new ArrayList<>();
        byte[] name = new byte[4];
        long size;
        // size is set from each header before the increment uses it, so the walk hops from sibling
        // to sibling; it stops when fewer than 8 header bytes remain before end.
        for (long position = start; position + 8 <= end; position += size) {
            r.position = position;
            // The masked read treats the size as unsigned 32-bit.
            size = r.readInt() & 0xFFFFFFFFL;
            r.readFully(name);
            long header;
            // A size of 1 means the real 64-bit size follows the name, which makes the header 16
            // bytes.
            if (size == 1) {  // 64-bit size
                byte[] ext = new byte[8];
                r.readFully(ext);
                size = ByteBuffer.wrap(ext).getLong();
                header = 16;
            } else {
                header = 8;
                // Size 0 means the atom runs to end, so the next step also ends the loop.
                if (size == 0) size = end - position;  // Extends to end
            }
            // A declared size smaller than its own header cannot be valid, so scanning stops and
            // only the atoms found so far are returned.
            if (size < header) break;
            if (new String(name, StandardCharsets.US_ASCII).equals(type)) {
                // Example: an atom at 100 with size 24 and an 8-byte header yields (108, 124), the
                // range its children or fields occupy.
                list.add(new Pair<>(position + header, position + size));
            }
        }
        return list;
    }

    // First child atom of [type] inside [parent], or null
    public static final Pair<Long, Long> findChildAtom(AtomReader r, Pair<Long, Long> parent, String type)
            throws IOException {
        // Searches only direct children, because findAtoms walks siblings and does not descend.
        return CollectionsKt.firstOrNull(findAtoms(r, parent.getFirst(), parent.getSecond(), type));
    }

    // Handler type of the track's mdia/hdlr atom (e.g. "soun"), or null
    public static String readHandlerType(AtomReader r, long start, long end) throws IOException {
        // start and end bound a trak's contents; only its first mdia, and that mdia's first hdlr,
        // are read.
        Pair<Long, Long> mdia = CollectionsKt.firstOrNull(findAtoms(r, start, end, "mdia"));
        if (mdia != null) {
            Pair<Long, Long> hdlr = CollectionsKt.firstOrNull(findAtoms(r, mdia.getFirst(), mdia.getSecond(), "hdlr"));
            if (hdlr != null) {
                // +8 skips the hdlr version/flags and the 4-byte pre-defined field, landing on the
                // handler type.
                r.position = hdlr.getFirst() + 8;
                byte[] type = new byte[4];
                r.readFully(type);
                return new String(type, StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    // Parses an ISO 6709 location ("+lat+lon...") into {latitude, longitude}, or null if invalid
    public static Map<String, Object> parseIsoLocation(String location) {
        // Anchored at the start; each coordinate is a sign and digits with optional decimals, and
        // anything after the longitude, such as altitude or a trailing slash, is ignored. Example:
        // "+12.5000-045.2500/" gives 12.5 and -45.25.
        Pattern pattern = Pattern.compile("^([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)");
        Matcher matcher = pattern.matcher(location);
        if (matcher.find(0)) {
            double latitude = Double.parseDouble(matcher.group(1));
            double longitude = Double.parseDouble(matcher.group(2));
            // The bounds are inclusive: a latitude of exactly 90 passes, while 90.5 returns null.
            if (!(Math.abs(latitude) > 90.0) && !(Math.abs(longitude) > 180.0)) {
                return MapsKt.<String, Object>mapOf(
                        new Pair<>("latitude", latitude), new Pair<>("longitude", longitude));
            }
        }
        return null;
    }

    // Writes mono 16-bit PCM as a wav file
    public static void writeWavFile(File file, byte[] pcm, int rate) throws IOException {
        // A fixed 44-byte little-endian header for uncompressed, single-channel, 16-bit PCM.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.UTF_8));
        // The RIFF chunk size counts everything after this field: the 36 remaining header bytes
        // plus the data.
        header.putInt(pcm.length + 36);
        header.put("WAVE".getBytes(StandardCharsets.UTF_8));
        header.put("fmt ".getBytes(StandardCharsets.UTF_8));
        header.putInt(16);
        header.putShort((short) 1);   // PCM
        header.putShort((short) 1);   // mono
        header.putInt(rate);
        // Example: at 16000 Hz, mono 16-bit audio takes 32000 bytes per second and 2 bytes per
        // frame.
        header.putInt(rate * 2);      // byte rate
        header.putShort((short) 2);   // block align
        header.putShort((short) 16);  // bits per sample
        header.put("data".getBytes(StandardCharsets.UTF_8));
        header.putInt(pcm.length);
        // The file is created or truncated, header and data are written in order, and the stream
        // is closed even on failure.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
    }

    // Opens a content:// URI or a file path read-only
    public final ParcelFileDescriptor openDescriptor(String path) throws FileNotFoundException {
        if (path.startsWith("content://")) {
            ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(Uri.parse(path), "r");
            if (descriptor == null) {
                // openFileDescriptor can return null, and that case is turned into an exception so
                // callers never receive null.
                throw new IllegalArgumentException("cannot open ".concat(path));
            }
            return descriptor;
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
