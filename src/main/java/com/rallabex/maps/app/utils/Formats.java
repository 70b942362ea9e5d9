/*
 * Formats a distance given in meters as text with one decimal and a unit. Above 1000 of the base
 * unit it switches from meters to kilometers, or from feet to miles.
 */
package com.rallabex.maps.app.utils;

import java.text.DecimalFormat;

public class Formats {
    /**
     * Always one fraction digit and no grouping separators, using the default locale's decimal
     * symbol.
     */
    public static final DecimalFormat DECIMAL_DISTANCE_FORMAT = new DecimalFormat();

    static {
        DECIMAL_DISTANCE_FORMAT.setMinimumFractionDigits(1);
        DECIMAL_DISTANCE_FORMAT.setMaximumFractionDigits(1);
        DECIMAL_DISTANCE_FORMAT.setGroupingUsed(false);
    }

    public static String formatDistance(double distance, boolean showMetric) {
        double convertedDistance = convertToUnits(distance, showMetric);
        // Metric example: 1500 m first formats as 1500.0 m, then exceeds 1000 and becomes 1.5 km.
        // Imperial example: 500 m becomes about 1640.4 ft, which also exceeds 1000 and becomes
        // 1640.4 / 5280, shown as 0.3 mi.
        String strDistance = DECIMAL_DISTANCE_FORMAT.format(convertedDistance) + (showMetric ? " m" : " ft");
        if (convertedDistance > 1000) {
            strDistance = DECIMAL_DISTANCE_FORMAT.format(convertedDistance / (showMetric ? 1000 : 5280)) + (showMetric ? " km" : " mi");
        }
        return strDistance;
    }

    private static double convertToUnits(double distance, boolean showMetric) {
        double convertedDistance = distance;
        if (!showMetric) {
            convertedDistance = distance * 3.2808399f;
        }
        return convertedDistance;
    }
}
