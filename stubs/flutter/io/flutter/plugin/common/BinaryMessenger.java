// Stand-in for Flutter's BinaryMessenger (no registry serves Flutter): it keeps one handler per channel name
// and delivers the Dart side's calls, as method name and arguments, to the handler of their channel.
package io.flutter.plugin.common;

import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** Delivers the call [method]([arguments]) on [channel]; the handler answers through [result]. */
    public void send(String channel, String method, Object arguments, Result result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) throw new IllegalStateException("no handler on channel " + channel);
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
