package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics crash reporting: a plain replacement with the members this app calls.
 * A Fabric kit that reports nothing, as there is no report server here.
 */
public class Crashlytics extends Kit {
}
