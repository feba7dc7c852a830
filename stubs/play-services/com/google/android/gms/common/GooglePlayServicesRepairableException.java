// Stand-in for Google Play services' exception: a recoverable error reaching Google Play.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
