/*
 * Exposes a static initialize hook that receives an Activity; its body is empty, so calling it has
 * no effect.
 */
package com.rallabex.maps.app;

import android.app.Activity;

public class AdManager {

    public static void initialize(Activity activity) {
    }
}
