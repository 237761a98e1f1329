package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.network.VolleyController;

import com.android.volley.RequestQueue;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.CepApi;

/**
 * Stand-in for Android as the app's host, under Robolectric: it plays the parts of the system
 * that Robolectric only records. It starts the activities and services that the app asks for,
 * keeps the back stack (finishing, NEW_TASK|CLEAR_TASK, results of startActivityForResult),
 * answers permission requests as the user would (grant, unless told to deny), runs the main
 * looper while the network answers, and hands the backend's pushes to the push service. Bound
 * services are bound for real by Robolectric (robolectric.bindRealServices), which also lists a
 * bind among the started services: a service that gives a binder is bound only, not started.
 */
public class Host {
    static {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * Starts the backend stand-in and points the app at it (setting cluber.webapi.url), and the
     * CEP services at its CEP stand-in (setting cluber.url.redirects).
     */
    public static Backend startBackend() throws IOException {
        Backend backend = Backend.start();
        System.setProperty("cluber.webapi.url", backend.url());
        System.setProperty("cluber.url.redirects", CepApi.redirects(backend));
        backend.setPushSink(FirebaseMessaging::deliver);
        return backend;
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Service> services = new ArrayList<>();
    /** Results of screens that finished below the top, by the screen they go to. */
    private final Map<Activity, Activity> results = new HashMap<>();
    private long lastStep = System.currentTimeMillis();
    private ShadowActivity.PermissionsRequest answeredRequest;
    /** Intents for other apps (browser, store, dialer, share), which the app started. */
    public final List<Intent> outside = new ArrayList<>();
    /** How the user answers permission requests. */
    public boolean grantPermissions = true;

    /**
     * A new host is a new start of the app in the same process: answers still due to the last
     * start (its requests in the app's request queue) are dropped, as a killed process drops them.
     */
    public Host() {
        try {
            Field instance = VolleyController.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            Object controller = instance.get(null);
            if (controller != null) {
                Field queue = VolleyController.class.getDeclaredField("mRequestQueue");
                queue.setAccessible(true);
                ((RequestQueue) queue.get(controller)).cancelAll(request -> true);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as its launcher icon does. */
    public Activity launch() {
        Intent intent = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        return start(intent);
    }

    public Activity start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(application().getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(application().getPackageName())) {
            outside.add(intent);
            return current();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.push(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Recreates the screen on top, as a configuration change (rotation) does, and gives it. */
    public Activity recreate() {
        stack.peek().recreate();
        return current();
    }

    /** The user leaves the app (home button) and comes back to it: the screen on top stops and shows again. */
    public void leaveAndReturn() {
        stack.peek().pause().stop();
        stack.peek().restart().resume();
    }

    /** The activity on top, or null when the app has no screen. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs what is due, then lets Android act on what the app asked for, once. Android's clock
     * (paused under Robolectric) moves on by the time that really passed since the last step, so
     * that what the app posts with a delay comes due.
     */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent service;
        while ((service = shadowOf(application()).getNextStartedService()) != null) {
            startService(service);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity top = current();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != answeredRequest) {
                answeredRequest = request;
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (grantPermissions) {
                    shadowOf(application()).grantPermissions(request.requestedPermissions);
                }
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        Intent next = shadowOf(application()).getNextStartedActivity();
        if (next != null) {
            start(next);
        }
        while (!stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            Activity child = finished.get();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Activity earlier = results.remove(current());
                if (earlier != null) {
                    receiveResult(current(), earlier);
                }
                receiveResult(current(), child);
                stack.peek().restart().resume();
            }
        }
        // A screen below the top that finished itself (such as one that opened the next and
        // closed) goes away without showing again; its result goes to the screen below it when
        // that one shows again.
        List<ActivityController<? extends Activity>> list = new ArrayList<>(stack);
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).get().isFinishing()) {
                stack.remove(list.get(i));
                list.get(i).destroy();
                if (i + 1 < list.size()) {
                    results.put(list.get(i + 1).get(), list.get(i).get());
                }
            }
        }
    }

    private static void receiveResult(Activity caller, Activity child) {
        try {
            shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        } catch (NullPointerException e) {
            // Robolectric's answer when the screen was not started for a result.
            if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches")) {
                throw e;
            }
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (Robolectric.buildService(type, intent).get().onBind(intent) != null) {
                return;
            }
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1).get();
            services.add(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Steps until the condition holds; fails after timeoutMillis. */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timeout waiting on " + describe());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 30000);
    }

    /** Waits until the screen on top is of the given type, and gives it. */
    public <T extends Activity> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Steps while the app works (the network answers, screens change), for up to the time given. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts the user sees on the screen on top, and in the dialog over it. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            texts.add("[" + ((TextInputLayout) view).getHint() + "]");
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (view instanceof EditText && textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public String describe() {
        return (current() == null ? "no screen" : current().getClass().getSimpleName()) + " " + visibleTexts();
    }
}
