package online.garrira.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: asks for the permissions the radar needs and starts it. The radar itself lives
 * in TargetRadarService and its notification.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        if (!TargetRadarService.isLocationPermissionGranted(this)) {
            missing.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Always granted before API 33, so this asks only where the permission exists.
        if (!TargetRadarService.isNotificationPermissionGranted(this))
            missing.add(android.Manifest.permission.POST_NOTIFICATIONS);
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), 1);
        TargetRadarService.syncServiceState(this, true);
    }

    /**
     * The radar starts once the answer allows it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TargetRadarService.syncServiceState(this, true);
    }
}
