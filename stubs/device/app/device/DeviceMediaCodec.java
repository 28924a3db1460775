// Stand-in for the device's video decoder output, beside Robolectric's ShadowMediaCodec (which passes input
// through to output): getOutputImage sees the output buffer as a YUV 4:2:0 planar frame of the output format's
// width x height, cropped by its crop keys. The host answers null.
package app.device;

import android.graphics.Rect;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class DeviceMediaCodec extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    @Implementation
    protected Image getOutputImage(int index) {
        ByteBuffer data = codec.getOutputBuffer(index);
        MediaFormat f = codec.getOutputFormat();
        if (data == null || !f.containsKey(MediaFormat.KEY_WIDTH)) return null;
        int width = f.getInteger(MediaFormat.KEY_WIDTH), height = f.getInteger(MediaFormat.KEY_HEIGHT);
        int[] sizes = {width * height, width * height / 4, width * height / 4};
        if (data.remaining() < sizes[0] + sizes[1] + sizes[2]) return null;
        ByteBuffer[] planes = new ByteBuffer[3];
        int start = data.position();
        for (int i = 0; i < 3; i++) {
            ByteBuffer plane = data.duplicate();
            plane.position(start).limit(start + sizes[i]);
            planes[i] = plane.slice();
            start += sizes[i];
        }
        Rect crop = new Rect(f.getInteger(MediaFormat.KEY_CROP_LEFT, 0), f.getInteger(MediaFormat.KEY_CROP_TOP, 0),
                f.getInteger(MediaFormat.KEY_CROP_RIGHT, width - 1) + 1, f.getInteger(MediaFormat.KEY_CROP_BOTTOM, height - 1) + 1);
        return new MediaCodec.MediaImage(planes, new int[] {width, width / 2, width / 2}, new int[] {1, 1, 1},
                width, height, ImageFormat.YUV_420_888, true, 0, 0, 0, crop, 0);
    }
}
