package com.talnovia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.talnovia.activity.SplashActivity;
import com.talnovia.common.Constant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import webservice.WebServiceStandIn;

/**
 * What a phone does around the app under Robolectric: starts the web-service stand-in on this
 * machine and points the app at it, grants the permissions, turns GPS on at a known place, keeps the
 * activity back stack (started intents, CLEAR_TOP, finish), runs the services the app starts, and
 * plays the user's and the other apps' parts (taps, typing, the scanner's and the gallery's results).
 */
public class Device {

    /** Where GPS puts the phone: the stand-in's first place. */
    public static final double LAT = 51.5074, LNG = -0.1278;
    public static final String SCANNER = "com.google.zxing.client.android.SCAN";

    public final WebServiceStandIn server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** Intents for other apps (scanner, camera, gallery, viewers, share), newest last. */
    public final List<IntentForResult> outside = new ArrayList<>();

    public Device() throws Exception {
        server = WebServiceStandIn.start("127.0.0.1", 0, "stubs/webservice/seed.json");
        Constant.baseUrl = server.url() + "/webservices";
        Constant.geocodeUrl = server.url() + "/maps/api/geocode/json";
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A barcode scanner app is installed, so IntentIntegrator hands the scan to it.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        Intent scan = new Intent(SCANNER);
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
    }

    /** Taps the launcher icon: the splash shows for 2 s, then the next screen. */
    public Activity launch() {
        open(new Intent(app, SplashActivity.class));
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end && front() instanceof SplashActivity && !front().isFinishing()) {
            pause(50);
        }
        return settle();
    }

    /** From the launcher, logged out: logs in on the login screen and returns the screen reached. */
    public Activity login(String userName, String password) {
        launch();
        type("login_EdttxtEmail", userName);
        type("login_EdttxtPassword", password);
        return click("login_btnEnter");
    }

    /** Opens a screen as if another one had started it with this intent. */
    public Activity open(Intent intent) {
        push(intent);
        return settle();
    }

    public void stop() {
        for (ServiceController<? extends Service> s : services) {
            s.destroy();
        }
        services.clear();
        while (!stack.isEmpty()) {
            remove(stack.pop());
        }
        server.stop();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The screens on the back stack, front first. */
    public List<Class<?>> screens() {
        List<Class<?>> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            list.add(c.get().getClass());
        }
        return list;
    }

    /**
     * Lets the app run until it is quiet: main-thread work done, no AsyncTask running, every started
     * screen and service followed.
     */
    public Activity settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = follow();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = moved || busy ? 0 : quiet + 1;
            pause(25);
        }
        return front();
    }

    /** Waits (real time) while the app runs, e.g. for a service's timer. */
    public Activity waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            pause(50);
        }
        return settle();
    }

    private boolean follow() {
        boolean moved = false;
        ShadowApplication shadowApp = shadowOf(app);
        IntentForResult started;
        while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
            ComponentName c = started.intent.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                push(started.intent);
            } else {
                outside.add(started);
            }
            moved = true;
        }
        moved |= followServices();
        Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        boolean frontGone = false;
        while (it.hasNext()) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                frontGone |= c == stack.peek();
                it.remove();
                remove(c);
                moved = true;
            }
        }
        if (frontGone && !stack.isEmpty() && stopped.remove(stack.peek())) {
            followServices();
            stack.peek().restart().resume();
            followServices();
        }
        return moved;
    }

    /**
     * Runs the services started and stops those stopped since the last look. Called after each
     * screen change, so that a stop in one screen's onPause comes before a start in the next one's
     * onResume, as on a phone.
     */
    private boolean followServices() {
        boolean moved = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        while ((service = shadowApp.getNextStoppedService()) != null) {
            stopService(service);
            moved = true;
        }
        while ((service = shadowApp.getNextStartedService()) != null) {
            startService(service);
            moved = true;
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && screens().contains(cls)) {
                while (stack.peek().get().getClass() != cls) {
                    remove(stack.pop());
                }
                remove(stack.pop());
            }
            if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                hide(stack.peek());
                followServices();
            }
            stack.push(Robolectric.buildActivity(cls, intent).setup());
            focus(stack.peek().get());
            followServices();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Pauses and stops a screen that another one covers, once. */
    private void hide(ActivityController<? extends Activity> c) {
        if (stopped.add(c)) {
            c.pause().stop();
        }
    }

    /** Robolectric keeps getCurrentFocus() apart from the window's focus: tell it the window's. */
    private static void focus(Activity a) {
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
    }

    private void remove(ActivityController<? extends Activity> c) {
        hide(c);
        stopped.remove(c);
        c.destroy();
        followServices();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            for (ServiceController<? extends Service> s : services) {
                if (s.get().getClass() == cls) {
                    s.startCommand(0, 1);
                    return;
                }
            }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void stopService(Intent intent) {
        Iterator<ServiceController<? extends Service>> it = services.iterator();
        while (it.hasNext()) {
            ServiceController<? extends Service> s = it.next();
            if (s.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                s.destroy();
                it.remove();
            }
        }
    }

    public boolean serviceRunning(Class<? extends Service> cls) {
        for (ServiceController<? extends Service> s : services) {
            if (s.get().getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    // ---- the user's part ----

    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new AssertionError("no view id " + name);
        }
        return id;
    }

    /** A view on the open dialog, else on the front screen. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = id(idName);
        Dialog d = topDialog(false);
        View v = d == null ? null : d.findViewById(id);
        if (v == null) {
            v = front().findViewById(id);
        }
        if (v == null) {
            throw new AssertionError("no view " + idName + " on " + front().getClass().getSimpleName());
        }
        return (T) v;
    }

    public Activity click(String idName) {
        View v = view(idName);
        if (!v.performClick()) {
            throw new AssertionError(idName + " has no click listener");
        }
        return settle();
    }

    public Activity type(String idName, String text) {
        EditText e = view(idName);
        // The user's tap on the field gives it the focus.
        e.requestFocus();
        focus(front());
        e.setText(text);
        return settle();
    }

    public Activity select(String idName, int position) {
        Spinner s = view(idName);
        s.setSelection(position);
        return settle();
    }

    public Activity item(String idName, int position) {
        AdapterView<?> list = view(idName);
        View row = list.getAdapter().getView(position, null, list);
        if (list.getOnItemClickListener() == null) {
            // The adapter gave the row its own click listener.
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        return settle();
    }

    public Activity back() {
        front().onBackPressed();
        return settle();
    }

    /** The dialog in front, if one shows; a ProgressDialog only when asked for. */
    public Dialog topDialog(boolean progressToo) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (progressToo || !(d instanceof ProgressDialog))) {
                return d;
            }
        }
        return null;
    }

    /** The message of the alert dialog in front, or null. */
    public String dialogMessage() {
        Dialog d = topDialog(false);
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /** Taps a button of the alert dialog in front by its text. */
    public Activity answer(String buttonText) {
        AlertDialog d = (AlertDialog) topDialog(false);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(buttonText)) {
                b.performClick();
                return settle();
            }
        }
        throw new AssertionError("no button " + buttonText + " on the dialog");
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a day on the calendar dialog in front. */
    public Activity pickDate(int year, int month, int day) {
        DatePicker picker = find(topDialog(false).getWindow().getDecorView(), DatePicker.class);
        picker.updateDate(year, month - 1, day);
        return settle();
    }

    /** The other app that the front screen started for this action hands back its result. */
    public Activity result(String action, int resultCode, Intent data) {
        for (int i = outside.size() - 1; i >= 0; i--) {
            IntentForResult started = outside.get(i);
            if (action.equals(started.intent.getAction())) {
                outside.remove(i);
                shadowOf(front()).receiveResult(started.intent, resultCode, data);
                return settle();
            }
        }
        throw new AssertionError("no screen was asked for " + action);
    }

    /** The map on the front screen. */
    public GoogleMap map() {
        return ((SupportMapFragment) ((FragmentActivity) front()).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
    }

    /** Taps the map's marker at this place. */
    public Activity marker(double lat, double lng) {
        for (Marker m : map().getMarkers()) {
            if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) {
                map().clickMarker(m);
                return settle();
            }
        }
        throw new AssertionError("no marker at " + lat + "," + lng);
    }

    /** Taps the map's open info window. */
    public Activity infoWindow() {
        map().clickInfoWindow();
        return settle();
    }

    /** The scanner app reads this barcode. */
    public Activity scan(String contents) {
        Intent data = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        return result(SCANNER, Activity.RESULT_OK, data);
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All the visible texts under v, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The front screen as a user sees it: its name, its texts and the dialog over it. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = front();
        sb.append("Screen: ").append(a == null ? "(none)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            for (String t : texts(a.getWindow().getDecorView())) {
                sb.append("  ").append(t.replace('\n', ' ')).append('\n');
            }
        }
        Dialog d = topDialog(false);
        if (d != null) {
            sb.append("Dialog:\n");
            for (String t : texts(d.getWindow().getDecorView())) {
                sb.append("  [").append(t.replace('\n', ' ')).append("]\n");
            }
        }
        return sb.toString();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
