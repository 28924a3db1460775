// Stand-in for Flutter's MethodChannel.MethodCallHandler: takes the calls that arrive on a channel.
package N3;

import M3.MethodCall;
import M3.Result;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
}
