// Stand-in for the crash-report/analytics service; it does nothing.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logContentView(ContentViewEvent event) {
    }
}
