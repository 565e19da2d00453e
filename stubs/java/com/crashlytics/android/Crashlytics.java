// Stand-in for the Crashlytics crash-reporting SDK: the kit handed to Fabric.with. Plain, reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
