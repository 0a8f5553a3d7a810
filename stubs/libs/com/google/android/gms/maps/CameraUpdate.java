// Stand-in for Google Maps, which is drawn by Google Play services that these machines lack: a
// camera move to a target (null keeps the target) and a zoom (NaN keeps the zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    /**
     * Public here; the Google Maps CameraUpdate exposes neither target nor zoom.
     */
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraUpdate(" + target + ", zoom " + zoom + ")";
    }
}
