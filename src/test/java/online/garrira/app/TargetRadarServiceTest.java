/*
 * Drives TargetRadarService end to end in Robolectric: a local HTTP server serves targets.json and
 * hidden.json from a temporary directory, each test writes the feed it wants, starts the service
 * by intent with a GPS reading or a home point, and waits for the radar or alarm notification to
 * show the expected text. Further ACTION_START intents ask for extra polls, so a test can change
 * the feed and see the next result. The feed address comes from the garrira.feed property, which
 * setUp resets. tearDown waits for the service's scheduler so nothing posts into the next test.
 */
package online.garrira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.FeedServer;

/**
 * The radar service started by intent, fed by the stand-in in stubs/ through garrira.feed. The
 * reference point is 50.45, 30.52; the target at 50.52, 30.60 lies 9.6 km to the north-east.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetRadarServiceTest {

    private static final double LAT = 50.45;
    private static final double LON = 30.52;
    /**
     * Shared by the whole class: one server on a free port, serving files from this directory.
     */
    private static Path feedDir;
    private static HttpServer feed;

    private Application app;
    private NotificationManager nm;
    private ServiceController<TargetRadarService> service;
    /**
     * Simulated clock for readings, only ever advanced, so each new reading is later than the
     * last.
     */
    private long fixClockNanos;
    /**
     * Players may be created from the service's sound thread, hence the synchronized list.
     */
    private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startFeed() throws Exception {
        feedDir = Files.createTempDirectory("feed");
        feed = FeedServer.start(0, feedDir);
    }

    @AfterClass
    public static void stopFeed() {
        feed.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Reset for each test because some tests point it at a socket that never answers.
        System.setProperty("garrira.feed", "http://127.0.0.1:" + feed.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // Only notifications are granted here; location is granted per test, so home tests run
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The mute is static; a stop in an earlier test must not silence this one.
        java.lang.reflect.Field muted = TargetRadarService.class.getDeclaredField("alarmMutedUntilMs");
        muted.setAccessible(true);
        muted.setLong(null, 0L);
        // Removing both files makes the feed fail until a test writes one, and drops hiding rules
        // left by earlier tests.
        Files.deleteIfExists(feedDir.resolve("targets.json"));
        Files.deleteIfExists(feedDir.resolve("hidden.json"));
        // Every sound source reports 1000 ms long and ready without delay, so players can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Collects each player as it is made; awaitPlayer reads the first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null)
            stop(service);
    }

    /** Waits for a poll still under way, so it posts nothing into the next test. */
    private static void stop(ServiceController<TargetRadarService> controller) throws Exception {
        java.lang.reflect.Field field = TargetRadarService.class.getDeclaredField("scheduler");
        field.setAccessible(true);
        // Read before destroy, since it is needed afterwards to wait on.
        ExecutorService scheduler = (ExecutorService) field.get(controller.get());
        controller.destroy();
        if (scheduler != null)
            scheduler.awaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Builds one feed entry; the displayed name comes from the icon, not name_uk, as the expected
     * texts show.
     */
    private static String target(String id, String icon, double lat, double lon, int count) {
        return "{\"id\":\"" + id + "\",\"icon\":\"" + icon + "\",\"name_uk\":\"Невідомо\",\"lat\":" + lat
                + ",\"lon\":" + lon + ",\"count\":" + count + "}";
    }

    private static void writeFeed(String hidden, String... targets) throws Exception {
        // targets.json is rewritten on every call; hidden.json only when given, otherwise what
        // setUp or an earlier write left stays.
        Files.write(feedDir.resolve("targets.json"),
                ("{\"targets\":[" + String.join(",", targets) + "]}").getBytes(StandardCharsets.UTF_8));
        if (hidden != null)
            Files.write(feedDir.resolve("hidden.json"), hidden.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A negative age dates the reading into the future.
     */
    private void gpsFix(double lat, double lon, float accuracy, long ageMs) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - ageMs);
        // Fixes 20 s apart, so the 15 s update interval lets each one through.
        fix.setElapsedRealtimeNanos(fixClockNanos += 20_000_000_000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Lets the main looper deliver the reading before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startGps() {
        // Granted before the first reading, so a location exists when the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gpsFix(LAT, LON, 10f, 0);
        start();
    }

    private void startHome() {
        TargetRadarService.saveRadarSettings(app, "home", String.valueOf(LAT), String.valueOf(LON));
        start();
    }

    private void start() {
        // create() then a first start command with startId 1; later commands use 2.
        service = Robolectric.buildService(TargetRadarService.class,
                new Intent(app, TargetRadarService.class).setAction(TargetRadarService.ACTION_START))
                .create().startCommand(0, 1);
    }

    /** Each ACTION_START asks the service for one more poll. */
    private void send(String action) {
        service.withIntent(new Intent(app, TargetRadarService.class).setAction(action)).startCommand(0, 2);
    }

    private Notification await(int id, Predicate<Notification> ready) throws InterruptedException {
        Notification n = null;
        // Up to 200 rounds of 50 ms, about 10 s, idling the main looper each round so queued posts
        // land.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            n = shadowOf(nm).getNotification(id);
            if (n != null && ready.test(n))
                return n;
            Thread.sleep(50);
        }
        // The failure names the last notification seen, which tells a wrong state apart from none.
        throw new AssertionError("not shown: " + (n == null ? "nothing" : title(n) + " | " + text(n)));
    }

    private Notification awaitRadar(String titlePart) throws InterruptedException {
        // An empty part matches any radar notification.
        return await(TargetRadarService.NOTIF_ID, n -> title(n).contains(titlePart));
    }

    /** The sound plays on its own thread. */
    private MediaPlayer awaitPlayer() throws InterruptedException {
        // Waits up to 5 s for the first player to begin.
        for (int i = 0; i < 100 && (players.isEmpty() || !players.get(0).isPlaying()); i++)
            Thread.sleep(50);
        assertTrue(players.get(0).isPlaying());
        return players.get(0);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void radarFromGpsShowsNearestTarget() throws Exception {
        // g2, three targets far to the south-west, counts in the total but is not the nearest: 1 +
        // 3 = 4.
        writeFeed(null, target("g1", "ic_shahed", 50.52, 30.60, 1), target("g2", "ic_missile", 50.30, 30.20, 3));
        startGps();

        Notification n = awaitRadar("Найближча ціль: 9.6 км");
        assertEquals("Шахед (ПнСх) • Від вас • Всього цілей: 4", text(n));
        // The small icon is a bitmap rather than a resource.
        assertEquals(Icon.TYPE_BITMAP, n.getSmallIcon().getType());
    }

    @Test
    public void radarFromHomeWorksWithoutLocationPermission() throws Exception {
        // No location permission is granted in this test.
        writeFeed(null, target("h1", "ic_shahed", 50.52, 30.60, 2));
        startHome();

        Notification n = awaitRadar("Від дому до цілі: 9.6 км");
        assertEquals("Шахед (ПнСх) • Від дому • Всього цілей: 2", text(n));
        // Sub-text carries the short distance and the origin.
        assertEquals("9.6 км • дім", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
    }

    @Test
    public void statesWithoutReferencePoint() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is allowed but no reading has been given.
        start();
        awaitRadar("Пошук місцезнаходження...");
        stop(service);

        // Home origin with no coordinates.
        TargetRadarService.saveRadarSettings(app, "home", "", "");
        start();
        awaitRadar("Точку дому не вказано");
    }

    @Test
    public void noNetworkOnlyBeforeFirstGoodFetch() throws Exception {
        startHome();
        // No feed file yet, and no good fetch has happened.
        awaitRadar("Немає зв'язку з SOKOL MAP");

        // An empty list is a good fetch, which ends the no-network state.
        writeFeed(null);
        send(TargetRadarService.ACTION_START);
        awaitRadar("Цілей не виявлено");

        writeFeed(null, target("n1", "ic_shahed", 50.52, 30.60, 1));
        send(TargetRadarService.ACTION_START);
        awaitRadar("Від дому до цілі: 9.6 км");

        // A later failure keeps the last data on show.
        Files.delete(feedDir.resolve("targets.json"));
        send(TargetRadarService.ACTION_START);
        // Gives the failing poll time to finish before checking that the title stands.
        Thread.sleep(500);
        awaitRadar("Від дому до цілі: 9.6 км");
    }

    @Test
    public void hiddenRulesHideByIdAndTypeAndOverrideOnlyToKnownIcons() throws Exception {
        // r1 goes by id, r4 by type, and r3 by type after its override to ic_missile; r2's
        // override to ic_unknown is not applied, so it keeps ic_drone, shown as БПЛА, and its
        // count of 2 is the whole total.
        writeFeed("{\"ids\":[\"r1\"],\"types\":[\"ic_missile\"],\"overrides\":{\"r2\":\"ic_unknown\",\"r3\":\"ic_missile\"}}",
                target("r1", "ic_shahed", 50.46, 30.53, 1),
                target("r2", "ic_drone", 50.52, 30.60, 2),
                target("r3", "ic_shahed", 50.47, 30.54, 1),
                target("r4", "ic_missile", 50.48, 30.55, 1));
        startHome();

        Notification n = awaitRadar("Від дому до цілі: 9.6 км");
        assertEquals("БПЛА (ПнСх) • Від дому • Всього цілей: 2", text(n));
    }

    @Test
    public void betterFixMovesReferenceAndWorseDoesNot() throws Exception {
        writeFeed(null, target("l1", "ic_shahed", 50.52, 30.60, 1));
        startGps();
        awaitRadar("Найближча ціль: 9.6 км");

        // Older and far less accurate: ignored.
        gpsFix(50.52, 30.60, 900f, 60_000L);
        send(TargetRadarService.ACTION_START);
        // Half a second for any effect of the ignored reading to show.
        Thread.sleep(500);
        awaitRadar("Найближча ціль: 9.6 км");

        // 5 m accuracy dated a second ahead; 50.50, 30.60 lies about 2.2 km from the target, and
        // the new title comes without a further start.
        gpsFix(50.50, 30.60, 5f, -1_000L);
        awaitRadar("Найближча ціль: 2.2 км");
    }

    @Test
    public void locationOffStopsRadarUnlessHomePointIsSet() throws Exception {
        writeFeed(null, target("o1", "ic_shahed", 50.52, 30.60, 1));
        startGps();
        awaitRadar("Найближча ціль");
        // With location and the GPS provider off and no home point, the service stops itself.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        stop(service);

        // A new service with a home point keeps running while location stays off.
        startHome();
        awaitRadar("Від дому до цілі");
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopActionPausesRadarUntilNormalStart() throws Exception {
        startHome();
        awaitRadar("");
        // A poll still waiting on the feed at the stop must not bring the notification back.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("garrira.feed", "http://127.0.0.1:" + silent.getLocalPort());
            send(TargetRadarService.ACTION_START);
            // Lets the poll reach the silent feed before the stop.
            Thread.sleep(300);
            send(TargetRadarService.ACTION_STOP);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
        stop(service);
        // Checked after the scheduler has ended, so a late poll has had its chance to post.
        assertNull(shadowOf(nm).getNotification(TargetRadarService.NOTIF_ID));

        shadowOf(app).clearStartedServices();
        // false keeps the user pause; true starts the service again.
        TargetRadarService.syncServiceState(app, false);
        assertNull(shadowOf(app).getNextStartedService());
        TargetRadarService.syncServiceState(app, true);
        assertEquals(TargetRadarService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void proximityAlarmRingsOncePerTargetWhileInside() throws Exception {
        // A 12 km circle; the target at 9.6 km is inside.
        TargetRadarService.saveAlertCircleSettings(app, 12, true, "alert_beep");
        writeFeed(null, target("p1", "ic_shahed", 50.52, 30.60, 1));
        startHome();

        Notification alarm = await(TargetRadarService.ALARM_NOTIF_ID, n -> true);
        assertEquals("⚠ Ціль у крузі дистанції!", title(alarm));
        assertEquals("Шахед • 9.6 км (круг 12 км)", text(alarm));
        // The alarm sound loops until stopped.
        assertTrue(awaitPlayer().isLooping());

        // Still inside: no second alarm. Each step changes the total so the poll is seen.
        nm.cancel(TargetRadarService.ALARM_NOTIF_ID);
        writeFeed(null, target("p1", "ic_shahed", 50.52, 30.60, 2));
        send(TargetRadarService.ACTION_START);
        await(TargetRadarService.NOTIF_ID, n -> text(n).endsWith("Всього цілей: 2"));
        assertNull(shadowOf(nm).getNotification(TargetRadarService.ALARM_NOTIF_ID));

        // Out of the circle, then back in: it rings again.
        writeFeed(null, target("p1", "ic_shahed", 50.70, 30.90, 3));
        send(TargetRadarService.ACTION_START);
        await(TargetRadarService.NOTIF_ID, n -> text(n).endsWith("Всього цілей: 3"));
        writeFeed(null, target("p1", "ic_shahed", 50.52, 30.60, 4));
        send(TargetRadarService.ACTION_START);
        await(TargetRadarService.ALARM_NOTIF_ID, n -> true);
    }

    @Test
    public void stopAlarmActionRemovesAlarmAndMutesIt() throws Exception {
        // A null preset still rings.
        TargetRadarService.saveAlertCircleSettings(app, 12, true, null);
        writeFeed(null, target("s1", "ic_shahed", 50.52, 30.60, 1));
        startHome();
        await(TargetRadarService.ALARM_NOTIF_ID, n -> true);

        send(TargetRadarService.ACTION_STOP_ALARM);
        // Checked straight after the command, with no waiting.
        assertNull(shadowOf(nm).getNotification(TargetRadarService.ALARM_NOTIF_ID));
        assertTrue(TargetRadarService.isAlarmMuted());
        // The radar itself keeps running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // s2, about 4 km away, is inside the circle too, yet the mute keeps it silent.
        writeFeed(null, target("s1", "ic_shahed", 50.52, 30.60, 1), target("s2", "ic_drone", 50.48, 30.55, 1));
        send(TargetRadarService.ACTION_START);
        await(TargetRadarService.NOTIF_ID, n -> text(n).endsWith("Всього цілей: 2"));
        assertNull(shadowOf(nm).getNotification(TargetRadarService.ALARM_NOTIF_ID));

        // With the radar off, a service made only for this action stops again.
        stop(service);
        service = Robolectric.buildService(TargetRadarService.class,
                new Intent(app, TargetRadarService.class).setAction(TargetRadarService.ACTION_STOP_ALARM))
                .create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void soundPreviewPlaysChosenSoundOnce() throws Exception {
        // A file picked by the user, which the preview plays.
        TargetRadarService.saveAlertSoundFile(app, "file:///sdcard/Music/siren.mp3", "siren.mp3");

        TargetRadarService.playAlertSoundNow(app);

        MediaPlayer player = awaitPlayer();
        // A preview plays once and posts no alarm.
        assertFalse(player.isLooping());
        assertEquals(DataSource.toDataSource(app, Uri.parse("file:///sdcard/Music/siren.mp3")),
                shadowOf(player).getDataSource());
        assertNull(shadowOf(nm).getNotification(TargetRadarService.ALARM_NOTIF_ID));
        // Stops the preview so it does not carry into later tests.
        TargetRadarService.stopAlertSound(app);
    }

    @Test
    public void miniMapShowsLoadingHintThenPictureThenHides() throws Exception {
        writeFeed(null, target("m1", "ic_shahed", 50.52, 30.60, 1));
        startHome();
        awaitRadar("Від дому до цілі: 9.6 км");

        // A feed that never answers keeps the poll thread busy, so the picture waits behind it.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("garrira.feed", "http://127.0.0.1:" + silent.getLocalPort());
            send(TargetRadarService.ACTION_START);
            // Lets any poll still running on the good feed finish first.
            Thread.sleep(300);
            // The toggle is handled at once: the text turns into a loading hint and the button
            // into hiding while the picture waits.
            send(TargetRadarService.ACTION_TOGGLE_MINIMAP);
            Notification n = shadowOf(nm).getNotification(TargetRadarService.NOTIF_ID);
            assertTrue(text(n).startsWith("Завантаження міні-карти..."));
            assertEquals("Сховати карту", n.actions[0].title);
        }

        // Once the socket closes the poll ends and the picture arrives.
        Notification n = await(TargetRadarService.NOTIF_ID,
                m -> m.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class) != null);
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // 720 by 360, as MiniMapRenderer draws it.
        assertEquals(2.0, picture.getWidth() / (double) picture.getHeight(), 0.01);

        // A second toggle removes the picture and restores the button label.
        send(TargetRadarService.ACTION_TOGGLE_MINIMAP);
        n = shadowOf(nm).getNotification(TargetRadarService.NOTIF_ID);
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        assertEquals("Міні-карта", n.actions[0].title);
    }

    @Test
    public void shortcutIsPublishedAndNotificationOpensMainActivity() throws Exception {
        startHome();
        Notification n = awaitRadar("");

        ShortcutManager sm = app.getSystemService(ShortcutManager.class);
        // The published dynamic shortcut and the notification share one id.
        assertEquals(TargetRadarService.SHORTCUT_ID, sm.getDynamicShortcuts().get(0).getId());
        assertEquals(TargetRadarService.SHORTCUT_ID, n.getShortcutId());
        // Tapping the notification opens MainActivity.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
