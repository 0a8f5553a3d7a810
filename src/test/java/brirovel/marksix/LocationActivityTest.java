/*
 * Builds LocationActivity, reads its private mMap by reflection, and checks what the activity
 * asked of the map: markers, the my-location layer and camera moves, which the map keeps in the
 * public lists and fields used here. One test starts with a location fix and the permission
 * granted, the other with neither.
 */
package brirovel.marksix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

@RunWith(AppTestRunner.class)
public class LocationActivityTest {
    private LocationActivity activity;

    private GoogleMap start() throws Exception {
        activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // done holds at once, so this gives just three short rounds and a second of looper time
        // for posted work.
        Device.runUntil(() -> true);
        Field map = LocationActivity.class.getDeclaredField("mMap");
        map.setAccessible(true);
        return (GoogleMap) map.get(activity);
    }

    /** The last camera move that set a target. */
    private CameraUpdate lastCamera(GoogleMap map) {
        CameraUpdate last = null;
        // Moves with no target are passed over; null means the camera never got a target.
        for (CameraUpdate update : map.cameraUpdates)
            last = update.target != null ? update : last;
        return last;
    }

    @Test
    public void withALastFixTheCameraGoesThereAmongTheOutlets() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(locations);
        // Every provider gets the same enabled fix, so the activity finds it whichever provider it
        // asks.
        for (String provider : locations.getAllProviders()) {
            shadow.setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(22.28);
            fix.setLongitude(114.16);
            shadow.simulateLocation(fix);
        }
        GoogleMap map = start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertTrue(map.myLocationEnabled);
        assertEquals(87, map.markers.size());
        assertEquals("西區卑路乍街", map.markers.get(0).title);
        assertEquals(R.drawable.hkjc, map.markers.get(0).icon.resourceId);
        // Markers 0 and 4 carry different icons, which checks that both kinds are placed.
        assertEquals(R.drawable.hkjcstar, map.markers.get(4).icon.resourceId);
        assertEquals(22.28, lastCamera(map).target.latitude, 1e-9);
        // The camera goes to the fix at zoom 10.
        assertEquals(10f, lastCamera(map).zoom, 0f);
    }

    @Test
    public void withoutPermissionItAsksAndOnAGrantCentresOnTheDefaultPoint() throws Exception {
        GoogleMap map = start();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(map.myLocationEnabled);
        assertEquals(null, lastCamera(map));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The test calls the result callback itself with request code 1, as the system would after
        // the dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.myLocationEnabled);
        assertEquals(22.3183, lastCamera(map).target.latitude, 1e-9);
        // The zoom stays NaN on this move, unlike the zoom of 10 used when there is a fix.
        assertTrue(Float.isNaN(lastCamera(map).zoom));
    }
}
