/*
 * End-to-end tests of the app's background work: app start, time signal, alarm ring and snooze,
 * widgets, boot and clock changes, and settings backup. Robolectric only queues started services,
 * so the test plays the host. pump drains the main looper, destroys services that stopped
 * themselves, and hands each queued start intent to deliver, which keeps one instance per service
 * class. await repeats pump until a condition holds or 30 s pass. Spoken output is compared as PCM
 * bytes captured by SpokenPcm.Recorder, and the state a test leaves behind must include no running
 * service.
 */
package net.seldatro.android.voiceclock.k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import net.seldatro.android.device.TimeFormatter;
import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.player.SpokenPcm;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The six jobs, each from its broadcast or intent through the manifest's components. */
@RunWith(RobolectricTestRunner.class)
public class VoiceClockJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    @Rule
    public final SpokenPcm.Recorder pcm = new SpokenPcm.Recorder();
    /** Running service of each class, and the start commands each instance got. */
    private final Map<String, Service> live = new HashMap<>();
    /**
     * Keyed by instance, these are the intents each service got, sorted by start id. That order
     * lets pump find the ones after the stop id with tailMap.
     */
    private final Map<Service, TreeMap<Integer, Intent>> delivered = new HashMap<>();
    /**
     * One counter for all services, raised before each delivery, so start ids begin at 1 and never
     * repeat.
     */
    private int startId;

    @Before
    public void setUp() {
        // A phone with its ringer on: the app stays quiet in silent mode.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() throws Exception {
        // Every test must end with no service running. await fails the test if services are still
        // alive after 30 s.
        await(live::isEmpty);
    }

    // ---- the host's part: start commands, broadcasts, alarms ----

    /** Android keeps one instance per service and makes a new one after it stopped itself. */
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Service service = live.get(name);
        // A new instance is built when none exists, or when the current one stopped itself and
        // pump has not yet removed it.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            live.put(name, service);
            delivered.put(service, new TreeMap<>());
        }
        // The intent is recorded before onStartCommand runs, so pump can hand it to a new instance
        // if the service stops itself with an earlier id.
        delivered.get(service).put(++startId, intent);
        service.onStartCommand(intent, 0, startId);
    }

    private void pump() throws Exception {
        // Runs queued main-looper work first, so stops and starts posted by the services are
        // visible below.
        shadowOf(Looper.getMainLooper()).idle();
        // Iterates a copy because the loop removes entries from live and deliver may add new ones.
        for (Service service : new ArrayList<>(live.values())) {
            if (shadowOf(service).isStoppedBySelf()) {
                live.values().remove(service);
                service.onDestroy();
                // Android refuses stopSelfResult for an older start id; the shadow does not, so
                // commands that came after it go to a new instance.
                int stopId = shadowOf(service).getStopSelfResultId();
                // tailMap(stopId, false) keeps only commands with higher ids. For example, a stop
                // with id 3 after ids 3, 4 and 5 were delivered sends 4 and 5 to a new instance.
                for (Intent lost : delivered.remove(service).tailMap(stopId, false).values()) {
                    deliver(lost);
                }
            }
        }
        Intent intent;
        // Delivers the intents the app queued with startService, including ones queued by the
        // deliveries above.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // Pumps once even if the condition already holds, then polls every 20 ms until it does.
        for (pump(); !done.getAsBoolean(); pump()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String action(String name) {
        return app.getPackageName() + ".action." + name;
    }

    private String key(int id) {
        return app.getString(id);
    }

    private void command(String name) throws Exception {
        // setClass targets ControllerService directly. The start is only queued and runs when
        // await pumps it.
        app.startService(new Intent(action(name)).setClass(app, ControllerService.class));
        await(live::isEmpty);
    }

    private void broadcast(String action) throws Exception {
        // setPackage limits the broadcast to the app. await then runs any services the receivers
        // started until all have stopped.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        await(live::isEmpty);
    }

    private ScheduledAlarm scheduled(String name) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches the action saved in the alarm's PendingIntent and returns the first match,
            // or null when no alarm carries that action.
            if (action(name).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private Intent lastScreen() {
        Intent last = null;
        // Drains the queue of started activities and keeps the newest, so each call also clears
        // older entries for the next one.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    private byte[] spoken() {
        // Reads and clears the recorder in one block synchronized on it, so each call returns only
        // the audio recorded since the previous call.
        synchronized (pcm) {
            byte[] result = pcm.toByteArray();
            pcm.reset();
            return result;
        }
    }

    /** Leaves at least 15 s of the current minute. */
    private static long minuteStart() throws InterruptedException {
        // For example, 50 s into the minute it sleeps 10.5 s and lands 0.5 s into the next minute.
        // The start of the minute it is then in is returned.
        long ms = System.currentTimeMillis() % 60000;
        if (ms > 45000) {
            Thread.sleep(60500 - ms);
        }
        return System.currentTimeMillis() / 60000 * 60000;
    }

    private void timeSignal(boolean on) {
        prefs.edit().putBoolean(key(R.string.pref_key_time_signal), on)
                .putString(key(R.string.pref_key_time_signal_interval), "60000").commit();
    }

    private void alarm(int repeatType, boolean snooze, int ringType) {
        // Builds an enabled alarm for the current hour and minute. Since that minute has already
        // begun, the next ring is the same time tomorrow, as the ring test checks.
        Calendar now = Calendar.getInstance();
        NextAlarmTime alarm = new NextAlarmTime();
        alarm.alarmEnabled = true;
        alarm.hour = now.get(Calendar.HOUR_OF_DAY);
        alarm.minute = now.get(Calendar.MINUTE);
        alarm.repeatType = repeatType;
        alarm.snoozeEnabled = snooze;
        alarm.ringType = ringType;
        alarm.ringDuration = 30;
        alarm.soundType = 2;
        AppPrefs.saveAlarmItem(app, alarm);
    }

    /** The launcher's part: a widget update by provider reaches that provider's widgets. */
    private ShadowAppWidgetManager widgetHost() throws Exception {
        // Replaces the manager's service with a dynamic proxy. updateAppWidgetProvider calls are
        // sent to updateAppWidget for every widget id of that provider, so the shadow's views
        // change. All other calls return null.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        manager.updateAppWidget(manager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                    }
                    return null;
                }));
        return shadowOf(manager);
    }

    private List<String> channelIds() {
        List<String> ids = new ArrayList<>();
        for (NotificationChannel channel : notifications.getNotificationChannels()) {
            ids.add(channel.getId());
        }
        return ids;
    }

    private void deleteChannels() {
        // Deleting every channel lets the tests check that the app creates them again.
        for (String id : channelIds()) {
            notifications.deleteNotificationChannel(id);
        }
    }

    // ---- 1. app start ----

    @Test
    public void firstStartAfterBootMigratesDelayResetsAlarmsAndRegistersChannels() {
        // The voice delay is stored as the string 300 and must read back as the int 300 after
        // start-up.
        prefs.edit().putString(key(R.string.pref_key_voice_delay), "300").commit();
        alarm(0, true, 0);
        // Alarm 0 gets state 1 and a pending entry. After onCreate, both must be cleared and the
        // alarm disabled.
        AppPrefs.setAlarmState(app, 0, 1);
        AppPrefs.addPendingAlarms(app, new int[]{0});
        deleteChannels();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 7);

        // Calls the application's onCreate directly, so start-up runs again over the prepared
        // preferences.
        app.onCreate();

        assertEquals(300, prefs.getInt(key(R.string.pref_key_voice_delay), -1));
        assertEquals(0, AppPrefs.getPendingAlarms(app).length);
        assertEquals(0, AppPrefs.getAlarmState(app, 0));
        assertFalse(AppPrefs.isAlarmEnabled(app, 0));
        assertEquals(3, channelIds().size());
    }

    // ---- 2. time signal ----

    @Test
    public void timeSignalSpeaksTheTimeAndIsSetAgain() throws Exception {
        timeSignal(true);
        prefs.edit().putInt(key(R.string.pref_key_clock_reading_mode), 2)
                .putBoolean(key(R.string.pref_key_notice_sound), true)
                .putString(key(R.string.pref_key_notice_sound_type), "1").commit();
        // ActivityIsActive makes the controller schedule the next signal.
        command("ActivityIsActive");
        ScheduledAlarm signal = scheduled("TimeSignal");
        assertEquals(0, signal.triggerAtTime % 60000);
        // With the every-minute interval, the trigger sits on a minute boundary at most 60 s
        // ahead, plus 100 ms of slack.
        assertTrue(signal.triggerAtTime - System.currentTimeMillis() <= 60100);

        // The clock is read before and after firing because the minute may change during playback.
        // The spoken bytes must match the expected PCM for either time.
        Calendar before = Calendar.getInstance();
        alarms.fireAlarm(signal);
        await(() -> pcm.size() > 0 && live.isEmpty());
        Calendar after = Calendar.getInstance();

        byte[] spoken = spoken();
        assertTrue(Arrays.equals(expected(before), spoken) || Arrays.equals(expected(after), spoken));
        // Once the time has been spoken, a TimeSignal alarm is scheduled again.
        assertNotNull(scheduled("TimeSignal"));
    }

    private byte[] expected(Calendar time) throws Exception {
        // The expected clips are the notice1 and 0 entries, followed by the clips24 entries for
        // that hour and minute.
        List<Object> clips = new ArrayList<>(Arrays.asList("notice1", 0));
        clips.addAll(Arrays.asList(SpokenPcm.clips24(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))));
        return SpokenPcm.of(app, clips.toArray());
    }

    @Test
    public void timeSignalIsSilentWhenOffInQuietHoursOrDuringCall() throws Exception {
        timeSignal(false);
        command("ActivityIsActive");
        assertNull(scheduled("TimeSignal"));

        timeSignal(true);
        // The quiet span runs from one minute ago to two minutes ahead, written as HH:MM-HH:MM by
        // %tR, so the signal fires inside it.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, -1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.MINUTE, 2);
        String quiet = String.format(key(R.string.pref_key_time_signal_suppression_time_enabled_format), 0);
        prefs.edit().putBoolean(quiet, true).putString(
                String.format(key(R.string.pref_key_time_signal_suppression_time_format), 0),
                String.format("%tR-%tR", from, to)).commit();
        broadcast(action("TimeSignal"));
        assertEquals(0, spoken().length);

        prefs.edit().putBoolean(quiet, false).commit();
        // With the quiet span off, a ringing call state alone must keep the signal silent.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(action("TimeSignal"));
        assertEquals(0, spoken().length);
    }

    @Test
    public void timeSignalThatCannotPlayStillEnds() throws Exception {
        timeSignal(true);
        // The standard player cannot load the clips here (the host's MediaPlayer knows none).
        prefs.edit().putInt(key(R.string.pref_key_player_version), 0).commit();
        // broadcast waits until no service runs, so this passes only if the service stops itself
        // even though playback fails.
        broadcast(action("TimeSignal"));
    }

    // ---- 3. alarm engine ----

    @Test
    public void alarmRingsThenSnoozesThenStopsAndTurnsOff() throws Exception {
        // Taking the minute start first leaves at least 15 s, so the alarm is set and scheduled
        // within that same minute.
        long minute = minuteStart();
        alarm(0, true, 1);
        command("ActivityIsActive");
        ScheduledAlarm ring = scheduled("Alarm");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(minute);
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.getTimeInMillis(), ring.triggerAtTime);
        assertEquals(AlarmDetailsScreen.class.getName(),
                shadowOf(ring.showIntent).getSavedIntent().getComponent().getClassName());

        // Firing starts the ring. While it sounds, state 1 is stored and AlarmStopScreen is opened
        // with the Alarm action.
        alarms.fireAlarm(ring);
        await(() -> pcm.size() > 0);
        assertEquals(1, AppPrefs.getAlarmState(app, 0));
        Intent screen = lastScreen();
        assertEquals(AlarmStopScreen.class.getName(), screen.getComponent().getClassName());
        assertEquals(action("Alarm"), screen.getAction());

        // Stopping with snooze on stores state 2 and schedules the next ring one minute after the
        // alarm's minute.
        AlarmController.stopAlarm(app, new ClassCatalog(), 0);
        await(live::isEmpty);
        assertEquals(2, AppPrefs.getAlarmState(app, 0));
        assertEquals(minute + 60000, scheduled("Alarm").triggerAtTime);
        assertEquals(action("AlarmIsInSnooze"), lastScreen().getAction());

        // Ending the snooze sets state 0, disables the alarm and leaves no Alarm alarm scheduled.
        AlarmController.stopSnooze(app, new ClassCatalog(), 0);
        await(live::isEmpty);
        assertEquals(0, AppPrefs.getAlarmState(app, 0));
        assertFalse(AppPrefs.isAlarmEnabled(app, 0));
        assertNull(scheduled("Alarm"));
        assertEquals(action("AlarmIsStopped"), lastScreen().getAction());
    }

    /** A call stops a spoken alarm; the controller learns that it stopped. */
    @Test
    public void callStopsSpokenAlarmAndTellsController() throws Exception {
        minuteStart();
        alarm(0, false, 1);
        command("ActivityIsActive");
        alarms.fireAlarm(scheduled("Alarm"));
        await(() -> pcm.size() > 0);
        // The call comes while the alarm speaks. await then needs all services stopped, and state
        // 0 shows the controller was told.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        await(live::isEmpty);
        assertEquals(0, AppPrefs.getAlarmState(app, 0));
    }

    /** Alarm 1 (never set: the melody, repeated) is replaced by alarm 0 while it sounds. */
    @Test
    public void replacedMelodyAlarmLeavesNewAlarmSounding() throws Exception {
        alarm(0, false, 1);
        // Registers the R.raw.alarm melody with ShadowMediaPlayer so the player can load it.
        melody();
        player("PlayerAlarm", 1);
        pump();
        // Half a second after alarm 1 starts, alarm 0 replaces it. The player service must still
        // be running a second after alarm 0's audio begins.
        Thread.sleep(500);
        player("PlayerAlarm", 0);
        await(() -> pcm.size() > 0);
        Thread.sleep(1000);
        pump();
        assertTrue(live.containsKey(AlarmPlayerService.class.getName()));
        // Stops the player itself, so the teardown check for no running services can pass.
        player("PlayerStopAlarm", 0);
        await(live::isEmpty);
    }

    /** The stop comes while the melody (played once) is still being set up. */
    @Test
    public void stopWhileMelodyIsSetUpSilencesIt() throws Exception {
        alarm(0, false, 0);
        NextAlarmTime once = AppPrefs.loadAlarm(app, 0);
        once.soundType = 0;
        AppPrefs.saveAlarmItem(app, once);
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects every MediaPlayer the shadow creates, so the test can wait for the first one to
        // reach END, the state after release.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
        melody();
        player("PlayerAlarm", 0);
        // Sent right after the start with no pump between, so both commands are queued and the
        // stop arrives while the melody is being set up.
        player("PlayerStopAlarm", 0);
        await(() -> live.isEmpty() && !players.isEmpty()
                && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
    }

    private void melody() {
        // The android.resource URI of R.raw.alarm is the data source the shadow matches. MediaInfo
        // gives it a 2500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    private void player(String name, int id) {
        // AlarmId is sent as an int array holding one id.
        app.startService(new Intent(action(name)).setClass(app, AlarmPlayerService.class)
                .putExtra("AlarmId", new int[]{id}));
    }

    @Test
    public void disablingAnAlarmCancelsIt() throws Exception {
        alarm(1, false, 0);
        command("ActivityIsActive");
        assertNotNull(scheduled("Alarm"));

        // Disabling must clear the enabled flag and cancel the scheduled Alarm alarm.
        AlarmController.disableAlarm(app, new ClassCatalog(), 0);
        await(live::isEmpty);
        assertFalse(AppPrefs.isAlarmEnabled(app, 0));
        assertNull(scheduled("Alarm"));
    }

    // ---- 4. widgets ----

    @Test
    public void widgetShowsLabelByStyleAndSpeaksOnTap() throws Exception {
        // Keeps the minute from changing between drawing the label and reading the clock below.
        minuteStart();
        prefs.edit().putString(key(R.string.pref_key_widget_label_style), "time24")
                .putBoolean(key(R.string.pref_key_disable_widget_background), true).commit();
        ShadowAppWidgetManager widgets = widgetHost();
        // Creating the widget runs the provider's update. await lets the services it starts
        // finish.
        int id = widgets.createWidget(WidgetSmall.class, R.layout.widget_default);
        await(live::isEmpty);
        View view = widgets.getViewFor(id);
        TextView label = view.findViewById(R.id.widget_label);
        Calendar now = Calendar.getInstance();
        assertEquals(TimeFormatter.formatTime(app, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true),
                label.getText().toString());
        // With the background disabled, the plain icon view is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.widget_icon).getVisibility());
        // The time24 style schedules a minute-aligned UpdateWidgets alarm. The voiceclock style
        // below leaves none.
        assertEquals(0, scheduled("UpdateWidgets").triggerAtTime % 60000);

        prefs.edit().putString(key(R.string.pref_key_widget_label_style), "voiceclock").commit();
        command("UpdateWidgets");
        assertEquals(app.getString(R.string.widget_label), label.getText().toString());
        assertNull(scheduled("UpdateWidgets"));
        prefs.edit().putString(key(R.string.pref_key_widget_label_style), "none").commit();
        command("UpdateWidgets");
        assertEquals(View.GONE, label.getVisibility());

        // The first tap after install opens the app; later taps speak the time.
        View icon = view.findViewById(R.id.widget_icon_without_bg);
        icon.performClick();
        await(live::isEmpty);
        assertEquals(MainScreen.class.getName(), lastScreen().getComponent().getClassName());
        assertEquals(0, spoken().length);
        icon.performClick();
        await(() -> pcm.size() > 0 && live.isEmpty());
    }

    // ---- 5. boot and clock changes ----

    @Test
    public void bootAndClockChangesSetEverythingAgain() throws Exception {
        timeSignal(true);
        alarm(1, false, 0);
        prefs.edit().putString(key(R.string.pref_key_widget_label_style), "time").commit();
        widgetHost().createWidget(WidgetWide.class, R.layout.widget_default);
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        // Each pass first cancels every scheduled alarm, so the assertions show that this
        // broadcast alone set them again.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED}) {
            await(live::isEmpty);
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                manager.cancel(alarm.operation);
            }
            app.sendBroadcast(new Intent(action));
            await(live::isEmpty);
            assertNotNull(action, scheduled("TimeSignal"));
            assertNotNull(action, scheduled("Alarm"));
            assertNotNull(action, scheduled("UpdateWidgets"));
        }

        // A locale change must create the three notification channels again after all were
        // deleted.
        deleteChannels();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        await(live::isEmpty);
        assertEquals(3, channelIds().size());
    }

    // ---- 6. settings changes ----

    @Test
    public void settingChangeTellsBackupService() {
        // Creates the time-signal screen before changing a preference. The BackupManager shadow's
        // data-changed count must grow after the looper runs.
        Robolectric.buildActivity(TimeSignalPreferenceScreen.class).setup();
        BackupManager backup = new BackupManager(app);
        int before = shadowOf(backup).getDataChangedCount();
        prefs.edit().putString(key(R.string.pref_key_time_signal_interval), "600000").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(backup).getDataChangedCount() > before);
    }
}
