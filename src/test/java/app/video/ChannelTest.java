package app.video;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zhongyuwang.bird_identification.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel.Result;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as Android does, from the manifest's launcher activity, and calls its channel as Dart does. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTest {
    protected MainActivity activity;
    protected String error;

    @Before
    public void launch() throws Exception {
        // Media registered for a test file's content is found through any descriptor on that file
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                FileChannel channel = new FileInputStream(descriptor).getChannel();
                ByteBuffer content = ByteBuffer.allocate((int) channel.size());
                channel.read(content, 0);
                return new String(content.array(), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        activity = (MainActivity) Robolectric.buildActivity(type, main).setup().get();
    }

    /** Sends [method] with the arguments given as key, value, ... and waits for the answer on the main looper. */
    protected Object call(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        error = null;
        activity.messenger.send("bird_identification/video", method, arguments, new Result() {
            @Override public void success(Object result) { answer[0] = result; answered[0] = true; }
            @Override public void error(String code, String message, Object details) { error = code + ": " + message; answered[0] = true; }
        });
        for (long end = System.currentTimeMillis() + 20000; !answered[0] && System.currentTimeMillis() < end; Thread.sleep(2)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(method + " did not answer", answered[0]);
        return answer[0];
    }

    /** A file whose content names it to the media shadows, and the DataSource that they know it by. */
    protected DataSource media(String name) throws IOException {
        file(name, name.getBytes(StandardCharsets.ISO_8859_1));
        return DataSource.toDataSource(name);
    }

    protected String path(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath();
    }

    protected File file(String name, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }
}
