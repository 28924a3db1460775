package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.flutter.plugin.common.MethodChannel.Result;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends ChannelTest {

    @Test
    public void startedAppAnswersReadable() throws Exception {
        File video = file("clip.mp4", new byte[] {1, 2, 3});
        assertEquals(true, call("readable", "path", video.getPath()));
        assertEquals(false, call("readable", "path", video.getPath() + ".missing"));
    }

    /** Records what pick calls answer. */
    private final List<Object> picked = new ArrayList<>();

    private void pick() {
        activity.messenger.send("bird_identification/video", "pick", null, new Result() {
            @Override public void success(Object result) { picked.add(result); }
            @Override public void error(String code, String message, Object details) { picked.add(code); }
        });
    }

    @Test
    public void pickAnswersThePickedUriOrNull() {
        ShadowActivity shadow = shadowOf(activity);
        pick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("video/*", picker.getType());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/video/12")));
        pick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        pick();
        pick(); // a second pick answers the first with null
        assertEquals(Arrays.asList("content://media/video/12", null, null), picked);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy mode misreads the pixels
    public void saveJpegWritesThePixels() throws Exception {
        int[] colors = {Color.rgb(40, 200, 40), Color.rgb(128, 128, 128)};
        byte[] rgba = new byte[4 * 16 * 8];
        for (int p = 0; p < 16 * 8; p++) {
            int c = colors[p % 16 < 8 ? 0 : 1];
            rgba[4 * p] = (byte) Color.red(c);
            rgba[4 * p + 1] = (byte) Color.green(c);
            rgba[4 * p + 2] = (byte) Color.blue(c);
            rgba[4 * p + 3] = (byte) 255;
        }
        File jpeg = new File(activity.getCacheDir(), "frame.jpg");
        assertEquals(null, call("saveJpeg", "path", jpeg.getPath(), "width", 16, "height", 8, "rgba", rgba));
        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(16, saved.getWidth());
        assertEquals(8, saved.getHeight());
        for (int i = 0; i < 2; i++) {
            int got = saved.getPixel(2 + 12 * i, 4);
            assertTrue("pixel " + i + " is " + Integer.toHexString(got), Math.abs(Color.red(got) - Color.red(colors[i])) < 12
                    && Math.abs(Color.green(got) - Color.green(colors[i])) < 12 && Math.abs(Color.blue(got) - Color.blue(colors[i])) < 12);
        }
    }
}
