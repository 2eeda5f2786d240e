package net.seldatro.android.voiceclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.NumberPicker;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.internal.appwidget.IAppWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.Function;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric をホストにアプリを起動し、画面の文字・画像と再生音を書き出します。
 * システムプロパティ start, extras, widgets, files, taps, minutes, out で動かします（README 参照）。
 */
@RunWith(Start.Host.class)
// The instrumented packages are those of the app that read the clock.
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = Start.ServiceStarts.class, instrumentedPackages = {"net.seldatro.android.device",
        "net.seldatro.android.voiceclock.activity", "net.seldatro.android.voiceclock.common",
        "net.seldatro.android.voiceclock.fragment", "net.seldatro.android.voiceclock.player",
        "net.seldatro.android.voiceclock.widget"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** 模擬時刻で動かすランナーです。 */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> list = new ArrayList<>(super.findInterceptors());
            list.add(new AppClock());
            list.add(new PlayerStart());
            return list;
        }
    }

    /** アプリが読む時計（System.currentTimeMillis, Calendar.getInstance）を模擬時刻にします。 */
    public static class AppClock extends Interceptor {
        public AppClock() {
            super(new MethodRef(System.class, "currentTimeMillis"), new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            throw new UnsupportedOperationException(signature.toString());
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            MethodHandles.Lookup l = MethodHandles.lookup();
            if (name.equals("currentTimeMillis")) return l.findStatic(Start.class, "now", type);
            return MethodHandles.filterReturnValue(l.findStatic(Calendar.class, name, type),
                    l.findStatic(Start.class, "at", MethodType.methodType(Calendar.class, Calendar.class)));
        }
    }

    /** アプリの MediaPlayer.start を、再生する音を書き出してから行います。 */
    public static class PlayerStart extends Interceptor {
        public PlayerStart() {
            super(new MethodRef(MediaPlayer.class, "start"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            throw new UnsupportedOperationException(signature.toString());
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            try {
                // Start as the sandbox loaded it, where the app's MediaPlayer class is.
                Class<?> start = type.parameterType(0).getClassLoader().loadClass(Start.class.getName());
                return MethodHandles.publicLookup().findStatic(start, "started", type);
            } catch (ClassNotFoundException e) {
                throw new NoSuchMethodException(e.getMessage());
            }
        }
    }

    /** Prints the sound a MediaPlayer starts (a raw clip's name or a file's path), then starts it. */
    public static void started(MediaPlayer player) {
        String source = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        if (source.startsWith("android.resource:")) {
            source = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
                    Integer.parseInt(source.substring(source.lastIndexOf('/') + 1)));
        }
        say("MediaPlayer " + source + (player.isLooping() ? ", looping" : ""));
        player.start();
    }

    /** Android's stopSelfResult: the service stops only at its newest start id (Robolectric's stops at any). */
    @Implements(Service.class)
    public static class ServiceStarts extends ShadowService {
        private int newest;

        @Implementation
        @Override
        protected synchronized boolean stopSelfResult(int startId) {
            return startId == newest && super.stopSelfResult(startId);
        }

        /** Gives the service its newest start id; false if it has stopped itself before. */
        synchronized boolean start(int startId) {
            newest = startId;
            return !isStoppedBySelf();
        }
    }

    /** 模擬時刻（実時刻に、進めた分を足したもの）を返します。 */
    public static long now() {
        return real() + Long.getLong("start.shift", 0L);
    }

    /** Calendar を模擬時刻に合わせて返します。 */
    public static Calendar at(Calendar calendar) {
        calendar.setTimeInMillis(now());
        return calendar;
    }

    private Application app;
    private int width, height, startIds;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /** The widgets on the home screen (widget id = index + 1) and the texts each shows. */
    private final List<String> widgets = new ArrayList<>(), drawn = new ArrayList<>();
    private AppWidgetManager widgetManager;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private AudioFormat format;
    private volatile long heard;
    private Set<Thread> hostThreads;

    /** プロパティに従ってアプリを動かし、画面の文字・画像と再生音を書き出します。 */
    @Test
    public void run() throws Exception {
        System.setProperty("start.shift", "0");
        app = RuntimeEnvironment.getApplication();
        width = app.getResources().getDisplayMetrics().widthPixels;
        height = app.getResources().getDisplayMetrics().heightPixels;
        String pkg = app.getPackageName(), entry = System.getProperty("start", "");
        hostThreads = Thread.getAllStackTraces().keySet();
        ShadowAudioTrack.addAudioDataListener((track, data, f) -> {
            synchronized (pcm) {
                pcm.write(data, 0, data.length);
                format = f;
            }
            heard = real();
        });
        // A device as it comes: volume at two thirds, and its own raw clips playable.
        AudioManager audio = app.getSystemService(AudioManager.class);
        for (int stream = 0; stream <= AudioManager.STREAM_NOTIFICATION; stream++) {
            audio.setStreamVolume(stream, audio.getStreamMaxVolume(stream) * 2 / 3, 0);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(ReflectionHelpers.getField(source, "dataSource")));
        // The user's files, on the external storage before the app starts.
        Path files = Paths.get(System.getProperty("files", "")).toAbsolutePath();
        for (Path p : System.getProperty("files", "").isEmpty() ? List.<Path>of() : (Iterable<Path>) Files.walk(files)::iterator) {
            Path to = Environment.getExternalStorageDirectory().toPath().resolve(files.relativize(p).toString());
            if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
        }
        // The launcher's widgets: it binds an id to each provider, then the system asks the provider to update it.
        widgetManager = AppWidgetManager.getInstance(app);
        for (String w : System.getProperty("widgets", "").split(",")) {
            if (w.isBlank()) continue;
            ComponentName c = new ComponentName(pkg, w.contains(".") ? w.trim() : pkg + ".k." + w.trim());
            widgets.add(c.getShortClassName());
            drawn.add("");
            shadowOf(widgetManager).bindAppWidgetId(widgets.size(), c);
            Class.forName(c.getClassName()).asSubclass(BroadcastReceiver.class).getConstructor().newInstance().onReceive(app,
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(c)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgets.size()}));
        }
        // The system's widget service, which Robolectric's manager lacks: an update for a provider goes to each of
        // its widgets.
        ReflectionHelpers.setField(widgetManager, "mService", Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(),
                new Class<?>[] {IAppWidgetService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        widgetManager.updateAppWidget(widgetManager.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                    }
                    return null;
                }));

        // The entry: the launcher activity, an activity by class name, or a broadcast action.
        Intent intent = entry.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(pkg)
                : new Intent(entry.contains(".") ? entry : pkg + ".action." + entry);
        for (String name : new String[] {entry, pkg + ".k." + entry}) {
            try {
                intent = new Intent(app, Class.forName(name).asSubclass(Activity.class));
            } catch (ClassNotFoundException | ClassCastException e) {
                // not an activity of that name
            }
        }
        for (String pair : System.getProperty("extras", "").split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            String v = kv[1].trim();
            if (v.startsWith("[")) {
                intent.putExtra(kv[0], Arrays.stream(v.replaceAll("[\\[\\] ]", "").split(","))
                        .filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray());
            } else if (v.matches("-?\\d+")) {
                intent.putExtra(kv[0], Integer.parseInt(v));
            } else {
                intent.putExtra(kv[0], v);
            }
        }
        if (intent.getComponent() != null) {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            say("broadcast " + intent.getAction());
            app.sendBroadcast(intent);
        }
        settle();
        for (String tap : System.getProperty("taps", "").split(",")) {
            String[] t = tap.trim().split("=", 2);
            if (tap.startsWith("+")) {
                pass(Long.parseLong(tap.substring(1)));
            } else if (tap.startsWith("!")) {
                // A system broadcast to the manifest's receivers, as at the start.
                String action = tap.substring(1).trim();
                say("broadcast " + action);
                app.sendBroadcast(new Intent(action.contains(".") ? action : pkg + ".action." + action));
                settle();
            } else if (tap.contains(">")) {
                say("drag " + tap);
                drag(find(tap.split(">")[0].trim(), 0), find(tap.split(">")[1].trim(), 0));
            } else if (tap.startsWith("widget:")) {
                // The launcher sends the click PendingIntent of the widget's view.
                say("tap " + tap);
                clickable(shadowOf(widgetManager).getViewFor(Integer.parseInt(tap.substring(7)) + 1)).performClick();
                settle();
            } else if (!tap.isBlank()) {
                tap(t[0].split(":"), t.length > 1 ? t[1] : null);
            }
        }
        pass(Long.getLong("minutes", 0L));
        report(System.getProperty("out", "target/start"));
    }

    /** Does what Android does with the services and activities the app started; true if any. */
    private boolean drain() throws Exception {
        boolean any = false;
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = i.getComponent().getClassName();
            // A service that has stopped itself meanwhile is destroyed, and a new one takes the start.
            if (services.containsKey(name) && !Shadow.<ServiceStarts>extract(services.get(name).get()).start(startIds + 1)) {
                services.remove(name).destroy();
            }
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                Shadow.<ServiceStarts>extract(services.get(name).get()).start(startIds + 1);
            }
            say("service " + name.substring(name.lastIndexOf('.') + 1) + " " + i.getAction());
            services.get(name).withIntent(i).startCommand(0, ++startIds);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
            if (r == null || !r.activityInfo.packageName.equals(app.getPackageName())) {
                say("activity outside the app: " + i);
            } else if (!activities.isEmpty() && top().getClass().getName().equals(r.activityInfo.name)
                    && (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                activities.get(activities.size() - 1).newIntent(i);
            } else {
                Class<? extends Activity> c = Class.forName(r.activityInfo.name).asSubclass(Activity.class);
                say("activity " + c.getSimpleName() + " " + i.getAction());
                activities.add(Robolectric.buildActivity(c, i).setup());
            }
        }
        for (ActivityController<? extends Activity> ac : new ArrayList<>(activities)) {
            Activity a = ac.get();
            if (a.isFinishing()) {
                activities.remove(ac);
                ac.pause().stop().destroy();
                any = true;
                try {
                    // Its result goes back to the screen that started it for one.
                    shadowOf(top()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                } catch (RuntimeException e) {
                    // no screen waits for it
                }
            }
        }
        // The app's redraws of the widgets.
        for (int i = 0; i < widgets.size(); i++) {
            View w = shadowOf(widgetManager).getViewFor(i + 1);
            List<String> texts = new ArrayList<>();
            if (w != null) texts(w, texts);
            if (!String.join(" | ", texts).equals(drawn.set(i, String.join(" | ", texts)))) {
                say("widget " + i + " " + widgets.get(i) + ": " + drawn.get(i));
            }
        }
        return any;
    }

    /** Runs the main looper in step with real time until the app has been quiet for a second. */
    private void settle() throws Exception {
        for (long start = real(), last = start, prev = start, t; (t = real()) - start < 60000 && t - last < 1000; prev = t) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - prev));
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(th -> !hostThreads.contains(th)
                    && !th.isDaemon() && th != Thread.currentThread() && (th.getState() == Thread.State.RUNNABLE || th.getState() == Thread.State.BLOCKED));
            if (drain() || heard > last || busy) last = t;
            Thread.sleep(50);
        }
    }

    /** Lets simulated time pass, firing each alarm that falls due on the way. */
    private void pass(long minutes) throws Exception {
        long end = now() + minutes * 60000L;
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int n = 0; n < 1000; n++) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            long due = Long.MAX_VALUE;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
                long d = wall ? a.triggerAtTime : now() + a.triggerAtTime - SystemClock.elapsedRealtime();
                if (d < due) {
                    due = d;
                    next = a;
                }
            }
            if (next == null || due > end) break;
            advanceTo(due);
            say("alarm " + (next.operation == null ? "" : shadowOf(next.operation).getSavedIntent().getAction()));
            alarms.fireAlarm(next);
            settle();
        }
        advanceTo(end);
        settle();
    }

    private void advanceTo(long time) {
        long d = time - now();
        if (d <= 0) return;
        System.setProperty("start.shift", String.valueOf(Long.getLong("start.shift", 0L) + d));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d));
    }

    /**
     * Taps the view of that id name (else showing that text), dialogs first: "id:n" taps item n of a list or the
     * n-th such view, "id=text" types or sets a picker, ALLOW/DENY answer a permission request, BACK.
     */
    private void tap(String[] spec, String text) throws Exception {
        int n = spec.length > 1 ? Integer.parseInt(spec[1]) : 0;
        View v = find(spec[0], 0), row = v;
        AdapterView<?> list = v instanceof AdapterView && spec.length > 1 ? (AdapterView<?>) v : null;
        if (list != null) {
            row = list.getChildAt(n - list.getFirstVisiblePosition());
        } else if ((v = find(spec[0], n)) != null) {
            // A list row that is no button (a menu item, say) is tapped as an item of its list.
            while (list == null && !v.isClickable() && row.getParent() instanceof View) {
                if (row.getParent() instanceof AdapterView) list = (AdapterView<?>) row.getParent(); else row = (View) row.getParent();
            }
            n = list == null ? n : list.getPositionForView(row);
        }
        say("tap " + String.join(":", spec) + (text == null ? "" : "=" + text) + (v != null && v.isEnabled() || spec[0].matches("[A-Z]+") ? "" : ": none enabled"));
        ShadowActivity.PermissionsRequest r = activities.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
        if (spec[0].equals("BACK")) {
            top().onBackPressed();
        } else if (spec[0].matches("ALLOW|DENY") && r != null) {
            int[] results = new int[r.requestedPermissions.length];
            Arrays.fill(results, spec[0].equals("ALLOW") ? 0 : -1);
            shadowOf(app).grantPermissions(results[0] == 0 ? r.requestedPermissions : new String[0]);
            // The permission screen has paused the app's screen: the answer comes before it resumes.
            top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
            activities.get(activities.size() - 1).pause().resume();
        } else if (v == null || !v.isEnabled()) {
            return;
        } else if (text == null) {
            if (list == null) v.performClick(); else list.performItemClick(row, n, list.getItemIdAtPosition(n));
        } else if (v instanceof TimePicker) {
            ((TimePicker) v).setHour(Integer.parseInt(text.split(":")[0]));
            ((TimePicker) v).setMinute(Integer.parseInt(text.split(":")[1]));
        } else if (v instanceof NumberPicker) {
            ((NumberPicker) v).setValue(Arrays.asList(((NumberPicker) v).getDisplayedValues()).indexOf(text));
        } else {
            ((TextView) v).setText(text);
        }
        settle();
    }

    /**
     * Drags one view onto another: the touch on the first, then the drag events Android delivers to the window
     * (started, over the second view, dropped there, ended).
     */
    private void drag(View from, View to) throws Exception {
        if (from == null || to == null) return;
        long t = SystemClock.uptimeMillis();
        from.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.getWidth() / 2f, from.getHeight() / 2f, 0));
        int[] xy = new int[2];
        to.getLocationInWindow(xy);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP,
                DragEvent.ACTION_DRAG_ENDED}) {
            to.getViewRootImpl().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(from)
                    .setX(xy[0] + to.getWidth() / 2f).setY(xy[1] + to.getHeight() / 2f).setResult(true).build());
        }
        settle();
    }

    /** The first shown view that takes a tap, depth first. */
    private static View clickable(View v) {
        View found = v.getVisibility() == View.VISIBLE && v.isClickable() ? v : null;
        for (int i = 0; found == null && v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = clickable(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** The n-th shown view of that id name (else showing that text), topmost window first. */
    private View find(String name, int n) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        List<View> found = new ArrayList<>(), roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) collect(roots.get(i), id, name, found);
        return found.size() > n ? found.get(n) : null;
    }

    private static void collect(View v, int id, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(((TextView) v).getText().toString())) found.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, text, found);
        }
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Decor views of the top activity (full screen) and of the shown dialogs and popups (narrower), laid out. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (!activities.isEmpty()) roots.add(top().getWindow().getDecorView());
        for (View v : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (((LayoutParams) v.getLayoutParams()).type != LayoutParams.TYPE_BASE_APPLICATION && v.isShown()) roots.add(v);
        }
        for (View v : roots) {
            boolean full = v == roots.get(0) && !activities.isEmpty();
            int mode = full ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST;
            v.measure(MeasureSpec.makeMeasureSpec(full ? width : width * 9 / 10, mode), MeasureSpec.makeMeasureSpec(height, mode));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        return roots;
    }

    private void report(String out) throws Exception {
        new java.io.File(out).mkdirs();
        // The home screen shows where no activity is; its widgets are drawn in a row below the screen.
        int cell = width / 4;
        Bitmap bitmap = Bitmap.createBitmap(width, height + (widgets.isEmpty() ? 0 : cell), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF37474F);
        canvas.save();
        canvas.clipRect(0, 0, width, height);
        if (!activities.isEmpty()) canvas.drawColor(0xFFFFFFFF);
        if (activities.isEmpty()) System.out.println("== no activity");
        for (View v : roots()) {
            if (v.getWidth() < width) {
                // A dialog: dim the screen below it and centre it.
                canvas.drawColor(0x99000000);
                canvas.translate((width - v.getWidth()) / 2f, (height - v.getHeight()) / 2f);
            }
            v.draw(canvas);
            System.out.println(v.getWidth() < width ? "== dialog" : "== " + top().getClass().getSimpleName());
            List<String> texts = new ArrayList<>();
            texts(v, texts);
            texts.forEach(System.out::println);
        }
        canvas.restoreToCount(1);
        for (int i = 0; i < widgets.size(); i++) {
            View w = shadowOf(widgetManager).getViewFor(i + 1);
            System.out.println("== widget " + i + " " + widgets.get(i) + ": " + drawn.get(i));
            if (w == null) continue;
            w.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
            w.layout(0, 0, cell, cell);
            canvas.save();
            canvas.translate(i % 4 * cell, height);
            w.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream o = new FileOutputStream(out + "/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        say("screen: " + out + "/screen.png");
        synchronized (pcm) {
            if (pcm.size() == 0) return;
            int rate = format.getSampleRate(), ch = format.getChannelCount(), n = pcm.size();
            int bits = format.getEncoding() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16, frame = ch * bits / 8;
            ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + n)
                    .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) ch).putInt(rate)
                    .putInt(rate * frame).putShort((short) frame).putShort((short) bits).put("data".getBytes()).putInt(n);
            try (FileOutputStream o = new FileOutputStream(out + "/sound.wav")) {
                o.write(head.array());
                pcm.writeTo(o);
            }
            say("sound: " + out + "/sound.wav (" + n * 1000L / (rate * frame) + " ms)");
        }
    }

    /** The texts shown, with the id names of the app's views and the state of switches. */
    private void texts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() >>> 24 == 0x7f ? "[" + app.getResources().getResourceEntryName(v.getId()) + "] " : "";
        String state = v instanceof Checkable ? ((Checkable) v).isChecked() ? "(on) " : "(off) " : "";
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
        if (text.length() > 0 || !state.isEmpty() || !id.isEmpty() && v.isClickable()) {
            texts.add((id + state + text.toString().replace('\n', ' ')).trim());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /**
     * What the host's MediaPlayer knows of a raw clip or a sound file: its length, read from it; null if it is none
     * the host can read. A looping player winds back by one length at its end.
     */
    private ShadowMediaPlayer.MediaInfo media(String source) {
        int ms;
        try (InputStream in = source.startsWith("android.resource:") ? app.getResources()
                .openRawResource(Integer.parseInt(source.substring(source.lastIndexOf('/') + 1))) : new FileInputStream(source)) {
            ms = millis(in);
        } catch (Exception e) {
            return null;
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        // Robolectric's own end event restarts a looping player and then schedules it once
        // more, doubling the events each loop.
        info.events.clear();
        info.scheduleEventAtOffset(ms, (player, shadow) -> {
            if (player.isLooping()) {
                shadow.setCurrentPosition(ReflectionHelpers.<Integer>getField(shadow, "startOffset") - ms);
            } else {
                shadow.doStop();
                shadow.invokeCompletionListener();
            }
        });
        return info;
    }

    /** Length of a sound: of a WAV file, its data over its byte rate; of Ogg Vorbis, the last granule position over the sample rate. */
    private static int millis(InputStream in) throws Exception {
        byte[] b = in.readAllBytes();
        String s = new String(b, "ISO-8859-1");
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        if (s.startsWith("RIFF")) return (int) (bb.getInt(s.indexOf("data", 12) + 4) * 1000L / bb.getInt(28));
        if (!s.startsWith("OggS") || !s.contains("\u0001vorbis")) throw new java.io.IOException("not a sound the host reads");
        return (int) (bb.getLong(s.lastIndexOf("OggS") + 6) * 1000 / bb.getInt(s.indexOf("\u0001vorbis") + 12));
    }

    /** The real clock: java.time is not intercepted, in any class loader. */
    private static long real() {
        return java.time.Clock.systemUTC().millis();
    }

    private static void say(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(now()) + " " + message);
    }
}
