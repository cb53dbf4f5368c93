/*
 * Stand-in for the watch maker's accessory SDK, which no registry serves: only the members that
 * the app calls. See WatchDevice for the watch it talks to.
 */
package com.samsung.android.sdk.accessory;

/** The app on the watch that an agent can connect to. */
public class SAPeerAgent {
}
