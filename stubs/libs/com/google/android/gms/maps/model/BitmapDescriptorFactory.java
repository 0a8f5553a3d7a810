// Stand-in for Google Maps, which is drawn by Google Play services that these machines lack.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    /**
     * Needs no map initialization, unlike Google Maps.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
