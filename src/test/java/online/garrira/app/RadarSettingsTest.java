/*
 * Exercises the static settings helpers of TargetRadarService: how the home point and origin are
 * parsed and reported as JSON, which mixes of permissions, home point, notification switch, alert
 * circle and user pause make syncServiceState start or stop the service, and how the alert radius
 * and sound preset are normalised. Each step changes one setting and checks the outcome, so the
 * order within a test matters.
 */
package online.garrira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadarSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void radarSettingsParseHomePointAndDropInvalidOnes() {
        // Origin is trimmed and case-folded, a comma decimal separator is accepted and spaces
        // around numbers are dropped.
        TargetRadarService.saveRadarSettings(app, " HOME ", "50,45", " 30.5234 ");
        assertTrue(TargetRadarService.isHomeMode(app));
        Location home = TargetRadarService.getHomeLocation(app);
        assertEquals(50.45, home.getLatitude(), 1e-9);
        assertEquals(30.5234, home.getLongitude(), 1e-9);
        // Coordinates are written with six decimals, and notificationsEnabled is on by default.
        assertEquals("{\"origin\":\"home\",\"hasHome\":true,\"lat\":50.450000,\"lon\":30.523400,"
                + "\"notificationsEnabled\":true}", TargetRadarService.getRadarSettingsJson(app));

        // Latitude 91 is out of range, so the earlier valid home point is dropped rather than
        // kept; an origin other than home is not home mode.
        TargetRadarService.saveRadarSettings(app, "map", "91", "30");
        assertFalse(TargetRadarService.isHomeMode(app));
        assertFalse(TargetRadarService.hasHomePoint(app));
        assertNull(TargetRadarService.getHomeLocation(app));

        TargetRadarService.saveRadarSettings(app, "home", "50.45", "");
        assertFalse(TargetRadarService.hasHomePoint(app));
        // A home origin with no point reports hasHome false and zero coordinates.
        assertEquals("{\"origin\":\"home\",\"hasHome\":false,\"lat\":0.000000,\"lon\":0.000000,"
                + "\"notificationsEnabled\":true}", TargetRadarService.getRadarSettingsJson(app));
    }

    @Test
    public void syncServiceStateStartsOnlyWhenAllowed() {
        // No location permission and no home point: stopped.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The service may not run, so the call sends a stop for it instead of a start.
        TargetRadarService.syncServiceState(app, true);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(TargetRadarService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A home point stands in for location.
        TargetRadarService.saveRadarSettings(app, "home", "50.45", "30.52");
        // Location permission is still missing here, yet the home point lets the service start.
        TargetRadarService.syncServiceState(app, true);
        assertEquals(TargetRadarService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // Notifications off with the alert circle off: stopped.
        TargetRadarService.setNotificationsEnabled(app, false);
        TargetRadarService.syncServiceState(app, true);
        assertNull(shadowOf(app).getNextStartedService());

        // An active alert circle keeps the radar even with notifications off.
        TargetRadarService.saveAlertCircleSettings(app, 10, true, "alert_horn");
        TargetRadarService.syncServiceState(app, true);
        assertEquals(TargetRadarService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // A user pause holds until notifications are turned on again.
        TargetRadarService.setPausedByUser(app, true);
        // With false as the second argument the pause stays in force.
        TargetRadarService.syncServiceState(app, false);
        assertNull(shadowOf(app).getNextStartedService());
        TargetRadarService.setNotificationsEnabled(app, true);
        TargetRadarService.syncServiceState(app, false);
        assertEquals(TargetRadarService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // Without the notification permission: stopped.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Notification permission is needed whatever the home point or alert circle.
        TargetRadarService.syncServiceState(app, true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alertCircleSettingsClampRadiusAndKeepPreset() throws Exception {
        // 500 km is clamped to 200 and a blank preset falls back to alert_siren; a positive radius
        // makes the circle active.
        TargetRadarService.saveAlertCircleSettings(app, 500, true, " ");
        JSONObject json = new JSONObject(TargetRadarService.getAlertCircleSettingsJson(app));
        assertEquals(200, json.getInt("radiusKm"));
        assertEquals("alert_siren", json.getString("soundPreset"));
        assertTrue(TargetRadarService.isAlertCircleActive(app));

        // Choosing a file switches the preset to custom and keeps its display name.
        TargetRadarService.saveAlertSoundFile(app, "content://media/1", "horn.mp3");
        json = new JSONObject(TargetRadarService.getAlertCircleSettingsJson(app));
        assertEquals("custom", json.getString("soundPreset"));
        assertEquals("horn.mp3", json.getString("customName"));

        // Turning the circle off stops any sound and mutes alarms.
        TargetRadarService.saveAlertCircleSettings(app, -5, true, "alert_beep");
        // A negative radius clamps to 0, which turns the circle off.
        assertEquals(0, new JSONObject(TargetRadarService.getAlertCircleSettingsJson(app)).getInt("radiusKm"));
        assertFalse(TargetRadarService.isAlertCircleActive(app));
        assertTrue(TargetRadarService.isAlarmMuted());
    }
}
