package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class LocationTest extends ChannelTest {

    private static void assertLocation(double latitude, double longitude, Object answer) {
        assertEquals(latitude, (Double) ((Map<?, ?>) answer).get("latitude"), 1e-4);
        assertEquals(longitude, (Double) ((Map<?, ?>) answer).get("longitude"), 1e-4);
    }

    @Test
    public void exifGpsIsAnswered() throws Exception {
        // A JPEG holding only an Exif APP1 segment: IFD0 points to a GPS IFD of 37°46'29.64" N, 122°25'9.84" W
        ByteBuffer tiff = ByteBuffer.allocate(128).put("MM".getBytes()).putShort((short) 42).putInt(8)
                .putShort((short) 1).putShort((short) 0x8825).putShort((short) 4).putInt(1).putInt(26).putInt(0)
                .putShort((short) 4)
                .putShort((short) 1).putShort((short) 2).putInt(2).put(new byte[] {'N', 0, 0, 0})
                .putShort((short) 2).putShort((short) 5).putInt(3).putInt(80)
                .putShort((short) 3).putShort((short) 2).putInt(2).put(new byte[] {'W', 0, 0, 0})
                .putShort((short) 4).putShort((short) 5).putInt(3).putInt(104).putInt(0)
                .putInt(37).putInt(1).putInt(46).putInt(1).putInt(2964).putInt(100)
                .putInt(122).putInt(1).putInt(25).putInt(1).putInt(984).putInt(100);
        byte[] jpeg = ByteBuffer.allocate(4 + 2 + 6 + 128 + 2).putShort((short) 0xFFD8).putShort((short) 0xFFE1)
                .putShort((short) (2 + 6 + 128)).put("Exif\0\0".getBytes()).put(tiff.array()).putShort((short) 0xFFD9).array();
        assertLocation(37.7749, -122.4194, call("location", "path", file("gps.jpg", jpeg).getPath()));
    }

    @Test
    public void containerLocationElseNull() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(media("iso"), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+37.7749-122.4194/");
        assertLocation(37.7749, -122.4194, call("location", "path", path("iso")));
        ShadowMediaMetadataRetriever.addMetadata(media("far"), MediaMetadataRetriever.METADATA_KEY_LOCATION, "+37.7749-190.0000/");
        assertNull(call("location", "path", path("far")));
        ShadowMediaMetadataRetriever.addMetadata(media("text"), MediaMetadataRetriever.METADATA_KEY_LOCATION, "somewhere");
        assertNull(call("location", "path", path("text")));
        media("none");
        assertNull(call("location", "path", path("none")));
        assertNull(error);
    }
}
