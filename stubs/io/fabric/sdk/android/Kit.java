package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit: a plain replacement with the members this app calls. A part of the
 * Fabric crash-reporting SDK that Fabric.with starts.
 */
public abstract class Kit {
}
