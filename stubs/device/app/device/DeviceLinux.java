// Stand-in for the device's dup(2), which the host leaves unanswered (Os.dup gives null): it duplicates the
// descriptor the way the host's ParcelFileDescriptor.dup does. The rest stays with Robolectric's ShadowLinux.
package app.device;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux")
public class DeviceLinux extends ShadowLinux {
    @Implementation
    protected FileDescriptor dup(FileDescriptor descriptor) throws ErrnoException {
        try {
            return ParcelFileDescriptor.dup(descriptor).getFileDescriptor();
        } catch (IOException e) {
            throw new ErrnoException("dup", OsConstants.EBADF);
        }
    }
}
