/*
 * Opens the system share chooser: one path sends several files as generic binary streams with a
 * subject and text, the other sends plain text. Both title the chooser "Share " plus the title
 * plus "...".
 */
package com.rallabex.maps.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ShareUtils {
    public static void shareMultipleFiles(Context context, ArrayList<Uri> uriList,
                                          String title, String text) {
        // EXTRA_EMAIL gets a one-element array with an empty string, so no recipient is filled in.
        String to = "";

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.setType("application/octet-stream");

        shareIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{to});

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // With a null or empty list, no EXTRA_STREAM is attached and only the subject and text are
        // shared.
        if (uriList != null && !uriList.isEmpty()) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    uriList);
        }
        context.startActivity(Intent.createChooser(shareIntent,
                "Share " + title + "..."));
    }

    /**
     * Shares the files with empty body text.
     */
    public static void shareMultipleFiles(Context context, ArrayList<Uri> uriList,
                                          String title) {
        shareMultipleFiles(context, uriList, title, "");
    }

    public static void share(Context context, String title, String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sharingIntent, "Share " + title + "..."));

    }

}
