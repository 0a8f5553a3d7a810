// Stand-in for Google Maps, which is drawn by Google Play services that these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
