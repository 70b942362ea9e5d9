// Stand-in for the crash-report/analytics service; it does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
