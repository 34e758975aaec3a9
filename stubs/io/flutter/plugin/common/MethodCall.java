// Stand-in for the Flutter engine's MethodCall: the name of a method that the Flutter side calls.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;

    public MethodCall(String method) {
        this.method = method;
    }
}
