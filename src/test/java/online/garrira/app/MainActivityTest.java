/*
 * Checks that opening MainActivity starts the radar service at once when permissions are in place,
 * and otherwise asks for them first and starts the service once the answer arrives.
 */
package online.garrira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithPermissionsStartsRadar() {
        // Fine location alone passes the start check; coarse stays ungranted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TargetRadarService.ACTION_START, started.getAction());
        assertEquals(TargetRadarService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launchWithoutPermissionsAsksThenStartsOnceAllowed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Three names are asked for: fine location, coarse location and notifications.
        assertEquals(3, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions.length);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // The arrays are empty because the activity rereads the permissions rather than the
        // answer; coarse location alone now passes.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(TargetRadarService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }
}
