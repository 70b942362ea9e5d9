/*
 * Sends named events to the Crashlytics Answers service as content-view events. The content type
 * field tells views apart from clicks. Each call builds a new ContentViewEvent and logs it through
 * the shared Answers instance.
 */
package com.rallabex.maps.app.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

public class Analytics {
    public static final String EVENT_MAP_SELECTED = "event_map_selected";
    public static final String EVENT_LOCATION_CLICKED = "event_location_clicked";
    private static final String TYPE_VIEW = "type_view";
    private static final String TYPE_CLICK = "type_click";

    /**
     * Logs tag as a view: the tag becomes the content name and type_view the content type.
     */
    public static void trackEvent(String tag) {
        Answers.getInstance().logContentView(
                new ContentViewEvent()
                        .putContentName(tag)
                        .putContentType(TYPE_VIEW));
    }

    /**
     * Works like trackEvent but sets type_click as the content type, so a click and a view with
     * the same tag are recorded as different kinds.
     */
    public static void trackClickEvent(String tag) {
        Answers.getInstance().logContentView(
                new ContentViewEvent()
                        .putContentName(tag)
                        .putContentType(TYPE_CLICK));
    }
}
