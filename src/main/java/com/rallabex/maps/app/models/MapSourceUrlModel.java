/*
 * Declares an empty class with no fields or behaviour.
 */
package com.rallabex.maps.app.models;

public class MapSourceUrlModel {
}
