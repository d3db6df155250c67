/*
 * Runs the whole app once in Robolectric against a live feed and prints each change to the radar
 * and alarm notifications, then turns on the mini-map and saves its picture as a PNG. System
 * properties choose between a home point and a simulated GPS reading, and optionally set the alert
 * circle. printChanges idles the main looper, compares each notification's summary line with the
 * last one printed and sleeps 200 ms, so it serves as both the wait and the log.
 */
package online.garrira.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host, Robolectric, against the feed stand-in (see README). Not named as a
 * test, so the plain test command leaves it out. It does the user's and the device's part only:
 * grants the permissions, saves the given settings as the settings screen would, gives the GPS fix,
 * opens MainActivity, starts the service it asked for and prints what the app posts.
 * Properties: radar.origin (gps or home), radar.lat, radar.lon, radar.radiusKm, radar.sound,
 * radar.seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Any value other than home takes the GPS branch.
        String origin = System.getProperty("radar.origin", "gps");
        String lat = System.getProperty("radar.lat");
        String lon = System.getProperty("radar.lon");
        if ("home".equals(origin)) {
            // The point is stored as text and parsed by the service, so bad numbers leave it
            // without a home point rather than failing here.
            TargetRadarService.saveRadarSettings(app, origin, lat, lon);
        } else if (lat != null && lon != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(lat));
            fix.setLongitude(Double.parseDouble(lon));
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        String radius = System.getProperty("radar.radiusKm");
        // The alert circle is saved only when a radius is given; sound defaults to on and the
        // preset to none.
        if (radius != null) {
            TargetRadarService.saveAlertCircleSettings(app, Integer.parseInt(radius),
                    Boolean.parseBoolean(System.getProperty("radar.sound", "true")), null);
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records the start request instead of running the service, so the run builds
        // the service from that very intent; null means MainActivity chose not to start it.
        Intent asked = shadowOf(app).getNextStartedService();
        System.out.println("MainActivity asked for: " + asked);
        if (asked == null)
            return;
        ServiceController<TargetRadarService> service =
                Robolectric.buildService(TargetRadarService.class, asked).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, String> shown = new HashMap<>();
        // Watch time comes from radar.seconds, 25 s by default; each pass takes at least 200 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("radar.seconds", 25);
        while (System.currentTimeMillis() < end) {
            printChanges(nm, shown);
        }

        // A second start command, as the notification's mini-map button would send.
        service.withIntent(new Intent(app, TargetRadarService.class)
                .setAction(TargetRadarService.ACTION_TOGGLE_MINIMAP)).startCommand(0, 2);
        Bitmap picture = null;
        // Up to 100 passes, at least 20 s, for the picture to appear in the radar notification's
        // extras.
        for (int i = 0; i < 100 && picture == null; i++) {
            printChanges(nm, shown);
            Notification n = shadowOf(nm).getNotification(TargetRadarService.NOTIF_ID);
            picture = n == null ? null : n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        }
        printChanges(nm, shown);
        if (picture != null) {
            // Relative to the working directory; the target directory must already exist, or the
            // stream throws.
            File png = new File("target/minimap.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Mini-map: " + png.getAbsolutePath());
        } else {
            System.out.println("Mini-map: not drawn");
        }
        service.destroy();
    }

    private static void printChanges(NotificationManager nm, Map<Integer, String> shown)
            throws InterruptedException {
        // Runs whatever the service has queued on the main thread before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] { TargetRadarService.NOTIF_ID, TargetRadarService.ALARM_NOTIF_ID }) {
            Notification n = shadowOf(nm).getNotification(id);
            // Title, text, sub-text and action titles joined with bars; a missing extra prints as
            // null.
            String line = n == null ? "(none)" : n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                    + " | " + actionTitles(n);
            // A notification not yet posted counts as (none), so nothing prints until one first
            // appears or one goes away.
            if (!line.equals(shown.getOrDefault(id, "(none)"))) {
                shown.put(id, line);
                System.out.println((id == TargetRadarService.NOTIF_ID ? "[radar] " : "[alarm] ") + line);
            }
        }
        // Paces the callers' loops.
        Thread.sleep(200);
    }

    private static String actionTitles(Notification n) {
        StringBuilder sb = new StringBuilder();
        // Actions are optional; a notification without them gives an empty string.
        if (n.actions != null)
            for (Notification.Action a : n.actions)
                sb.append('[').append(a.title).append(']');
        return sb.toString();
    }
}
