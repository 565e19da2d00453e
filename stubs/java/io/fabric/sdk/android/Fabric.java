// Stand-in for the Fabric SDK's entry point: the app starts its crash-reporting kit through it.
// No crash service is reachable here, so starting kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
