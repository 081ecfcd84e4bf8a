// Stand-in for the Estimote SDK's EstimoteSDK: its debug logging switch. The stand-in logs nothing
// of its own, so the switch changes nothing.
package com.estimote.sdk;

public class EstimoteSDK {

    public static void enableDebugLogging(boolean enable) {
    }
}
