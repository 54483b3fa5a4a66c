// Part of the phone stand-in: plays the phone around the app under Robolectric. It launches the
// launcher activity, runs the main looper and waits for the app's background work, follows the
// activities the app starts and finishes (with results), answers permission prompts as a person
// tapping Allow, hands intents meant for other apps to "the system" (recorded), serves the
// contacts (Contacts), answers the camera and the gallery with its picture (Gallery), runs the
// services the app starts, delivers push messages as the GCM service does and shows the notifications posted (a tap sends their intent), and lets a person or a test
// act on the screen on top. Used by the tests and by the start (Start).
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.backend.Backend;

public class Phone {

    /** How long everything must stay quiet before settle() returns, and its overall limit. */
    static final long QUIET_MS = 50, TIMEOUT_MS = 30000, WALL_CLOCK_TIMEOUT_MS = 2000;
    /** NEW: started below another activity, it is created when it comes to the top. */
    static final int NEW = -1, CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

    /** An activity on the back stack, and who started it for which result. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int state;
        Entry caller;
        Intent request;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean wallClock;
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> systemIntents = new ArrayList<>();
    private final int toastsBefore;
    private int toastsShown, systemShown;
    private long clockNanos = System.nanoTime();

    /**
     * The picture the camera takes and the gallery holds: picture FILE, else the start's
     * -Dstandin.picture, else stubs/phone/picture.jpg.
     */
    static File picture = new File(System.getProperty("standin.picture",
            new File(System.getProperty("standin.data", "stubs/backend"), "../phone/picture.jpg").getPath()));

    /** A phone whose simulated clock moves only with advance() (tests). */
    public Phone() {
        this(false);
    }

    /** With wallClock, the simulated clock follows the real one while the phone waits (the start). */
    public Phone(boolean wallClock) {
        this.wallClock = wallClock;
        toastsBefore = shadowOf(app).getShownToasts().size();
        toastsShown = toastsBefore;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    // ---- what is on the phone ----

    /** The activity on top, or null when the app has no activity left. */
    public Activity top() {
        Entry e = topEntry();
        return e == null ? null : e.activity;
    }

    /** The dialog showing on top of the top activity, or null. */
    public Dialog dialog() {
        List<View> w = windows();
        return w.size() > 1 ? dialogOf(w.get(w.size() - 1)) : null;
    }

    /** The popup window showing on top of the top activity, or null. */
    public PopupWindow popup() {
        List<View> w = windows();
        return w.size() > 1 ? popupOf(w.get(w.size() - 1)) : null;
    }

    /** Texts of all toasts shown since this phone was made. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> all = shadowOf(app).getShownToasts();
        for (int i = toastsBefore; i < all.size(); i++) {
            texts.add(textOf(all.get(i)));
        }
        return texts;
    }

    /** Intents for other apps that the app handed to the system since this phone was made. */
    public List<Intent> systemIntents() {
        return new ArrayList<>(systemIntents);
    }

    /** The screen on top as text, with the toasts and system intents that came since last time. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) {
            sb.append("(no activity: the app is closed)\n");
        } else {
            List<View> w = windows();
            int from = 0;
            for (int i = 1; i < w.size(); i++) {
                if (popupOf(w.get(i)) == null) from = i;
            }
            sb.append(a.getClass().getSimpleName()).append(from > 0 ? " (under a dialog)" : "").append('\n');
            for (int i = from; i < w.size(); i++) {
                if (i > 0) {
                    Dialog d = dialogOf(w.get(i));
                    sb.append(d != null ? "dialog " + d.getClass().getSimpleName() : "popup").append('\n');
                }
                dump(w.get(i), "  ", sb);
            }
        }
        List<Toast> all = shadowOf(app).getShownToasts();
        for (; toastsShown < all.size(); toastsShown++) {
            sb.append("toast: ").append(textOf(all.get(toastsShown))).append('\n');
        }
        for (; systemShown < systemIntents.size(); systemShown++) {
            sb.append("handed to the system: ").append(describe(systemIntents.get(systemShown))).append('\n');
        }
        StatusBarNotification[] shade = notifications().getActiveNotifications();
        for (int n = 0; n < shade.length; n++) {
            Bundle x = shade[n].getNotification().extras;
            sb.append("notification ").append(n).append(": ").append(x.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(x.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    // ---- commands: each acts as a person would, settles, and returns the screen ----

    /** Opens the app from the launcher. */
    public String launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityInfo info = app.getPackageManager().resolveActivity(i, 0).activityInfo;
        i.setClassName(info.packageName, info.name);
        open(i, -1, null);
        return settled();
    }

    /** Taps a view: by id name, else by its visible text or content description. */
    public String click(String what) {
        View v = find(what);
        View target = v;
        while (target != null && !target.isClickable() && !target.hasOnClickListeners()) {
            ViewParent p = target.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(target);
                list.performItemClick(target, pos, list.getItemIdAtPosition(pos));
                return settled();
            }
            target = p instanceof View ? (View) p : null;
        }
        if (target == null) target = v;
        if (!target.isEnabled()) throw new IllegalStateException(what + " is disabled");
        target.performClick();
        return settled();
    }

    /** Taps a text field and types into it (its content becomes text), as a person at the keyboard. */
    public String type(String id, String text) {
        View v = find(id);
        if (v instanceof RatingBar) return rate((RatingBar) v, Float.parseFloat(text));
        if (!(v instanceof EditText)) throw new IllegalArgumentException(id + " is not a text field");
        EditText e = (EditText) v;
        e.requestFocus();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) e.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        e.setText(text);
        e.setSelection(e.getText().length());
        return settled();
    }

    /** Gives a rating bar its stars as a person's finger on the star does. */
    private String rate(RatingBar bar, float stars) {
        int w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        if (w <= 0) throw new IllegalStateException("the rating bar is not laid out");
        float x = bar.getPaddingLeft() + w * Math.max(0, stars - 0.25f) / bar.getNumStars(), y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
        return settled();
    }

    /** Taps row n of a list or grid in its middle (or the view with id childId inside that row), as a finger does. */
    public String item(String id, int n, String childId) {
        View v = find(id);
        if (!(v instanceof AdapterView)) throw new IllegalArgumentException(id + " is not a list");
        AdapterView<?> list = (AdapterView<?>) v;
        if (n < 0 || n >= list.getCount()) throw new IllegalArgumentException(id + " has no row " + n);
        View row = row(list, n);
        View c = childId == null ? under(row, row.getWidth() / 2f, row.getHeight() / 2f) : findIn(row, childId, true);
        if (c == null && childId == null) c = row;
        if (c == null) throw new IllegalArgumentException("row " + n + " has no " + childId);
        while (c != row && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
        if (c == row && !row.isClickable()) { // a row with its own click listener takes the tap itself
            list.performItemClick(row, n, list.getItemIdAtPosition(n));
        } else {
            c.performClick();
        }
        return settled();
    }

    /** Pulls a SwipeRefreshLayout down from its top as a finger does: it refreshes once let go far enough. */
    public String pull(String id) {
        View v = find(id);
        if (!(v instanceof SwipeRefreshLayout)) throw new IllegalArgumentException(id + " is not a pull to refresh");
        float x = v.getWidth() / 2f, y = 1, distance = 300 * app.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + step * 16, action, x, y + distance * Math.min(step, 10) / 10, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // The spinner goes to its place in a view animation, whose end starts the refresh. Robolectric
        // runs the animation but, unlike the screen's drawing, does not tell the view it ended.
        ViewGroup g = (ViewGroup) v;
        List<View> animated = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i).getAnimation() != null) animated.add(g.getChildAt(i));
        }
        advance(1000);
        for (View c : animated) ReflectionHelpers.callInstanceMethod(c, "onAnimationEnd");
        return settled();
    }

    /** The back key: cancels a dialog, closes a popup, or goes back from the activity. */
    public String back() {
        List<View> w = windows();
        if (w.isEmpty()) throw new IllegalStateException("the app is closed");
        View topWindow = w.get(w.size() - 1);
        if (w.size() > 1 && dialogOf(topWindow) != null) {
            dialogOf(topWindow).onBackPressed();
        } else if (w.size() > 1 && popupOf(topWindow) != null) {
            popupOf(topWindow).dismiss();
        } else {
            top().onBackPressed();
        }
        return settled();
    }

    /** Starts an activity as `am start` does: CLASS (simple name in the app, or fully qualified), string extras as key=value. */
    public String start(String cls, String... extras) {
        Intent i = new Intent().setClassName(app.getPackageName(), className(cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        putExtras(i, extras);
        open(i, -1, null);
        return settled();
    }

    /** Moves the device to a position: GPS and network providers report it. */
    public String location(double lat, double lon) {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        ShadowLocationManager lm = shadowOf(manager);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.isProviderEnabled(provider)) lm.setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm.simulateLocation(l);
        }
        return settled();
    }

    /** From now on the camera takes, and the gallery holds, this picture file. */
    public String picture(String file) {
        if (!new File(file).isFile()) throw new IllegalArgumentException("no picture file " + file);
        picture = new File(file);
        return screen();
    }

    /** Draws the screen on top (activity and the windows over it) into a PNG file. */
    public String shot(String file) throws IOException {
        List<View> w = windows();
        if (w.isEmpty()) throw new IllegalStateException("the app is closed");
        if (file.isEmpty()) throw new IllegalArgumentException("shot FILE.png");
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            throw new IllegalStateException("a picture needs @GraphicsMode(NATIVE) on the test class");
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < w.size(); i++) {
            View v = w.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            if (v.getWidth() == 0) {
                v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
            canvas.save();
            if (i > 0 && popupOf(v) != null) {
                canvas.translate(lp.x, lp.y);
            } else if (i > 0) {
                canvas.translate((dm.widthPixels - v.getWidth()) / 2, (dm.heightPixels - v.getHeight()) / 2);
            }
            v.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "saved " + file + "\n" + screen();
    }

    /** Lets ms of simulated time pass (timers and delayed posts run), then settles. */
    public String advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return settled();
    }

    /** One command line as the start reads it; returns what to print. */
    public String exec(String line) throws IOException {
        String[] t = line.trim().split("\\s+");
        String rest = line.trim().length() > t[0].length() ? line.trim().substring(t[0].length()).trim() : "";
        switch (t[0]) {
            case "": return screen();
            case "click": return click(rest);
            case "type": return type(t[1], rest.length() > t[1].length() ? rest.substring(t[1].length()).trim() : "");
            case "item": return item(t[1], Integer.parseInt(t[2]), t.length > 3 ? t[3] : null);
            case "back": return back();
            case "pull": return pull(t[1]);
            case "start": return start(t[1], Arrays.copyOfRange(t, 2, t.length));
            case "location": return location(Double.parseDouble(t[1]), Double.parseDouble(t[2]));
            case "shot": return shot(rest);
            case "picture": return picture(rest);
            case "push": return push(Arrays.copyOfRange(t, 1, t.length));
            case "notification": return notification(Integer.parseInt(t[1]));
            default:
                return "commands: click ID|TEXT, type ID TEXT|STARS, item ID N [CHILD-ID], pull ID, back, "
                        + "start CLASS [key=value ...], location LAT LON, picture FILE, push key=value ..., notification N, "
                        + "shot FILE.png, quit\n";
        }
    }

    // ---- services, pushes and notifications ----

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    private int startIds;

    /**
     * A push message as the GCM service delivers it: data key=value (a "from" key is the sender)
     * to the app's service that receives messages (the RECEIVE action in the manifest).
     */
    public String push(String... data) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        putExtras(i, data);
        List<ResolveInfo> r = app.getPackageManager().queryIntentServices(i, 0);
        if (r.isEmpty()) throw new IllegalStateException("the app takes no push messages");
        runService(i.setClassName(app.getPackageName(), r.get(0).serviceInfo.name));
        return settled();
    }

    /** Taps notification n (from 0, as the screen lists them): its intent is sent; an auto-cancel one goes. */
    public String notification(int n) {
        StatusBarNotification[] shade = notifications().getActiveNotifications();
        if (n < 0 || n >= shade.length) throw new IllegalArgumentException("no notification " + n);
        Notification tapped = shade[n].getNotification();
        if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(shade[n].getTag(), shade[n].getId());
        try {
            if (tapped.contentIntent != null) tapped.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException("the notification's intent was canceled", e);
        }
        return settled();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(NotificationManager.class);
    }

    /** A service of the app is created once and given each start until it stops itself. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName(), false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            services.put(cls, c);
        }
        lastStartIds.put(cls, ++startIds);
        c.withIntent(intent).startCommand(0, startIds);
    }

    /** Runs the services started since last time (others' go to the system); destroys those that stopped after their last start. */
    private boolean services() {
        boolean changed = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
            ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                runService(i);
            } else {
                systemIntents.add(i);
            }
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            org.robolectric.shadows.ShadowService s = shadowOf(e.getValue().get());
            if (s.isStoppedBySelf() && s.getStopSelfId() == lastStartIds.get(e.getKey())) {
                e.getValue().destroy();
                services.remove(e.getKey());
                changed = true;
            }
        }
        return changed;
    }

    /** String extras key=value; a word without "=" goes on the value before it (values with spaces). */
    private static void putExtras(Intent i, String... words) {
        List<String> extras = new ArrayList<>();
        for (String word : words) {
            if (word.contains("=") || extras.isEmpty()) extras.add(word);
            else extras.set(extras.size() - 1, extras.get(extras.size() - 1) + " " + word);
        }
        for (String kv : extras) {
            int eq = kv.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("extras are key=value: " + kv);
            i.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
    }

    // ---- settling ----

    private String settled() {
        settle();
        return screen();
    }

    /**
     * Runs the main looper and waits for the app's background work until all is quiet: the main
     * looper has nothing due, AsyncTask's executors and Volley's dispatchers are idle, the
     * backend stand-in handles no request, and no activity started or finished, for QUIET_MS in
     * a row. It gives up after TIMEOUT_MS (WALL_CLOCK_TIMEOUT_MS in the start, which shows the
     * screen as it is and settles again while it waits for the next command).
     */
    public void settle() {
        long start = System.currentTimeMillis(), quietSince = start;
        while (true) {
            boolean busy = step() | !quiet();
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            } else if (now - quietSince >= QUIET_MS) {
                return;
            }
            if (now - start > (wallClock ? WALL_CLOCK_TIMEOUT_MS : TIMEOUT_MS)) {
                if (!wallClock) System.err.println("phone: still busy after " + TIMEOUT_MS + " ms");
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One round: time, main looper, started and finished activities. */
    private boolean step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (wallClock) {
            long ms = (System.nanoTime() - clockNanos) / 1000000;
            clockNanos += ms * 1000000;
            if (ms > 0) looper.idleFor(Duration.ofMillis(ms));
        }
        boolean changed = !looper.isIdle();
        looper.idle();
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult i; (i = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null; ) {
            ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            started.add(0, i); // Robolectric hands them newest first
        }
        Entry from = topEntry();
        for (ShadowActivity.IntentForResult i : started) {
            open(i.intent, i.requestCode, from);
            changed = true;
        }
        for (Entry e : new ArrayList<>(stack)) {
            if (stack.contains(e) && e.activity.isFinishing()) {
                finish(e, true);
                changed = true;
            }
        }
        return services() | bringUpTop() | changed;
    }

    private boolean quiet() {
        if (!shadowOf(Looper.getMainLooper()).isIdle() || Backend.inFlight() > 0 || !services.isEmpty()) return false;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return false;
        if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) return false;
        return volleyIdle();
    }

    /**
     * Volley's dispatcher threads all wait on empty queues, and AsyncTask's workers all wait (a
     * worker just started for a task is neither active nor queued yet).
     */
    private static boolean volleyIdle() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) g = g.getParent();
        Thread[] threads = new Thread[g.activeCount() + 16];
        int n = g.enumerate(threads);
        for (int i = 0; i < n; i++) {
            Thread t = threads[i];
            Thread.State s = t.getState();
            boolean waits = s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING || s == Thread.State.TERMINATED;
            // An AsyncTask worker that was just started holds its first task outside the pool's
            // queue and active count until it runs: only its state tells.
            if (t.getName().startsWith("AsyncTask #") && !waits) return false;
            if (!t.getClass().getName().startsWith("com.android.volley.")) continue;
            if (!waits) return false;
            for (Field f : t.getClass().getDeclaredFields()) {
                if (!BlockingQueue.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    if (!((BlockingQueue<?>) f.get(t)).isEmpty()) return false;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return true;
    }

    // ---- activities ----

    private Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** An intent the app started: an activity of the app comes up, anything else goes to the system. */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode, Entry from) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && from != null) {
            allow(from, intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES), requestCode);
            return;
        }
        ComponentName c = intent.getComponent();
        ActivityInfo info = null;
        if (c != null && c.getPackageName().equals(app.getPackageName())) {
            try {
                info = app.getPackageManager().getActivityInfo(c, 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
        }
        if (info == null) {
            systemIntents.add(intent);
            if (from != null && requestCode >= 0) answerPicture(intent, requestCode, from);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(info.name, false, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        Entry existing = null;
        for (Entry e : stack) {
            if (e.activity.getClass() == cls && e.state != NEW) existing = e;
        }
        if (existing != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (topEntry() != existing) {
                topEntry().activity.finish();
                finish(topEntry(), false);
            }
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                newIntent(existing, intent);
                return;
            }
            existing.activity.finish();
            finish(existing, false);
        } else if (existing != null && existing == topEntry() && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            newIntent(existing, intent);
            return;
        }
        Entry e = new Entry();
        e.controller = Robolectric.buildActivity(cls, intent);
        e.activity = e.controller.get();
        e.state = NEW;
        if (requestCode >= 0 && from != null) {
            e.caller = from;
            e.request = intent;
        }
        stack.add(e);
    }

    /**
     * The activity on top is created when it has not been yet (of activities started together
     * only the last; the others when they come to the top); the one below it pauses, and stops
     * unless the new one floats.
     */
    private boolean bringUpTop() {
        Entry e = topEntry(), below = null;
        if (e == null || e.state != NEW) return false;
        for (Entry b : stack) {
            if (b != e && b.state != NEW) below = b;
        }
        if (below != null && below.state == RESUMED) {
            below.controller.pause();
            below.state = PAUSED;
        }
        e.state = CREATED;
        e.controller.create();
        if (!e.activity.isFinishing()) {
            e.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            e.state = RESUMED;
        }
        if (below != null && below.state == PAUSED && !e.activity.getWindow().isFloating()) {
            below.controller.stop();
            below.state = STOPPED;
        }
        return true;
    }

    /**
     * The camera puts the phone's picture in the file the app named (EXTRA_OUTPUT); the gallery
     * hands it over as an image of the media provider (Gallery). Without a picture both cancel.
     */
    private void answerPicture(Intent intent, int requestCode, Entry from) {
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
        boolean gallery = Intent.ACTION_PICK.equals(intent.getAction()) && MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(intent.getData());
        if (!camera && !gallery) return;
        Intent data = new Intent();
        boolean ok = picture.isFile();
        try {
            if (ok && camera) {
                Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Files.copy(picture.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (ok) {
                data.setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shadowOf(from.activity).receiveResult(intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private void newIntent(Entry e, Intent intent) {
        if (e.state == RESUMED) e.controller.pause();
        if (e.state == STOPPED) e.controller.restart();
        e.controller.newIntent(intent).resume().topActivityResumed(true);
        e.state = RESUMED;
    }

    /** A finished activity goes; the one below comes back (with bringUp) and gets the result it asked for. */
    private void finish(Entry e, boolean bringUp) {
        boolean wasTop = bringUp && e == topEntry();
        if (e.state == RESUMED) {
            e.controller.pause();
            e.state = PAUSED;
        }
        stack.remove(e);
        if (e.state == NEW) return;
        Entry next = wasTop && topEntry() != null && topEntry().state != NEW ? topEntry() : null;
        if (next != null && next.state == STOPPED) next.controller.restart();
        if (e.caller != null && stack.contains(e.caller)) {
            ShadowActivity s = shadowOf(e.activity);
            shadowOf(e.caller.activity).receiveResult(e.request, s.getResultCode(), s.getResultIntent());
        }
        if (next != null && !next.activity.isFinishing()) {
            next.controller.resume().topActivityResumed(true);
            next.state = RESUMED;
        } else if (next != null) {
            next.state = PAUSED;
        }
        if (e.state == PAUSED) e.controller.stop();
        e.controller.destroy();
    }

    /** The permission prompt covers the activity; a person taps Allow for every permission. */
    private void allow(Entry e, String[] permissions, int requestCode) {
        boolean resumed = e.state == RESUMED;
        if (resumed) e.controller.pause();
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        e.activity.onRequestPermissionsResult(requestCode, permissions, results);
        if (resumed) e.controller.resume();
    }

    private String className(String cls) {
        if (cls.contains(".")) return cls;
        try {
            for (ActivityInfo a : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (a.name.endsWith("." + cls)) return a.name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no activity " + cls + " in the manifest");
    }

    // ---- windows and views ----

    /** The top activity's window, then the windows shown over it (dialogs, popups), bottom to top. */
    private List<View> windows() {
        List<View> result = new ArrayList<>();
        Activity a = top();
        if (a == null) return result;
        View decor = a.getWindow().getDecorView();
        result.add(decor);
        Set<IBinder> tokens = new HashSet<>();
        if (decor.getLayoutParams() instanceof WindowManager.LayoutParams) {
            tokens.add(((WindowManager.LayoutParams) decor.getLayoutParams()).token);
        }
        tokens.add(decor.getWindowToken());
        tokens.remove(null);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v == decor || v.getVisibility() != View.VISIBLE || !(v.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            if (tokens.contains(((WindowManager.LayoutParams) v.getLayoutParams()).token)) {
                result.add(v);
                if (v.getWindowToken() != null) tokens.add(v.getWindowToken());
            }
        }
        return result;
    }

    private static Dialog dialogOf(View window) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow().peekDecorView() == window) return d;
        }
        return null;
    }

    private static PopupWindow popupOf(View window) {
        if (!window.getClass().getName().startsWith(PopupWindow.class.getName())) return null;
        return ReflectionHelpers.getField(window, "this$0");
    }

    /** A shown view in the windows a person can reach (top down to the first dialog), by id name, then by text. */
    private View find(String what) {
        List<View> w = windows();
        if (w.isEmpty()) throw new IllegalStateException("the app is closed");
        for (boolean byId : new boolean[] {true, false}) {
            for (int i = w.size() - 1; i >= 0; i--) {
                View v = findIn(w.get(i), what, byId);
                if (v != null) return v;
                if (i > 0 && popupOf(w.get(i)) == null) break;
            }
        }
        throw new IllegalArgumentException("nothing on screen is " + what + "\n" + screen());
    }

    private View findIn(View v, String what, boolean byId) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (byId ? what.equals(idName(v)) : what.equalsIgnoreCase(textOf(v))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findIn(g.getChildAt(i), what, byId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view a finger's tap at x, y of v reaches: the topmost clickable view there, the deepest first; null for none. */
    private static View under(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) return null;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View c = ((ViewGroup) v).getChildAt(i);
                View hit = under(c, x + v.getScrollX() - c.getLeft(), y + v.getScrollY() - c.getTop());
                if (hit != null) return hit;
            }
        }
        return v.isClickable() ? v : null;
    }

    /** Row n of a list, scrolled onto the screen when it is off it. */
    private View row(AdapterView<?> list, int n) {
        if (n < list.getFirstVisiblePosition() || n - list.getFirstVisiblePosition() >= list.getChildCount()) {
            list.setSelection(n);
            settle();
            if (list instanceof AbsListView) { // as after a swipe: the list reports its scroll states
                for (int state : new int[] {AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, AbsListView.OnScrollListener.SCROLL_STATE_IDLE}) {
                    ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange", ReflectionHelpers.ClassParameter.from(int.class, state));
                }
                settle();
            }
        }
        int i = n - list.getFirstVisiblePosition();
        if (i < 0 || i >= list.getChildCount()) throw new IllegalStateException("row " + n + " is not on screen");
        return list.getChildAt(i);
    }

    private void dump(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v), text = textOf(v);
        if (id != null && v instanceof ViewGroup && !v.isClickable() && "android".equals(v.getResources().getResourcePackageName(v.getId()))) id = null;
        if (id != null || text != null) {
            sb.append(indent).append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null) sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
            if (v instanceof EditText && text == null && ((EditText) v).getHint() != null) sb.append(" (hint \"").append(((EditText) v).getHint()).append("\")");
            sb.append('\n');
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            if (id == null && text == null) sb.append(indent).append("- ").append(v.getClass().getSimpleName()).append('\n');
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                sb.append(indent).append("  [").append(list.getFirstVisiblePosition() + i).append("] ")
                        .append(String.join(" | ", texts).replace("\n", "\\n")).append('\n');
            }
            if (list.getCount() > list.getChildCount()) sb.append(indent).append("  (").append(list.getCount()).append(" rows)\n");
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + (id != null ? "  " : ""), sb);
        }
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String t = textOf(v);
        if (t != null) out.add(t);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String textOf(View v) {
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v instanceof WebView ? ((WebView) v).getUrl() : null;
        if ((t == null || t.length() == 0) && !(v instanceof EditText)) t = v.getContentDescription();
        if (v instanceof CompoundButton) return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (t == null ? "" : t);
        return t == null || t.length() == 0 ? null : t.toString();
    }

    private static String textOf(Toast t) {
        String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
        if (text == null && t.getView() != null) {
            List<String> texts = new ArrayList<>();
            texts(t.getView(), texts);
            text = String.join(" | ", texts);
        }
        return text;
    }

    private static String describe(Intent i) {
        if (Intent.ACTION_CHOOSER.equals(i.getAction()) && i.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            return "chooser for " + describe((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getType() != null) sb.append(" type ").append(i.getType());
        if (i.getComponent() != null) sb.append(' ').append(i.getComponent().flattenToShortString());
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) {
                Object v = i.getExtras().get(k);
                sb.append(' ').append(k).append('=').append(v instanceof String[] ? Arrays.toString((String[]) v) : v);
            }
        }
        return sb.toString();
    }
}
