package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;

public class ExtractAudioTest extends ChannelTest {

    private static byte[] atom(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size())
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(out.toByteArray()).array();
    }

    /** Big-endian ints (a full atom opens with 0, its version and flags). */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] pcm(ByteOrder order, int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * samples.length).order(order);
        for (int sample : samples) buffer.putShort((short) sample);
        return buffer.array();
    }

    /** A file of [mdat] (its data at offset 8) and a moov with one sound track of the given sample table. */
    private String movie(String name, byte[] mdat, byte[] entry, byte[] stsz, byte[] stsc, byte[] chunkOffsets) throws Exception {
        byte[] stbl = atom("stbl", atom("stsd", ints(0, 1), entry), stsz, stsc, chunkOffsets);
        byte[] moov = atom("moov", atom("trak", atom("mdia", atom("hdlr", ints(0, 0), "soun".getBytes(StandardCharsets.US_ASCII)),
                atom("minf", stbl))));
        return file(name, ByteBuffer.allocate(8 + mdat.length + moov.length).put(atom("mdat", mdat)).put(moov).array()).getPath();
    }

    private void assertWav(String wavPath, int rate, int... mono) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(wavPath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(rate, wav.getInt(24));
        assertEquals(2 * mono.length, wav.getInt(40));
        assertEquals(44 + 2 * mono.length, wav.capacity());
        for (int i = 0; i < mono.length; i++) assertEquals("sample " + i, mono[i], wav.getShort(44 + 2 * i));
    }

    @Test
    public void decodedStereoTrackBecomesMonoWav() throws Exception {
        int frames = 300;
        int[] stereo = new int[2 * frames], mono = new int[frames];
        for (int f = 0; f < frames; f++) {
            stereo[2 * f] = -100 * f;
            stereo[2 * f + 1] = 50 * f;
            mono[f] = -25 * f;
        }
        ShadowMediaExtractor.addTrack(media("song"), MediaFormat.createAudioFormat("audio/raw", 8000, 2),
                pcm(ByteOrder.LITTLE_ENDIAN, stereo));
        assertEquals(8000, call("extractAudio", "path", path("song"), "wav", path("song.wav")));
        assertWav(path("song.wav"), 8000, mono);
    }

    /** A version 0/1 sound sample entry. */
    private static byte[] entryV0(String type, int channels, int bits, int rate) {
        return ByteBuffer.allocate(36).putInt(36).put(type.getBytes(StandardCharsets.US_ASCII)).put(new byte[6])
                .putShort((short) 1).putShort((short) 0).putShort((short) 0).putInt(0)
                .putShort((short) channels).putShort((short) bits).putInt(0).putInt(rate << 16).array();
    }

    @Test
    public void rawLittleEndianPcmIsReadThroughChunkRuns() throws Exception {
        // Chunks of 2, 2 and 1 stereo frames; the third chunk stands before the second in mdat
        byte[] mdat = ByteBuffer.allocate(20)
                .put(pcm(ByteOrder.LITTLE_ENDIAN, 10, 30, -10, -30))
                .put(pcm(ByteOrder.LITTLE_ENDIAN, 500, 700))
                .put(pcm(ByteOrder.LITTLE_ENDIAN, 2, 4, 1000, 3000)).array();
        String movie = movie("sowt.mov", mdat, entryV0("sowt", 2, 16, 22050),
                atom("stsz", ints(0, 1, 5)), atom("stsc", ints(0, 2, 1, 2, 1, 3, 1, 1)), atom("stco", ints(0, 3, 8, 20, 16)));
        assertEquals(22050, call("extractAudio", "path", movie, "wav", path("sowt.wav")));
        assertWav(path("sowt.wav"), 22050, 20, -20, 3, 2000, 600);
    }

    @Test
    public void rawBigEndianPcmOfVersion2WithSampleSizes() throws Exception {
        byte[] entry = ByteBuffer.allocate(72).putInt(72).put("lpcm".getBytes(StandardCharsets.US_ASCII)).put(new byte[6])
                .putShort((short) 1).putShort((short) 2).putShort((short) 0).putInt(0)
                .putShort((short) 3).putShort((short) 16).putShort((short) -2).putShort((short) 0).putInt(65536).putInt(72)
                .putDouble(48000.0).putInt(1).putInt(0x7F000000).putInt(16).putInt(6).putInt(2).putInt(1).array();
        byte[] mdat = pcm(ByteOrder.BIG_ENDIAN, 1, -2, 300, 4000, -5000, 6);
        String movie = movie("lpcm.mov", mdat, entry, atom("stsz", ints(0, 0, 3, 4, 2, 6)),
                atom("stsc", ints(0, 2, 1, 2, 1, 2, 1, 1)), atom("co64", ints(0, 2, 0, 8, 0, 14)));
        assertEquals(48000, call("extractAudio", "path", movie, "wav", path("lpcm.wav")));
        assertWav(path("lpcm.wav"), 48000, 1, -2, 300, 4000, -5000, 6);
    }

    @Test
    public void unreadableSoundAnswersNull() throws Exception {
        String eightBit = movie("twos8.mov", new byte[4], entryV0("twos", 1, 8, 8000),
                atom("stsz", ints(0, 1, 4)), atom("stsc", ints(0, 1, 1, 4, 1)), atom("stco", ints(0, 1, 8)));
        assertNull(call("extractAudio", "path", eightBit, "wav", path("twos8.wav")));
        assertNull(call("extractAudio", "path", file("nomoov.mp4", atom("mdat", new byte[8])).getPath(), "wav", path("nomoov.wav")));
        assertNull(error);
        assertFalse(new File(path("twos8.wav")).exists() || new File(path("nomoov.wav")).exists());
    }
}
