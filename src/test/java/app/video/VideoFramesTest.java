package app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;

public class VideoFramesTest extends ChannelTest {

    /** Registers raw YUV 4:2:0 frames at 10 frames a second under [name], cropped to all but the last two rows. */
    private String video(String name, int width, int height, int rotation, byte[] frames) throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat("video/raw", width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        format.setLong(MediaFormat.KEY_DURATION, 500_000);
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        format.setInteger(MediaFormat.KEY_CROP_LEFT, 0);
        format.setInteger(MediaFormat.KEY_CROP_TOP, 0);
        format.setInteger(MediaFormat.KEY_CROP_RIGHT, width - 1);
        format.setInteger(MediaFormat.KEY_CROP_BOTTOM, height - 3);
        ShadowMediaExtractor.addTrack(media(name), format, frames);
        return path(name);
    }

    private static Object get(Object map, String key) {
        return ((Map<?, ?>) map).get(key);
    }

    @Test
    public void openNextAndClose() throws Exception {
        // Five 8x8 frames: Y(x, y) = 81 + 20k + x + 8y in frame k, U = 90, V = 240 (BT.601 red where Y = 81)
        byte[] frames = new byte[5 * 96];
        for (int k = 0; k < 5; k++) {
            for (int i = 0; i < 64; i++) frames[96 * k + i] = (byte) (81 + 20 * k + i);
            Arrays.fill(frames, 96 * k + 64, 96 * k + 80, (byte) 90);
            Arrays.fill(frames, 96 * k + 80, 96 * k + 96, (byte) 240);
        }
        Object opened = call("open", "path", video("frames", 8, 8, 0, frames));
        assertEquals(Map.of("id", 1, "durationMs", 500L, "width", 8, "height", 8, "rotation", 0), opened);

        Object frame = call("next", "id", 1, "timeMs", 200, "glimpseEveryMs", 100, "glimpseEdge", 4,
                "sampleEveryMs", 200, "sampleEdge", 8);
        assertEquals(200L, get(frame, "timeMs"));
        assertArrayEquals(Arrays.copyOfRange(frames, 192, 256), (byte[]) get(frame, "y"));
        assertArrayEquals(Arrays.copyOfRange(frames, 256, 272), (byte[]) get(frame, "u"));
        assertArrayEquals(Arrays.copyOfRange(frames, 272, 288), (byte[]) get(frame, "v"));
        assertEquals(List.of(0, 0, 8, 6, 8, 4, 1), Arrays.stream(new String[] {"left", "top", "width", "height",
                "yRowStride", "uvRowStride", "uvPixelStride"}).map(key -> get(frame, key)).toList());
        // Glimpses every 100 ms up to the frame: the 8x6 crop halved, pixels from odd rows and columns
        List<?> glimpses = (List<?>) get(frame, "glimpses");
        assertEquals(List.of(0.0, 100.0, 200.0), glimpses.stream().map(g -> get(g, "timeMs")).toList());
        byte[] luma = new byte[12];
        for (int i = 0; i < 12; i++) luma[i] = (byte) (81 + 40 + 16 * (i / 4) + 8 + 2 * (i % 4) + 1);
        assertEquals(4, get(glimpses.get(2), "width"));
        assertEquals(3, get(glimpses.get(2), "height"));
        assertArrayEquals(luma, (byte[]) get(glimpses.get(2), "luma"));
        // RGB samples every 200 ms, upright 8x6
        List<?> samples = (List<?>) get(frame, "samples");
        assertEquals(List.of(0.0, 200.0), samples.stream().map(s -> get(s, "timeMs")).toList());
        byte[] rgb = (byte[]) get(samples.get(0), "rgb");
        assertEquals(8 * 6 * 3, rgb.length);
        assertArrayEquals(new byte[] {(byte) 255, 0, 0}, Arrays.copyOf(rgb, 3));

        Object following = call("next", "id", 1, "timeMs", 0, "glimpseEveryMs", 100);
        assertEquals(300L, get(following, "timeMs"));
        assertEquals(1, ((List<?>) get(following, "glimpses")).size());
        assertEquals(400L, get(call("next", "id", 1, "timeMs", 0), "timeMs"));
        assertNull(call("next", "id", 1, "timeMs", 0));

        call("open", "path", path("frames"));
        assertNull(call("close", "id", 2));
        assertNull(call("next", "id", 2, "timeMs", 0));

        // Past the last frame: the glimpses taken on the way come back without a frame, then null
        call("open", "path", path("frames"));
        Object rest = call("next", "id", 3, "timeMs", 1000, "glimpseEveryMs", 200);
        assertEquals(List.of(0.0, 200.0, 400.0),
                ((List<?>) get(rest, "glimpses")).stream().map(g -> get(g, "timeMs")).toList());
        assertNull(get(rest, "y"));
        assertNull(call("next", "id", 3, "timeMs", 1000, "glimpseEveryMs", 200));
    }

    @Test
    public void glimpsesAreTurnedUpright() throws Exception {
        // One 4x4 frame, cropped to its top 4x2 rows (1..4 over 5..8), rotated 90 degrees
        byte[] frame = new byte[24];
        for (int i = 0; i < 16; i++) frame[i] = (byte) (i + 1);
        call("open", "path", video("rotated", 4, 4, 90, frame));
        Object decoded = call("next", "id", 1, "timeMs", 0, "glimpseEveryMs", 100, "glimpseEdge", 4);
        Object glimpse = ((List<?>) get(decoded, "glimpses")).get(0);
        assertEquals(List.of(2, 4), List.of(get(glimpse, "width"), get(glimpse, "height")));
        assertArrayEquals(new byte[] {5, 1, 6, 2, 7, 3, 8, 4}, (byte[]) get(glimpse, "luma"));
    }

    @Test
    public void openWithoutVideoTrackIsAnError() throws Exception {
        assertNull(call("open", "path", file("silent.mp4", new byte[] {0, 0, 0, 8}).getPath()));
        assertTrue(error, error.startsWith("video_error: java.io.IOException"));
    }
}
