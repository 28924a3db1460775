// Stand-in for Flutter's MethodChannel.Result: the answer to one call.
package M3;

public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
