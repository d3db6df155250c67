/*
 * Runs a foreground service that polls a JSON feed of airborne targets every ten seconds, filters
 * it through remotely fetched hide and retype rules, and keeps an ongoing notification showing the
 * distance and compass direction from a reference point to the nearest target. The reference point
 * is the saved home coordinates when home mode has a stored point; otherwise it is the best fix
 * the location listener has accepted. Static helpers persist every setting in one shared
 * preferences file that both callers outside the service and the running service read, and
 * syncServiceState decides whether the service should run at all. Each notification rebuild also
 * checks the alert circle, and a target newly inside the configured radius starts a looping alarm
 * sound on a background thread, coordinated through a global lock and a generation counter.
 */
package online.garrira.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle: onCreate creates the channel, the providers receiver, a wake lock and the poll
 * schedule; onStartCommand either dispatches one of three actions or runs the start checks and
 * enters the foreground; onDestroy undoes the setup from onCreate.
 */
public class TargetRadarService extends Service {

    /**
     * Intent actions read by onStartCommand. Any intent whose action matches none of the special
     * actions, including ACTION_START and a null intent, goes through the same start checks.
     */
    public static final String ACTION_START = "online.garrira.app.RADAR_START";
    public static final String ACTION_STOP = "online.garrira.app.RADAR_STOP";
    public static final String ACTION_TOGGLE_MINIMAP = "online.garrira.app.RADAR_TOGGLE_MINIMAP";
    /**
     * Channel for the radar notification; ensureNotificationChannel deletes two older channel ids
     * before creating this one.
     */
    public static final String CHANNEL_ID = "garrira_radar_v3";
    /**
     * Every preference key below lives in this one private file, written by the static helpers and
     * read again by the service on each poll and rebuild.
     */
    public static final String PREFS_NAME = "garrira_radar_prefs";
    public static final String KEY_PAUSED_BY_USER = "paused_by_user";
    /**
     * Read with a default of true, so a fresh install counts as having notifications on.
     */
    public static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String SHORTCUT_ID = "garrira_radar_conv";
    /**
     * Holds only "home" or "gps" when written through saveRadarSettings, which maps every other
     * input to "gps".
     */
    public static final String KEY_ORIGIN_MODE = "origin_mode";
    public static final String KEY_HAS_HOME = "has_home";
    /**
     * The coordinates are stored as the raw bits of a double inside a long preference, because
     * SharedPreferences has no double type; getHomeLocation turns them back with longBitsToDouble,
     * so no precision is lost.
     */
    public static final String KEY_HOME_LAT = "home_lat";
    public static final String KEY_HOME_LON = "home_lon";
    /**
     * Radius in whole kilometres, clamped to 0..200 on save; 0 turns the circle off.
     */
    public static final String KEY_ALERT_RADIUS_KM = "alert_radius_km";
    public static final String KEY_ALERT_SOUND_ENABLED = "alert_sound_enabled";
    /**
     * Preset names are mapped to raw sounds by resolveRawSoundResId; the value "custom" means
     * KEY_ALERT_SOUND_URI is tried first.
     */
    public static final String KEY_ALERT_SOUND_PRESET = "alert_sound_preset";
    public static final String KEY_ALERT_SOUND_URI = "alert_sound_uri";
    public static final String KEY_ALERT_SOUND_NAME = "alert_sound_name";
    public static final String ACTION_STOP_ALARM = "online.garrira.app.STOP_ALARM";
    public static final String ALARM_CHANNEL_ID = "garrira_alarm_v1";
    /**
     * Kept apart from NOTIF_ID so that cancelling the alarm notification never removes the radar
     * notification.
     */
    public static final int ALARM_NOTIF_ID = 2027;

    /**
     * Guards activeAlarmPlayer and activeAlarmGen across the calling thread, the scheduler and the
     * sound threads. It is static, so it covers every context in the process.
     */
    private static final Object ALARM_LOCK = new Object();
    /**
     * The single player that a stop can reach; null when nothing is playing or after a one-shot
     * preview has completed.
     */
    private static MediaPlayer activeAlarmPlayer = null;
    // Generation counter — incremented on every stop so fire-and-forget sounds
    // can self-destruct when they detect they've been superseded.
    private static long activeAlarmGen = 0;
    // Timestamp until which the proximity alarm is muted (set when user stops it manually).
    private static volatile long alarmMutedUntilMs = 0;

    /**
     * Endpoint for the hide and override rules, fetched from inside the poll loop at most once per
     * HIDDEN_REFRESH_MS.
     */
    private static final String HIDDEN_URL = "https://radar-feed.example/api/hidden";
    private static final long HIDDEN_REFRESH_MS = 30_000L;
    /**
     * Target feed, fetched once per scheduler tick of TARGETS_POLL_SEC seconds.
     */
    private static final String TARGETS_URL = "https://radar-feed.example/data/targets.json";
    private static final long TARGETS_POLL_SEC = 10L;
    public static final int NOTIF_ID = 2026;
    /**
     * Maps icon ids to display labels. computeSnapshot also uses its keys as the list of icon ids
     * that an override may switch a target to.
     */
    private static final Map<String, String> ICON_LABELS_UK = new HashMap<>();
    private static final long PROXIMITY_SOUND_COOLDOWN_MS = 20_000L;

    /**
     * Ids of targets already alerted while they stay inside the radius. It is static, so it
     * outlives a recreated service within the same process; retainAll runs inside an explicit lock
     * on the wrapper because a bulk call on a synchronized set is not made atomic by the wrapper
     * itself.
     */
    private static final Set<String> alertedTargetIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * These two flags make the unregister calls idempotent, since both can run from several paths.
     */
    private boolean locationUpdatesRegistered = false;
    private boolean providersReceiverRegistered = false;

    /**
     * Last good "targets" array. It is replaced as a whole and never changed in place, so a reader
     * that takes one reference sees a consistent array.
     */
    private volatile JSONArray cachedTargets = new JSONArray();
    /**
     * The three rule collections are swapped for new ones by fetchHiddenRules and never edited
     * afterwards; computeSnapshot reads each reference once per pass.
     */
    private volatile Set<String> hiddenIds = new HashSet<>();
    private volatile Set<String> hiddenTypes = new HashSet<>();
    private volatile Map<String, String> typeOverrides = new HashMap<>();
    /**
     * Zero before the first fetch, so the first poll always fetches the rules.
     */
    private volatile long lastHiddenFetchMs = 0;
    /**
     * Stays 0 until the first feed with a "targets" array arrives; buildNotification shows the
     * no-connection state only while this is 0.
     */
    private volatile long lastTargetsOkMs = 0;
    private volatile boolean lastFetchFailed = false;
    /**
     * Number, unit, target type and mode of the last shown status; a ticker is attached only when
     * this changes.
     */
    private volatile String lastStatusSignature = "";
    private volatile boolean miniMapExpanded = false;
    /**
     * Written on the scheduler thread and read when a notification is built; null until the first
     * render.
     */
    private volatile Bitmap latestMiniMapBitmap = null;
    private volatile long lastProximitySoundMs = 0;
    private volatile String lastProximityTargetId = "";
    // True from the foreground start until the radar stops; only then is its notification posted.
    private volatile boolean radarStarted = false;

    private LocationManager locationManager;
    private NotificationManager notificationManager;
    private PowerManager.WakeLock serviceWakeLock;
    private ScheduledExecutorService scheduler;
    /**
     * Written on the main looper by the listener and by seeding, read on the scheduler thread,
     * hence volatile.
     */
    private volatile Location latestLocation;

    /**
     * Registered with the main looper, so these callbacks run on the main thread. A fix replaces
     * the current one only when isBetterLocation accepts it, and each accepted fix rebuilds the
     * notification at once.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location, latestLocation)) {
                latestLocation = location;
                refreshNotification();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Acts only once system location is fully off, not when a single provider goes away.
            // Home mode with a saved point keeps running from the home point.
            if (!isSystemLocationEnabled(TargetRadarService.this)) {
                if (isHomeMode(TargetRadarService.this) && hasHomePoint(TargetRadarService.this))
                    refreshNotification();
                else
                    stopRadarGracefully();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Listens for location provider changes. A lost location permission stops the service even in
     * home mode; location switched off stops it unless home mode has a saved point.
     */
    private final BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isLocationPermissionGranted(context)) {
                stopRadarGracefully();
                return;
            }
            if (!isSystemLocationEnabled(context)) {
                if (isHomeMode(context) && hasHomePoint(context))
                    refreshNotification();
                else
                    stopRadarGracefully();
            }
        }
    };

    static {
        // Several icon ids share one label, so different icons can show the same name.
        ICON_LABELS_UK.put("ic_shahed", "Шахед");
        ICON_LABELS_UK.put("ic_shahed_mesh", "Шахед (Mesh)");
        ICON_LABELS_UK.put("ic_shahed_jet", "Реактивний Шахед");
        ICON_LABELS_UK.put("ic_shahed_jet_mesh", "Реактивний Шахед (Mesh)");
        ICON_LABELS_UK.put("ic_missile", "Ракета");
        ICON_LABELS_UK.put("ic_ballistic", "Балістика");
        ICON_LABELS_UK.put("ic_airbomb", "КАБ");
        ICON_LABELS_UK.put("ic_banderol", "Бандероль");
        ICON_LABELS_UK.put("ic_drone", "БПЛА");
        ICON_LABELS_UK.put("ic_fpv", "FPV");
        ICON_LABELS_UK.put("ic_drone_interceptor", "Дрон-перехоплювач");
        ICON_LABELS_UK.put("ic_lancet", "Ланцет");
        ICON_LABELS_UK.put("ic_zala", "ZALA");
        ICON_LABELS_UK.put("ic_supercam", "Supercam");
        ICON_LABELS_UK.put("ic_mohajer", "Mohajer");
        ICON_LABELS_UK.put("ic_plane", "Літак");
        ICON_LABELS_UK.put("ic_plane_predicted", "Літак (прогноз)");
        ICON_LABELS_UK.put("ic_rotary_wing", "Гелікоптер");
        ICON_LABELS_UK.put("ic_air_baloon", "Повітряна куля");
        ICON_LABELS_UK.put("ic_decoy", "Хибна ціль");
        ICON_LABELS_UK.put("ic_air_threat_combined_white", "Ціль не визначена");
        ICON_LABELS_UK.put("ic_asterix_plane_stroke", "Ціль не визначена");
        ICON_LABELS_UK.put("ic_asterix_plane_masked", "Ціль не визначена");
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    public static boolean isLocationPermissionGranted(Context context) {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 13 notifications need no runtime permission, so this returns true there.
     */
    public static boolean isNotificationPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;
        return context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From Android 9 the master location switch decides; before that, either the GPS or the
     * network provider being on counts. Any exception counts as off.
     */
    public static boolean isSystemLocationEnabled(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null)
                return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return lm.isLocationEnabled();
            }

            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isPausedByUser(Context context) {
        // Defaults to false, so the radar is not paused until a stop action records a pause.
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_PAUSED_BY_USER, false);
    }

    /**
     * apply() writes in the background, but later reads through the same preferences object
     * already see the new value.
     */
    public static void setPausedByUser(Context context, boolean paused) {
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PAUSED_BY_USER, paused)
                .apply();
    }

    public static boolean isNotificationsEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    /**
     * Turning notifications on also clears a user pause, so the next syncServiceState call can
     * start the radar.
     */
    public static void setNotificationsEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled);
        if (enabled) {
            editor.putBoolean(KEY_PAUSED_BY_USER, false);
        }
        editor.apply();
    }

    /**
     * Any origin other than "home", in any letter case, is saved as "gps". Coordinates accept a
     * comma as the decimal sign, so "50,45" parses as 50.45. An unparsable or out-of-range pair
     * clears the home point, and home mode then falls back to GPS.
     */
    public static void saveRadarSettings(Context context, String origin, String latValue, String lonValue) {
        origin = origin == null ? "" : origin.trim();

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(KEY_ORIGIN_MODE,
                "home".equalsIgnoreCase(origin) ? "home" : "gps");

        double lat = parseCoordinate(latValue);
        double lon = parseCoordinate(lonValue);
        boolean validHome = !Double.isNaN(lat)
                && !Double.isNaN(lon)
                && lat >= -90.0
                && lat <= 90.0
                && lon >= -180.0
                && lon <= 180.0;

        if (validHome) {
            editor.putBoolean(KEY_HAS_HOME, true);
            editor.putLong(KEY_HOME_LAT, Double.doubleToRawLongBits(lat));
            editor.putLong(KEY_HOME_LON, Double.doubleToRawLongBits(lon));
        } else {
            editor.putBoolean(KEY_HAS_HOME, false);
            editor.remove(KEY_HOME_LAT);
            editor.remove(KEY_HOME_LON);
        }
        editor.apply();
    }

    /**
     * Returns NaN for null, blank or unparsable text, and the caller treats NaN as invalid.
     * "Infinity" parses, but the caller's range check then rejects it.
     */
    private static double parseCoordinate(String value) {
        if (value == null)
            return Double.NaN;
        try {
            String clean = value.trim().replace(',', '.');
            if (clean.isEmpty())
                return Double.NaN;
            return Double.parseDouble(clean);
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    public static boolean hasHomePoint(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean(KEY_HAS_HOME, false);
    }

    public static boolean isHomeMode(Context context) {
        return "home".equals(context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(KEY_ORIGIN_MODE, "gps"));
    }

    /**
     * Returns null when no point is flagged or the stored bits do not form finite numbers. The
     * provider name only labels the object as a home point rather than a real fix.
     */
    public static Location getHomeLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_HAS_HOME, false))
            return null;

        double lat = Double.longBitsToDouble(prefs.getLong(KEY_HOME_LAT, 0L));
        double lon = Double.longBitsToDouble(prefs.getLong(KEY_HOME_LON, 0L));
        if (!Double.isFinite(lat) || !Double.isFinite(lon))
            return null;

        Location location = new Location("garrira_home");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /**
     * Built with String.format under Locale.US, so the decimal sign is always a dot, with six
     * decimals. Without a home point lat and lon are reported as 0.0.
     */
    public static String getRadarSettingsJson(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean hasHome = prefs.getBoolean(KEY_HAS_HOME, false);
        boolean notificationsEnabled = prefs.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
        String origin = prefs.getString(KEY_ORIGIN_MODE, "gps");
        double lat = hasHome ? Double.longBitsToDouble(prefs.getLong(KEY_HOME_LAT, 0L)) : 0.0;
        double lon = hasHome ? Double.longBitsToDouble(prefs.getLong(KEY_HOME_LON, 0L)) : 0.0;
        return String.format(Locale.US,
                "{\"origin\":\"%s\",\"hasHome\":%b,\"lat\":%.6f,\"lon\":%.6f,\"notificationsEnabled\":%b}",
                origin, hasHome, lat, lon, notificationsEnabled);
    }

    /**
     * The radius is clamped, so 250 becomes 200 and -5 becomes 0, and a blank preset becomes
     * alert_siren. Turning the sound off or saving a zero radius stops any sound playing and,
     * through stopAlertSound, mutes alarms for a minute.
     */
    public static void saveAlertCircleSettings(Context context, int radiusKm, boolean enabled,
            String soundPreset) {
        radiusKm = Math.max(0, Math.min(200, radiusKm));
        if (soundPreset == null || soundPreset.trim().isEmpty()) {
            soundPreset = "alert_siren";
        }
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putInt(KEY_ALERT_RADIUS_KM, radiusKm)
                .putBoolean(KEY_ALERT_SOUND_ENABLED, enabled)
                .putString(KEY_ALERT_SOUND_PRESET, soundPreset.trim())
                .apply();
        if (!enabled || radiusKm <= 0) {
            stopAlertSound(context);
        }
    }

    /**
     * Picking a file switches the preset to "custom". A null uri is saved as an empty string,
     * which playback treats as having no file, so it falls back to a raw sound.
     */
    public static void saveAlertSoundFile(Context context, String uri, String name) {
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_ALERT_SOUND_URI, uri == null ? "" : uri)
                .putString(KEY_ALERT_SOUND_NAME, name == null ? "" : name)
                .putString(KEY_ALERT_SOUND_PRESET, "custom")
                .apply();
    }

    /**
     * Defaults match those used elsewhere: radius 0, sound off, preset alert_siren. The fixed
     * string is returned only if building the JSONObject throws.
     */
    public static String getAlertCircleSettingsJson(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int radiusKm = prefs.getInt(KEY_ALERT_RADIUS_KM, 0);
        boolean enabled = prefs.getBoolean(KEY_ALERT_SOUND_ENABLED, false);
        String soundPreset = prefs.getString(KEY_ALERT_SOUND_PRESET, "alert_siren");
        String customName = prefs.getString(KEY_ALERT_SOUND_NAME, "");
        try {
            JSONObject json = new JSONObject();
            json.put("radiusKm", radiusKm);
            json.put("soundEnabled", enabled);
            json.put("soundPreset", soundPreset);
            json.put("customName", customName);
            return json.toString();
        } catch (Throwable ignored) {
            return "{\"radiusKm\":0,\"soundEnabled\":false,\"soundPreset\":\"alert_siren\",\"customName\":\"\"}";
        }
    }

    /**
     * The stop a user triggers: it also mutes proximity alarms for 60 seconds.
     */
    public static void stopAlertSound(Context context) {
        stopAlertSoundInternal(context, true);
    }

    /**
     * Raising the generation makes any sound thread still preparing drop its player, and it makes
     * a looping alarm's timer skip its own stop. The notification is cancelled after the lock is
     * released.
     */
    private static void stopAlertSoundInternal(Context context, boolean setMute) {
        synchronized (ALARM_LOCK) {
            activeAlarmGen++;
            if (setMute)
                alarmMutedUntilMs = System.currentTimeMillis() + 60_000L;
            if (activeAlarmPlayer != null) {
                try {
                    if (activeAlarmPlayer.isPlaying()) {
                        activeAlarmPlayer.stop();
                    }
                } catch (Throwable ignored) {
                }
                try {
                    activeAlarmPlayer.release();
                } catch (Throwable ignored) {
                }
                activeAlarmPlayer = null;
            }
        }
        try {
            NotificationManager nm = (NotificationManager) context.getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            if (nm != null)
                nm.cancel(ALARM_NOTIF_ID);
        } catch (Throwable ignored) {
        }
    }

    public static boolean isAlarmMuted() {
        return System.currentTimeMillis() < alarmMutedUntilMs;
    }

    /**
     * Older preset names map onto the four current sounds. Any unknown name, including "custom"
     * when no file is set, plays alert_radar.
     */
    private static int resolveRawSoundResId(String preset) {
        if ("alert_horn".equals(preset)) {
            return R.raw.alert_horn;
        }
        if ("alert_radar".equals(preset)) {
            return R.raw.alert_radar;
        }
        if ("alert_beep".equals(preset)) {
            return R.raw.alert_beep;
        }
        if ("alert_siren".equals(preset)) {
            return R.raw.alert_siren;
        }
        if ("siren".equals(preset)) {
            return R.raw.alert_siren;
        }
        if ("ppo_beep".equals(preset)) {
            return R.raw.alert_beep;
        }
        if ("soft_chime".equals(preset)) {
            return R.raw.alert_horn;
        }
        return R.raw.alert_radar;
    }

    /**
     * A one-shot preview: it plays once, posts no notification and does not loop.
     */
    public static void playAlertSoundNow(Context context) {
        playAlertSoundInternal(context, /* alarm= */ false, "");
    }

    /**
     * Stops any current sound without muting, claims a new generation, posts the alarm
     * notification when alarm is true, then loads and plays on a new thread because prepare()
     * blocks. Only the most recent call or stop keeps its player, because each thread checks its
     * generation before storing the player.
     */
    public static void playAlertSoundInternal(Context context, boolean alarm, String alarmMessage) {
        final Context app = context.getApplicationContext();

        stopAlertSoundInternal(app, /* setMute= */ false);

        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String preset = prefs.getString(KEY_ALERT_SOUND_PRESET, "alert_siren");
        String customUri = prefs.getString(KEY_ALERT_SOUND_URI, "");

        // The generation is claimed after the stop has already raised it, so this call owns the
        // newest value until the next stop or play.
        final long myGen;
        synchronized (ALARM_LOCK) {
            myGen = ++activeAlarmGen;
        }

        if (alarm) {
            postAlarmNotification(app, alarmMessage);
        }

        // The wake lock's 20 second timeout covers the 12 second alarm plus loading, and the lock
        // releases itself even if the finally block never runs.
        new Thread(() -> {
            PowerManager.WakeLock ringWakeLock = null;
            try {
                PowerManager pm = (PowerManager) app.getSystemService(POWER_SERVICE);
                if (pm != null) {
                    ringWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "garrira:alarm_ring");
                    ringWakeLock.setReferenceCounted(false);
                    ringWakeLock.acquire(20_000L);
                }
            } catch (Throwable ignored) {
            }

            MediaPlayer mp = null;
            try {
                // The alarm usage routes playback through the alarm volume stream rather than the
                // media stream.
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                // The focus result is ignored, and a failed request does not prevent playback.
                try {
                    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            am.requestAudioFocus(new AudioFocusRequest.Builder(
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                            .setAudioAttributes(attrs)
                                            .setWillPauseWhenDucked(false)
                                            .build());
                        } else {
                            am.requestAudioFocus(null,
                                    AudioManager.STREAM_ALARM,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        }
                    }
                } catch (Throwable ignored) {
                }

                // setWakeMode keeps the CPU awake only while the player is playing.
                mp = new MediaPlayer();
                mp.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
                mp.setAudioAttributes(attrs);

                boolean loaded = false;
                // If the custom uri cannot be set, reset() returns the player to idle and clears
                // its attributes, so they are set again before falling back to a raw sound.
                if ("custom".equals(preset) && customUri != null && !customUri.isEmpty()) {
                    try {
                        mp.setDataSource(app, Uri.parse(customUri));
                        loaded = true;
                    } catch (Throwable ignored) {
                        mp.reset();
                        mp.setAudioAttributes(attrs);
                    }
                }
                if (!loaded) {
                    int resId = resolveRawSoundResId(preset);
                    AssetFileDescriptor afd = app.getResources().openRawResourceFd(resId);
                    if (afd != null) {
                        try {
                            mp.setDataSource(afd.getFileDescriptor(),
                                    afd.getStartOffset(), afd.getLength());
                        } finally {
                            try {
                                afd.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }

                // Alarms loop until the timer below stops them; previews play once.
                mp.setLooping(alarm);
                mp.prepare();

                // If a stop or another play has happened since this call, its generation is stale,
                // so the prepared player is released and the thread ends without sounding; the
                // finally block still releases the wake lock.
                synchronized (ALARM_LOCK) {
                    if (myGen != activeAlarmGen) {
                        mp.release();
                        return;
                    }
                    activeAlarmPlayer = mp;
                }

                // A finished preview clears the shared player only if no newer sound has replaced
                // it, then releases itself.
                if (!alarm) {
                    mp.setOnCompletionListener(player -> {
                        synchronized (ALARM_LOCK) {
                            if (activeAlarmGen == myGen) {
                                activeAlarmPlayer = null;
                            }
                        }
                        try {
                            player.release();
                        } catch (Throwable ignored) {
                        }
                    });
                }

                mp.start();

                // After 12 seconds the looping alarm is stopped without muting, but only if it is
                // still current. stopAlertSoundInternal takes ALARM_LOCK again inside the held
                // lock, which Java monitors allow, and also cancels the alarm notification.
                if (alarm) {
                    Thread.sleep(12_000L);
                    synchronized (ALARM_LOCK) {
                        if (activeAlarmGen == myGen) {
                            stopAlertSoundInternal(app, /* setMute= */ false);
                        }
                    }
                }

            } catch (Throwable firstErr) {
                // Reached when loading, preparing or starting fails, or when the timer's sleep is
                // interrupted.
                if (mp != null) {
                    try {
                        mp.release();
                    } catch (Throwable ignored) {
                    }
                }
                // Fall back to a plain tone when the media player could not play.
                ToneGenerator tg = null;
                try {
                    tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 1200);
                    // The sleep lasts slightly longer than the 1.2 second tone so the generator is
                    // not released while the tone is still playing.
                    Thread.sleep(1300);
                } catch (Throwable ignored) {
                } finally {
                    if (tg != null)
                        try {
                            tg.release();
                        } catch (Throwable ignored) {
                        }
                }
            } finally {
                try {
                    if (ringWakeLock != null && ringWakeLock.isHeld()) {
                        ringWakeLock.release();
                    }
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * The channel has its own vibration but no sound, because the MediaPlayer provides the sound.
     * Request codes 77 and 78 differ from the 0, 1 and 2 used by buildNotification, so these
     * PendingIntents do not replace the radar ones. The delete intent and the action both send
     * ACTION_STOP_ALARM, so swiping the alarm away also silences and mutes it.
     */
    private static void postAlarmNotification(Context context, String message) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                        ALARM_CHANNEL_ID, "Тривога круга дистанції", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[] { 0, 400, 200, 400, 200, 500 });
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }

            Intent stopIntent = new Intent(context, TargetRadarService.class);
            stopIntent.setAction(ACTION_STOP_ALARM);
            PendingIntent stopPi = PendingIntent.getService(context, 77, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openPi = PendingIntent.getActivity(context, 78, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, ALARM_CHANNEL_ID)
                    : new Notification.Builder(context);

            builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("⚠ Ціль у крузі дистанції!")
                    .setContentText(message == null || message.isEmpty() ? "Зафіксовано ціль у заданому радіусі" : message)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentIntent(openPi)
                    .setDeleteIntent(stopPi)
                    .addAction(new Notification.Action.Builder(
                            android.R.drawable.ic_lock_silent_mode,
                            "🔕 Вимкнути сигнал",
                            stopPi).build());

            nm.notify(ALARM_NOTIF_ID, builder.build());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on every notification rebuild that has targets. Turning the feature off or having no
     * targets clears the alerted set, so the next entry alerts again. Of the targets inside the
     * radius it picks the nearest one not yet alerted. Example with a 10 km radius: A at 4 km was
     * already alerted, B at 7 km is new, C at 12 km is outside; inRange holds A and B, B sounds,
     * and A stays marked.
     */
    private void checkProximityAlerts(Location userLoc, TargetSnapshot snapshot) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int radiusKm = prefs.getInt(KEY_ALERT_RADIUS_KM, 0);
        boolean soundOn = prefs.getBoolean(KEY_ALERT_SOUND_ENABLED, false);

        if (!soundOn || radiusKm <= 0 || userLoc == null || snapshot == null
                || snapshot.targets == null || snapshot.targets.isEmpty()) {
            alertedTargetIds.clear();
            return;
        }

        double uLat = userLoc.getLatitude();
        double uLon = userLoc.getLongitude();
        float[] res = new float[1];
        Set<String> inRange = new HashSet<>();
        MiniMapRenderer.TargetPoint alertTarget = null;
        double alertDist = Double.MAX_VALUE;

        for (MiniMapRenderer.TargetPoint tp : snapshot.targets) {
            Location.distanceBetween(uLat, uLon, tp.lat, tp.lon, res);
            // distanceBetween writes the distance in metres into res[0]; only that slot is used
            // here.
            double distKm = res[0] / 1000.0;
            if (distKm <= radiusKm) {
                String id = tp.id != null ? tp.id : "";
                inRange.add(id);
                if (!alertedTargetIds.contains(id) && distKm < alertDist) {
                    alertTarget = tp;
                    alertDist = distKm;
                }
            }
        }

        synchronized (alertedTargetIds) {
            // Dropping ids that have left the circle lets a target that goes out and comes back in
            // sound again.
            alertedTargetIds.retainAll(inRange);
        }

        if (alertTarget == null)
            return;

        long now = System.currentTimeMillis();
        if (now < alarmMutedUntilMs) {
            // A null id is stored as "", so all targets without an id share one alerted slot.
            alertedTargetIds.add(alertTarget.id != null ? alertTarget.id : "");
            return;
        }

        alertedTargetIds.add(alertTarget.id != null ? alertTarget.id : "");
        lastProximitySoundMs = now;
        lastProximityTargetId = alertTarget.id != null ? alertTarget.id : "";

        String displayName = alertTarget.nameUk != null && !alertTarget.nameUk.isEmpty()
                ? alertTarget.nameUk + " • " : "";
        // Example message: a target 3.44 km away with a 10 km circle gives the name, then "3.4 км
        // (круг 10 км)".
        String distStr = String.format(Locale.US, "%.1f", alertDist) + " км (круг " + radiusKm + " км)";
        playAlertSoundInternal(this, /* alarm= */ true, displayName + distStr);
    }

    /**
     * In home mode with a stored point the home point is used; otherwise the latest fix is used,
     * which is null before the first fix. Home mode without a point therefore falls back to GPS.
     */
    private Location getReferenceLocation() {
        if (isHomeMode(this)) {
            Location home = getHomeLocation(this);
            if (home != null)
                return home;
        }
        return latestLocation;
    }

    private boolean hasReferenceLocation() {
        return getReferenceLocation() != null;
    }

    /**
     * The circle counts as active only when the sound is on and the radius is above 0;
     * syncServiceState keeps the service running for this even with notifications off.
     */
    public static boolean isAlertCircleActive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getBoolean(KEY_ALERT_SOUND_ENABLED, false)
                && prefs.getInt(KEY_ALERT_RADIUS_KM, 0) > 0;
    }

    /**
     * Checks run in this order. With both notifications and the alert circle off, the service
     * stops and the radar notification is cancelled. Without
     * permission or system location it stops unless home mode has a saved point. A missing
     * notification permission or a user pause also stops it. Otherwise it starts in the
     * foreground.
     */
    public static void syncServiceState(Context context, boolean userRequestedNormalStart) {
        // The pause is cleared first so that the pause check further down passes for an explicit
        // start.
        if (userRequestedNormalStart) {
            setPausedByUser(context, false);
        }

        Intent intent = new Intent(context, TargetRadarService.class);
        // NOTIF_ID is also cancelled directly, because stopping the service alone may leave the
        // ongoing notification showing.
        if (!isNotificationsEnabled(context) && !isAlertCircleActive(context)) {
            try {
                context.stopService(intent);
            } catch (Throwable ignored) {
            }
            try {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null)
                    nm.cancel(NOTIF_ID);
            } catch (Throwable ignored) {
            }
            return;
        }

        boolean hasGpsPermission = isLocationPermissionGranted(context);
        boolean hasSystemGps = isSystemLocationEnabled(context);
        // Without permission or system location, home mode with a saved point still continues on
        // to the later checks.
        if (!hasGpsPermission || !hasSystemGps) {
            if (!(isHomeMode(context) && hasHomePoint(context))) {
                try {
                    context.stopService(intent);
                } catch (Throwable ignored) {
                }
                return;
            }
        }

        if (!isNotificationPermissionGranted(context) || isPausedByUser(context)) {
            try {
                context.stopService(intent);
            } catch (Throwable ignored) {
            }
            return;
        }

        // On Android 8 and later startForegroundService requires the service to call
        // startForeground soon after; onStartCommand does so unless its own start checks fail. Any
        // exception from starting, such as a background start being refused, is swallowed.
        intent.setAction(ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The channel is created before any notification can be posted. The wake lock has no timeout
     * and is held until onDestroy. The single-thread scheduler runs a poll at once and then every
     * 10 seconds, so polls and map renders never overlap; the main thread can still rebuild the
     * notification on location events. A poll that runs before onStartCommand posts nothing,
     * because refreshNotification waits for radarStarted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        ensureNotificationChannel();
        ensureConversationShortcut();

        try {
            IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(providersChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(providersChangedReceiver, filter);
            }
            providersReceiverRegistered = true;
        } catch (Throwable ignored) {
        }

        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                serviceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garrira:radar_poll");
                serviceWakeLock.setReferenceCounted(false);
                serviceWakeLock.acquire();
            }
        } catch (Throwable ignored) {
        }

        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(this::pollTargetsAndUpdate, 0, TARGETS_POLL_SEC, TimeUnit.SECONDS);
    }

    /**
     * The alarm-stop action is handled before anything else and never calls startForeground; a
     * service created only for it, with the radar off, stops again. A null intent, as on a sticky
     * restart, falls through to the normal start checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
            stopAlertSound(this);
            if (!radarStarted)
                stopSelf();
            return START_NOT_STICKY;
        }
        // Records the pause so that syncServiceState will not restart the radar until the user
        // starts it again.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            setPausedByUser(this, true);
            stopRadarGracefully();
            return START_NOT_STICKY;
        }
        // Collapsing refreshes at once and simply stops showing the stored bitmap. Expanding first
        // posts the loading text, then renders the map on the scheduler thread and refreshes
        // again.
        if (intent != null && ACTION_TOGGLE_MINIMAP.equals(intent.getAction())) {
            miniMapExpanded = !miniMapExpanded;
            if (!miniMapExpanded) {
                refreshNotification();
            } else {
                if (scheduler != null && !scheduler.isShutdown()) {
                    refreshNotification();
                    scheduler.execute(this::renderMiniMapAndRefresh);
                }
            }
            return START_STICKY;
        }

        // These are the same checks as in syncServiceState, minus the notification permission and
        // pause checks.
        boolean hasGpsPermission = isLocationPermissionGranted(this);
        boolean hasSystemGps = isSystemLocationEnabled(this);
        boolean homeMode = isHomeMode(this) && hasHomePoint(this);
        boolean canStart = homeMode || (hasGpsPermission && hasSystemGps);
        if (!canStart) {
            stopRadarGracefully();
            return START_NOT_STICKY;
        }

        // Home mode without location permission cannot use the location service type.
        boolean forceDataSyncOnly = homeMode && !hasGpsPermission;
        // radarStarted is set only after the foreground call, so refreshNotification posts nothing
        // until the first notification has gone out through startForeground.
        startForegroundCompat(buildNotification(false), forceDataSyncOnly);
        radarStarted = true;

        // Home mode drops location updates entirely. GPS mode seeds from the last known fixes so
        // the first notification can show a distance before a fresh fix arrives.
        if (homeMode) {
            unregisterLocationUpdates();
        } else {
            seedLastKnownLocation();
            registerLocationUpdates();
        }
        // Polls at once instead of waiting for the next scheduled tick.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.execute(this::pollTargetsAndUpdate);
        }
        return START_STICKY;
    }

    /**
     * From Android 10 the foreground type must be given. If the location type is refused with a
     * SecurityException, it is retried as data sync. Any other failure stops the service, since it
     * could not enter the foreground.
     */
    private void startForegroundCompat(Notification notification, boolean forceDataSyncOnly) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = forceDataSyncOnly
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                try {
                    startForeground(NOTIF_ID, notification, type);
                } catch (SecurityException ignored) {
                    startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                }
            } else {
                startForeground(NOTIF_ID, notification);
            }
        } catch (Throwable ignored) {
            stopSelf();
        }
    }

    /**
     * radarStarted is cleared first, so refreshNotification calls still queued on either thread
     * cannot post the notification again after it is removed. This can be called from the main
     * thread or the scheduler thread.
     */
    private void stopRadarGracefully() {
        radarStarted = false;
        unregisterLocationUpdates();
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    /**
     * shutdownNow interrupts a poll in progress and stops future ticks; the wake lock from
     * onCreate is released here.
     */
    @Override
    public void onDestroy() {
        radarStarted = false;
        unregisterLocationUpdates();
        if (providersReceiverRegistered) {
            try {
                unregisterReceiver(providersChangedReceiver);
            } catch (Throwable ignored) {
            }
            providersReceiverRegistered = false;
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (serviceWakeLock != null) {
            try {
                if (serviceWakeLock.isHeld()) {
                    serviceWakeLock.release();
                }
            } catch (Throwable ignored) {
            }
            serviceWakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * High importance puts the notification near the top of the shade, while sound, vibration and
     * lights are all turned off so that updates stay silent.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null)
            return;

        try {
            notificationManager.deleteNotificationChannel("garrira_radar_v1");
            notificationManager.deleteNotificationChannel("garrira_radar_v2");
        } catch (Throwable ignored) {
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Радар найближчої цілі",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Показує відстань у км до найближчої цілі у верхньому рядку та зверху шторки");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Publishes a long-lived shortcut tied to a Person, so that notifications carrying SHORTCUT_ID
     * can be shown as a conversation. From Android 11 pushDynamicShortcut adds or updates this one
     * shortcut; before that, setDynamicShortcuts replaces the whole dynamic list with it.
     */
    private void ensureConversationShortcut() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;
        try {
            ShortcutManager sm = getSystemService(ShortcutManager.class);
            if (sm == null)
                return;

            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, SHORTCUT_ID)
                    .setShortLabel("SOKOL MAP")
                    .setLongLabel("Радар SOKOL MAP")
                    .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntent(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setLongLived(true);
                builder.setPerson(new Person.Builder()
                        .setName("SOKOL MAP")
                        .setKey(SHORTCUT_ID)
                        .setImportant(true)
                        .build());
            }

            ShortcutInfo info = builder.build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                sm.pushDynamicShortcut(info);
            } else {
                sm.setDynamicShortcuts(Collections.singletonList(info));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps the best of the last known fixes from GPS, network and passive providers by
     * isBetterLocation; a provider that throws is skipped.
     */
    private void seedLastKnownLocation() {
        if (locationManager == null || !isLocationPermissionGranted(this))
            return;

        String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER };
        for (String provider : providers) {
            try {
                Location known = locationManager.getLastKnownLocation(provider);
                if (isBetterLocation(known, latestLocation)) {
                    latestLocation = known;
                }
            } catch (SecurityException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Registers the same listener on each enabled provider, at 15 seconds and 30 metres. The flag
     * is set only if at least one registration succeeded, so the poll loop tries again on every
     * tick until one does. One removeUpdates call then covers both providers.
     */
    private void registerLocationUpdates() {
        if (locationUpdatesRegistered || locationManager == null || !isLocationPermissionGranted(this))
            return;

        boolean registered = false;
        String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(
                            provider,
                            15_000L,
                            30f,
                            locationListener,
                            Looper.getMainLooper());
                    registered = true;
                }
            } catch (Throwable ignored) {
            }
        }
        locationUpdatesRegistered = registered;
    }

    private void unregisterLocationUpdates() {
        if (!locationUpdatesRegistered || locationManager == null)
            return;
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Throwable ignored) {
        }
        locationUpdatesRegistered = false;
    }

    /**
     * Order: start checks, location registration, rules refresh, feed fetch, then map render and
     * notification refresh. A failed fetch keeps the previous targets and only sets
     * lastFetchFailed. A body that parses but has no "targets" array changes nothing. Returning
     * after a stop skips the final refresh.
     */
    private void pollTargetsAndUpdate() {
        try {
            boolean hasGpsPermission = isLocationPermissionGranted(this);
            boolean hasSystemGps = isSystemLocationEnabled(this);
            boolean homeMode = isHomeMode(this) && hasHomePoint(this);
            if (!homeMode && (!hasGpsPermission || !hasSystemGps)) {
                stopRadarGracefully();
                return;
            }
            if (homeMode)
                unregisterLocationUpdates();
            else if (!locationUpdatesRegistered) {
                registerLocationUpdates();
                seedLastKnownLocation();
            }

            long now = System.currentTimeMillis();

            // The time is recorded even when the rule fetch fails, so a failure also waits 30
            // seconds. With 10 second ticks the rules refresh on roughly every third poll.
            if (now - lastHiddenFetchMs >= HIDDEN_REFRESH_MS) {
                fetchHiddenRules();
                lastHiddenFetchMs = now;
            }

            // The millisecond query value makes each request unique, which keeps caches between
            // the app and the server from returning an old feed.
            String url = feedUrl(TARGETS_URL) + "?_=" + now;
            String body = fetchUrlText(url, 8000);
            if (body != null) {
                JSONObject root = new JSONObject(body);
                JSONArray arr = root.optJSONArray("targets");
                if (arr != null) {
                    cachedTargets = arr;
                    lastTargetsOkMs = System.currentTimeMillis();
                    lastFetchFailed = false;
                }
            } else {
                lastFetchFailed = true;
            }
        } catch (Throwable ignored) {
            lastFetchFailed = true;
        }

        if (miniMapExpanded) {
            renderMiniMapBitmap();
        }
        refreshNotification();
    }

    /**
     * Used by the minimap toggle to render and post in one scheduler task.
     */
    private void renderMiniMapAndRefresh() {
        renderMiniMapBitmap();
        refreshNotification();
    }

    /**
     * Needs a reference point; without one, or if rendering throws, the previous bitmap is kept.
     */
    private void renderMiniMapBitmap() {
        Location referenceLocation = getReferenceLocation();
        if (referenceLocation == null)
            return;

        try {
            TargetSnapshot snapshot = computeSnapshot(referenceLocation);
            String compactTarget = snapshot.nearest != null ? formatDistanceUk(snapshot.bestDistM) : "";
            String compactBearing = snapshot.nearest != null ? formatBearingUk(snapshot.bestBearing) : "";
            latestMiniMapBitmap = MiniMapRenderer.render(
                    this,
                    referenceLocation.getLatitude(),
                    referenceLocation.getLongitude(),
                    snapshot.targets,
                    snapshot.nearest,
                    snapshot.bestDistM,
                    compactTarget,
                    compactBearing,
                    snapshot.totalQty);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads each shared field into a local once, so a rules refresh during the pass cannot mix old
     * and new sets. When no target survives the filters, nearest is null and bestDistM stays at
     * Double.MAX_VALUE. res[1] receives the initial bearing in degrees from the reference point to
     * the target.
     */
    private TargetSnapshot computeSnapshot(Location location) {
        JSONArray targets = cachedTargets;
        Set<String> hIds = hiddenIds;
        Set<String> hTypes = hiddenTypes;
        Map<String, String> overrides = typeOverrides;
        double myLat = location.getLatitude();
        double myLon = location.getLongitude();

        float[] res = new float[2];
        double bestDistM = Double.MAX_VALUE;
        MiniMapRenderer.TargetPoint nearest = null;
        int totalQty = 0;
        float bestBearing = 0f;
        List<MiniMapRenderer.TargetPoint> points = new ArrayList<>();

        for (int i = 0; i < targets.length(); i++) {
            JSONObject t = targets.optJSONObject(i);
            if (t == null)
                continue;

            // A missing or JSON-null id becomes the string "null" here, so the point's id is never
            // a null reference.
            String idStr = String.valueOf(t.opt("id"));
            String icon = t.optString("icon", "");
            String overriddenIcon = overrides.get(idStr);
            // An override applies only when it names a known icon key. Hiding is then checked
            // against the overridden icon, so an override can also move a target into or out of a
            // hidden type.
            if (overriddenIcon != null && ICON_LABELS_UK.containsKey(overriddenIcon)) {
                icon = overriddenIcon;
            }
            if (hIds.contains(idStr) || hTypes.contains(icon))
                continue;

            double lat = t.optDouble("lat", Double.NaN);
            double lon = t.optDouble("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon))
                continue;

            // Counts of 0 or less count as 1, so a target with "count": -3 still adds 1 to the
            // total.
            int qty = Math.max(1, t.optInt("count", 1));
            totalQty += qty;

            String label = ICON_LABELS_UK.get(icon);
            if (label == null || label.isEmpty()) {
                label = t.optString("name_uk", "Ціль");
            }

            // A heading present as JSON null counts as no heading.
            boolean hasHeading = t.has("heading") && !t.isNull("heading");
            double heading = hasHeading ? t.optDouble("heading", 0.0) : 0.0;

            List<double[]> trail = new ArrayList<>();
            JSONArray rawTrail = t.optJSONArray("trail");
            if (rawTrail != null) {
                for (int ti = 0; ti < rawTrail.length(); ti++) {
                    JSONArray pt = rawTrail.optJSONArray(ti);
                    // Trail points need at least two numeric entries; malformed points are skipped
                    // without dropping the target.
                    if (pt != null && pt.length() >= 2) {
                        double tLat = pt.optDouble(0, Double.NaN);
                        double tLon = pt.optDouble(1, Double.NaN);
                        if (!Double.isNaN(tLat) && !Double.isNaN(tLon)) {
                            trail.add(new double[] { tLat, tLon });
                        }
                    }
                }
            }

            MiniMapRenderer.TargetPoint tp = new MiniMapRenderer.TargetPoint(
                    idStr, icon, label, lat, lon, heading, hasHeading, qty, trail);
            points.add(tp);

            Location.distanceBetween(myLat, myLon, lat, lon, res);
            if (res[0] < bestDistM) {
                bestDistM = res[0];
                bestBearing = res[1];
                nearest = tp;
            }
        }
        return new TargetSnapshot(points, nearest, bestDistM, bestBearing, totalQty);
    }

    /**
     * Builds three new collections and publishes them only after the whole body has parsed, so any
     * failure keeps the previous rules as they were. Blank ids, types, keys and values are
     * dropped.
     */
    private void fetchHiddenRules() {
        try {
            String url = feedUrl(HIDDEN_URL) + "?_=" + System.currentTimeMillis();
            String body = fetchUrlText(url, 6000);
            if (body == null)
                return;

            JSONObject json = new JSONObject(body);

            Set<String> ids = new HashSet<>();
            JSONArray idsArr = json.optJSONArray("ids");
            if (idsArr != null) {
                for (int i = 0; i < idsArr.length(); i++) {
                    String s = idsArr.optString(i, "").trim();
                    if (!s.isEmpty())
                        ids.add(s);
                }
            }

            Set<String> types = new HashSet<>();
            JSONArray typesArr = json.optJSONArray("types");
            if (typesArr != null) {
                for (int i = 0; i < typesArr.length(); i++) {
                    String s = typesArr.optString(i, "").trim();
                    if (!s.isEmpty())
                        types.add(s);
                }
            }

            Map<String, String> overrides = new HashMap<>();
            JSONObject overridesObj = json.optJSONObject("overrides");
            if (overridesObj != null) {
                Iterator<String> keysIter = overridesObj.keys();
                while (keysIter.hasNext()) {
                    String key = keysIter.next();
                    String val = overridesObj.optString(key, "").trim();
                    if (!key.isEmpty() && !val.isEmpty()) {
                        overrides.put(key, val);
                    }
                }
            }

            hiddenIds = ids;
            hiddenTypes = types;
            typeOverrides = overrides;
        } catch (Throwable ignored) {
        }
    }

    /**
     * The system property garrira.feed (scheme, host and port), when set, takes the place of the
     * feed server in both URLs, for instance to use the stand-in in stubs/.
     */
    private static String feedUrl(String url) {
        String base = System.getProperty("garrira.feed");
        return base == null ? url : url.replace("https://radar-feed.example", base);
    }

    /**
     * Returns null for non-2xx codes, timeouts and any other exception. The timeout applies
     * separately to connecting and to each read. Lines are joined without separators.
     */
    private String fetchUrlText(String urlStr, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "GarriRa-APK");

            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                return null;

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);
                return sb.toString();
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Immutable result of one computeSnapshot pass, shared by the notification and the minimap so
     * both use the same nearest target.
     */
    private static class TargetSnapshot {
        final List<MiniMapRenderer.TargetPoint> targets;
        final MiniMapRenderer.TargetPoint nearest;
        final double bestDistM;
        final float bestBearing;
        final int totalQty;

        TargetSnapshot(List<MiniMapRenderer.TargetPoint> targets, MiniMapRenderer.TargetPoint nearest,
                double bestDistM, float bestBearing, int totalQty) {
            this.targets = targets;
            this.nearest = nearest;
            this.bestDistM = bestDistM;
            this.bestBearing = bestBearing;
            this.totalQty = totalQty;
        }
    }

    /**
     * Does nothing until onStartCommand has entered the foreground, and again after a stop; this
     * keeps polls and fixes outside that period from posting the notification. It is called from
     * both the main thread and the scheduler thread.
     */
    private void refreshNotification() {
        if (notificationManager == null || !radarStarted)
            return;
        Notification notification = buildNotification(true);
        try {
            notificationManager.notify(NOTIF_ID, notification);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks one of three states: no reference point, no connection before any successful fetch, or
     * the target snapshot. Building the snapshot state also runs checkProximityAlerts, so each
     * rebuild can start an alarm. allowTicker is false for the first notification passed to
     * startForeground.
     */
    private Notification buildNotification(boolean allowTicker) {
        Location referenceLocation = getReferenceLocation();
        boolean homeMode = referenceLocation != null
                && isHomeMode(this)
                && hasHomePoint(this);

        String title;
        String text;
        String subText = null;
        String ticker = null;
        String shadeNum = "";
        String shadeUnit = "";

        if (referenceLocation == null) {
            if (isHomeMode(this)) {
                shadeNum = "!";
                shadeUnit = "дім";
                title = "Точку дому не вказано";
                text = "Вкажіть точку дому на мапі SOKOL MAP";
            } else {
                shadeNum = "GPS";
                shadeUnit = "...";
                title = "Пошук місцезнаходження...";
                text = "SOKOL MAP визначає вашу позицію";
            }
        } else if (lastFetchFailed && lastTargetsOkMs == 0) {
            shadeNum = "!";
            shadeUnit = "мереж";
            title = "Немає зв'язку з SOKOL MAP";
            text = "Очікуємо підключення до інтернету";
        } else {
            TargetSnapshot snap = computeSnapshot(referenceLocation);
            checkProximityAlerts(referenceLocation, snap);
            int totalQty = snap.totalQty;
            double mainDist = snap.bestDistM;
            float mainBearing = snap.bestBearing;
            String mainType = snap.nearest != null ? snap.nearest.nameUk : "";

            String lastUpdated = "";
            if (lastTargetsOkMs > 0) {
                // Formatted with the device locale for each build.
                lastUpdated = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(lastTargetsOkMs));
            }

            if (totalQty == 0 || snap.nearest == null) {
                title = "Цілей не виявлено";
                text = lastUpdated.isEmpty()
                        ? ("У повітрі чисто" + (homeMode ? " • Від дому" : ""))
                        : ("У повітрі чисто • " + (homeMode ? "Від дому • " : "") + "Оновлено " + lastUpdated);
                shadeNum = "0";
                shadeUnit = "ціл";
                subText = homeMode ? "0 цілей • дім" : "0 цілей";
            } else {
                double km = mainDist / 1000.0;
                String distUk = formatDistanceUk(mainDist);
                String bearingUk = formatBearingUk(mainBearing);

                // Examples: 450.4 m shows "450" with the metre unit, 0.3 m shows "1", 3456 m shows
                // "3.5" with the km unit, and 12600 m shows "13".
                if (mainDist < 1000.0) {
                    shadeNum = String.valueOf(Math.max(1L, Math.round(mainDist)));
                    shadeUnit = "м";
                } else {
                    shadeUnit = "км";
                    if (km < 10.0) {
                        shadeNum = String.format(Locale.US, "%.1f", km);
                    } else {
                        shadeNum = String.valueOf(Math.round(km));
                    }
                }

                title = homeMode
                        ? ("Від дому до цілі: " + distUk)
                        : ("Найближча ціль: " + distUk);
                text = mainType + " (" + bearingUk + ") • " + (homeMode ? "Від дому" : "Від вас")
                        + " • Всього цілей: " + totalQty;
                subText = distUk + (homeMode ? " • дім" : "");

                // Only the snapshot state updates the signature, so going from a target to a clear
                // sky and back to the same target does not tick again.
                String signature = shadeNum + shadeUnit + "|" + mainType + "|" + (homeMode ? "home" : "gps");
                if (allowTicker && !signature.equals(lastStatusSignature)) {
                    ticker = title + " — " + mainType;
                }
                lastStatusSignature = signature;
            }
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct, since the two service
        // intents differ only by action.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, TargetRadarService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent miniMapIntent = new Intent(this, TargetRadarService.class);
        miniMapIntent.setAction(ACTION_TOGGLE_MINIMAP);
        PendingIntent miniMapPi = PendingIntent.getService(
                this,
                2,
                miniMapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        long now = System.currentTimeMillis();
        // The small icon is drawn fresh from the shade number and unit. setOnlyAlertOnce keeps
        // frequent updates silent, and the low sort key ranks this notification first among the
        // app's notifications.
        builder.setSmallIcon(Icon.createWithBitmap(createDistanceStatusBitmap(shadeNum, shadeUnit)))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(now)
                .setShowWhen(false)
                .setSortKey("0000")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xFF38E8FF);

        Bitmap mapImg = latestMiniMapBitmap;
        // An expanded map with a usable bitmap uses the big picture style. Otherwise, on Android 9
        // and later, a single-message conversation style is used, with a loading prefix while the
        // map is expanded but not yet rendered. Older versions get the navigation category only.
        if (miniMapExpanded && mapImg != null && !mapImg.isRecycled()) {
            builder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(mapImg)
                    .setBigContentTitle(title)
                    .setSummaryText(text));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setShortcutId(SHORTCUT_ID);
                builder.setCategory(Notification.CATEGORY_MESSAGE);
            } else {
                builder.setCategory(Notification.CATEGORY_NAVIGATION);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String styleText = miniMapExpanded && referenceLocation != null
                    ? "Завантаження міні-карти... • " + text
                    : text;
            Person me = new Person.Builder().setName("Ви").setKey("garrira_self").build();
            Person target = new Person.Builder()
                    .setName(title)
                    .setKey(SHORTCUT_ID)
                    .setImportant(true)
                    .build();
            Notification.MessagingStyle messagingStyle = new Notification.MessagingStyle(me);
            messagingStyle.setGroupConversation(false);
            messagingStyle.addMessage(styleText, now, target);
            builder.setStyle(messagingStyle);
            builder.setShortcutId(SHORTCUT_ID);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        } else {
            builder.setCategory(Notification.CATEGORY_NAVIGATION);
        }

        if (subText != null)
            builder.setSubText(subText);
        if (ticker != null)
            builder.setTicker(ticker);

        // Before Android 8 there are no channels, so priority and silence have to be set on each
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setDefaults(0);
            builder.setSound(null);
        }

        // The first action's label follows the map state, so the same button both opens and hides
        // the map.
        builder.addAction(new Notification.Action.Builder(
                null,
                miniMapExpanded ? "Сховати карту" : "Міні-карта",
                miniMapPi).build());
        builder.addAction(new Notification.Action.Builder(
                null,
                "Вимкнути",
                stopPi).build());

        return builder.build();
    }

    /**
     * Draws white text on a transparent 96-pixel square: the number with its baseline at 54 and
     * the unit with its baseline at 89. Up to two characters use size 56, three use 46 and longer
     * ones 38, so "12" is 56 and "3.5" or "GPS" is 46. Text wider than 90 pixels is squeezed
     * horizontally to fit.
     */
    private static Bitmap createDistanceStatusBitmap(String num, String unit) {
        int size = 96;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.TRANSPARENT);

        Paint pNum = new Paint(Paint.ANTI_ALIAS_FLAG);
        pNum.setColor(Color.WHITE);
        pNum.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pNum.setTextAlign(Paint.Align.CENTER);

        int len = num != null ? num.length() : 0;
        float textSize = len <= 2 ? 56f : (len == 3 ? 46f : 38f);
        pNum.setTextSize(textSize);

        float w = pNum.measureText(num);
        if (w > 90f) {
            pNum.setTextScaleX(90f / w);
        }
        canvas.drawText(num, size / 2f, 54f, pNum);

        Paint pUnit = new Paint(Paint.ANTI_ALIAS_FLAG);
        pUnit.setColor(Color.WHITE);
        pUnit.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        pUnit.setTextAlign(Paint.Align.CENTER);
        pUnit.setTextSize(32f);

        float uw = pUnit.measureText(unit);
        if (uw > 90f) {
            pUnit.setTextScaleX(90f / uw);
        }
        canvas.drawText(unit, size / 2f, 89f, pUnit);

        return bmp;
    }

    /**
     * The metre branch tests the raw distance but rounds afterwards, so 999.6 m gives "1000 м".
     * Similarly 9999 m is under 10 km and gives "10.0 км", while 12600 m gives "13 км".
     */
    private static String formatDistanceUk(double distM) {
        if (distM < 1000.0) {
            long m = Math.max(1L, Math.round(distM));
            return m + " м";
        }
        double km = distM / 1000.0;
        if (km < 10.0) {
            return String.format(Locale.US, "%.1f км", km);
        } else {
            return Math.round(km) + " км";
        }
    }

    /**
     * Normalises into 0..360 and rounds to the nearest of eight 45-degree sectors. Example: -100
     * becomes 260, and 260 / 45 = 5.78 rounds to index 6, the west entry; 350 / 45 = 7.78 rounds
     * to 8, which wraps to 0, north.
     */
    private static String formatBearingUk(float degrees) {
        String[] dirs = { "Пн", "ПнСх", "Сх", "ПдСх", "Пд", "ПдЗх", "Зх", "ПнЗх" };
        float deg = (degrees % 360f + 360f) % 360f;
        int index = Math.round(deg / 45f) % 8;
        return dirs[index];
    }

    /**
     * A candidate more than two minutes newer always wins, and one more than two minutes older
     * always loses. Inside that window, a more accurate fix wins, as does a newer one that is no
     * less accurate. A newer but less accurate fix wins only from the same provider and at most
     * 200 metres worse. Example: 30 seconds newer with accuracy 80 against 20 gives a delta of 60,
     * so it wins only from the same provider.
     */
    private static boolean isBetterLocation(Location candidate, Location current) {
        if (candidate == null)
            return false;
        if (current == null)
            return true;

        long deltaTime = candidate.getTime() - current.getTime();
        boolean newer120s = deltaTime > 120_000L;
        boolean older120s = deltaTime < -120_000L;
        if (newer120s)
            return true;
        if (older120s)
            return false;

        // The accuracy difference is truncated to whole metres before the comparisons.
        int deltaAccuracy = (int) (candidate.getAccuracy() - current.getAccuracy());
        boolean moreAccurate = deltaAccuracy < 0;
        boolean muchWorse = deltaAccuracy > 200;
        boolean newer = deltaTime > 0L;
        boolean sameProvider = candidate.getProvider() != null
                && candidate.getProvider().equals(current.getProvider());

        if (moreAccurate)
            return true;
        if (newer && deltaAccuracy <= 0)
            return true;
        return newer && !muchWorse && sameProvider;
    }
}
